/*
 * Robolectric tests of Main's dialogs: About, Exit, the back key's exit question, the what's-new
 * popup and the certificate warning. The warning decides whether a WebView load proceeds. Each
 * test drives the activity through AppTestBase helpers and reads the latest alert dialog.
 */
package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;

import org.junit.Test;

public class DialogsTest extends AppTestBase {

	@Test
	public void aboutExitAndTheBackKeysExitQuestion() throws Exception {
		disclaimed();
		launch();
		settle();
		shadowOf(main).clickMenuItem(R.id.menuOptionAbout);
		assertEquals(main.getString(R.string.alertDialog_about_title), shadowOf(dialog()).getTitle());
		// assertExits turns System.exit into an exception, so the test can go on after Exit.
		StartTest.assertExits(() -> shadowOf(main).clickMenuItem(R.id.menuOptionExit));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.alertDialog_exit_title), shadowOf(dialog()).getTitle());
		// No only closes the question; the second back press asks again, and Yes exits.
		press(NO);
		assertFalse(dialog().isShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartTest.assertExits(() -> press(YES));
	}

	@Test
	public void whatsNewShowsOncePerVersionAndAlwaysHideIsRemembered() throws Exception {
		page("htv/690-01.gif", 11);
		launch();
		// disclaimed() is not called here, so this first YES accepts the disclaimer and the
		// what's-new popup follows it.
		press(YES);
		settle();
		String title = main.getString(R.string.app_name) + " v1.0 ";
		assertEquals(title, shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(main.getString(R.string.app_first_install)));
		// YES hides the popup, and the refresh shows no new one.
		press(YES);
		tap(R.id.btnRefresh);
		assertFalse(dialog().isShowing());

		// The flag is set by hand so Main weighs the popup again, as at a fresh start. After NO,
		// the always-hide choice keeps it hidden even then.
		app.showVersionPopup = true;
		tap(R.id.btnRefresh);
		assertEquals(title, shadowOf(dialog()).getTitle());
		press(NO);
		app.showVersionPopup = true;
		tap(R.id.btnRefresh);
		assertFalse(dialog().isShowing());
	}

	@Test
	public void aBadCertificateAsksWhetherToGoOn() {
		disclaimed();
		launch();
		// answer[0] records proceed and answer[1] records cancel, so each press can be checked
		// against the handler call it makes.
		boolean[] answer = new boolean[2];
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { answer[0] = true; }
			@Override public void cancel() { answer[1] = true; }
		};
		webView(main).getWebViewClient().onReceivedSslError(webView(main), handler, null);
		assertEquals("Certifikat upozorenje", shadowOf(dialog()).getTitle());
		press(YES);
		assertTrue(answer[0]);
		webView(main).getWebViewClient().onReceivedSslError(webView(main), handler, null);
		press(NO);
		assertTrue(answer[1]);
	}
}
