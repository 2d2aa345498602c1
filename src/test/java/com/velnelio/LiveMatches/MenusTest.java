/*
 * Tests the page menu and the options menu. They cover the group list filtered by source
 * preferences, a group's page list and its back item, web items and help loading local assets, and
 * setting a home page that the next launch opens. Menus are driven through their dialogs as a user
 * would.
 */
package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;

public class MenusTest extends AppTestBase {

	@Test
	public void theGroupMenuHidesATurnedOffSourceAndAGroupOpensItsPagesAndBackReturns() throws Exception {
		disclaimed();
		// With the BiH source off, the test expects the menu_8 group to be missing while menu_2
		// stays.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("showBiH", false).commit();
		launch();
		settle();
		openMenu();
		assertEquals(main.getString(R.string.contextMenu_label), shadowOf(dialog()).getTitle());
		assertTrue(menuItems().contains(main.getString(R.string.menu_2_label)));
		assertFalse(menuItems().contains(main.getString(R.string.menu_8_label)));
		choose(main.getString(R.string.menu_2_label));
		assertEquals(main.getString(R.string.menu_2_label), shadowOf(dialog()).getTitle());
		// A group's dialog lists its pages, and the first item of menu_2 is the combined page
		// "690-691".
		assertEquals("690-691", menuItems().get(0));
		choose("Natrag");
		assertEquals(main.getString(R.string.contextMenu_label), shadowOf(dialog()).getTitle());
	}

	@Test
	public void webItemsAndHelpLoadTheirLocalPagesAndHttpLinksOpenInTheView() throws Exception {
		disclaimed();
		launch();
		settle();
		openMenu();
		choose("Tenis WEB");
		idle();
		assertEquals("file:///android_asset/index_web_tennis.html", shadowOf(webView(main)).getLastLoadedUrl());
		assertEquals(main.getString(R.string.type_tennis_label), ((TextView) main.findViewById(R.id.textViewCurrent)).getText().toString());
		// false lets the WebView load an http(s) link itself, while the market: scheme returns
		// true and is handled by the app.
		assertFalse(webView(main).getWebViewClient().shouldOverrideUrlLoading(webView(main), "https://www.flashscore.com/tennis/"));
		assertTrue(webView(main).getWebViewClient().shouldOverrideUrlLoading(webView(main), "market://details"));

		main.findViewById(R.id.btnNextSubPage).performClick();
		// On a web page, the next-subpage button scrolls the view by scroll_step instead of
		// changing sub-page.
		assertEquals(main.getResources().getInteger(R.integer.scroll_step), webView(main).getScrollY());

		shadowOf(main).clickMenuItem(R.id.menuOptionHelp);
		idle();
		assertEquals("file:///android_asset/index_web_help.html", shadowOf(webView(main)).getLastLoadedUrl());
	}

	@Test
	public void setAsHomeOpensThatPageAtTheNextLaunch() throws Exception {
		page("htv/731-01.gif", 31);
		disclaimed();
		launch();
		settle();
		open(main.getString(R.string.menu_3_label), "731");
		shadowOf(main).clickMenuItem(R.id.menuOptionAsHome);
		open(main.getString(R.string.menu_3_label), "732");
		controller.pause().stop().destroy();

		// Clearing the last active id makes the next launch fall back to the home page. Without
		// it, the app could reopen 732 and the width check would prove nothing.
		app.setLastActiveId("");
		launch();
		settle();
		// Width 31 is the image of 731; 732 has no image on the server.
		assertEquals(31, shownWidth());
		openMenu();
		assertEquals(main.getString(R.string.menu_3_label), shadowOf(dialog()).getTitle());
	}
}
