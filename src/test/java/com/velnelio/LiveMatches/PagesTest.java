package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class PagesTest extends AppTestBase {

	@Test
	public void pagesOfEachSourceAreFetchedAndShownThroughIndexAll() throws Exception {
		// Each source uses its own path layout. For example, fbh page 659 sub-page 1 is fetched
		// from fbh/600/659_0001.png.
		page("htv/690-01.gif", 20);
		page("fbh/600/659_0001.png", 20);
		page("bht/400/460_0001.png", 20);
		page("ksc/530_11.png", 20);
		disclaimed();
		launch();
		settle();
		// Without any navigation, the launch shows htv page 690.
		assertShown("HRT 690", "htv");
		open(main.getString(R.string.menu_10_label), "659");
		assertShown("FTV 659", "fbh");
		open(main.getString(R.string.menu_12_label), "460");
		assertShown("BHT 460", "bht");
		open(main.getString(R.string.menu_15_label), "530");
		assertShown("Soccer 530", "ksc");
	}

	@Test
	public void subPagesStepForwardAndBackNeverBelowOneAndAMissingSubPageFallsBackToOne() throws Exception {
		page("htv/690-01.gif", 11);
		page("htv/690-02.gif", 12);
		disclaimed();
		launch();
		settle();
		// Previous on sub-page 1 stays at 1, width 11.
		tap(R.id.btnPrevSubPage);
		assertEquals("1 11", subPage() + " " + shownWidth());
		tap(R.id.btnNextSubPage);
		assertEquals("2 12", subPage() + " " + shownWidth());
		// Sub-page 3 has no image, so the view falls back to sub-page 1, width 11 again.
		tap(R.id.btnNextSubPage);
		assertEquals("1 11", subPage() + " " + shownWidth());
	}

	@Test
	public void aMissingPageToastsItsUrl() throws Exception {
		disclaimed();
		launch();
		settle();
		// No page was put on the server, so htv/690-01.gif is missing and the toast ends with that
		// URL in parentheses.
		assertEquals(main.getString(R.string.toast_404) + "\n\n(" + server.url("htv/690-01.gif") + ")", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noNetworkAsksToRetryAndAFailedLoadNamesTheServer() throws Exception {
		page("htv/690-01.gif", 11);
		disclaimed();
		launch();
		settle();
		// Error code -1 simulates a failed load, and the message names the HTV server. With no
		// active network, the following refresh gives the con_fail message instead.
		webView(main).getWebViewClient().onReceivedError(webView(main), -1, "", "");
		assertEquals(main.getString(R.string.alertDialog_con).replace("{SERVER_NAME}", "HTV"), shadowOf(dialog()).getMessage());
		shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		tap(R.id.btnRefresh);
		assertEquals(main.getString(R.string.alertDialog_con_fail), shadowOf(dialog()).getMessage());
	}

	@Test
	public void refreshAndAutoRefreshReloadThePageUntilAutoRefreshIsTurnedOff() throws Exception {
		page("htv/690-01.gif", 11);
		disclaimed();
		launch();
		settle();
		// The same path is rewritten with a new width, so width 12 proves the refresh downloaded
		// again rather than reusing the old image.
		page("htv/690-01.gif", 12);
		tap(R.id.btnRefresh);
		assertEquals(12, shownWidth());

		page("htv/690-01.gif", 13);
		// 31 seconds of looper time are enough for one automatic refresh, which picks up width 13.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		assertEquals(13, shownWidth());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoRefresh", false).commit();
		settle();
		page("htv/690-01.gif", 14);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		// With autoRefresh off, the timer no longer reloads, so width stays 13 and the progress
		// bar rests at 100.
		assertEquals(13, shownWidth());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.progBarRefresh)).getProgress());
	}

	@Test
	public void refreshReloadsAStatisticsPage() throws Exception {
		disclaimed();
		launch();
		settle();
		// The id ws1england makes the refresh load the soccer stats asset, and the sub-page field
		// shows "-".
		app.setLastActiveId("ws1england");
		tap(R.id.btnRefresh);
		assertEquals("file:///android_asset/index_web_soccerstats.html", shadowOf(webView(main)).getLastLoadedUrl());
		assertEquals("-", subPage());
	}

	@Test
	public void downloadsLeaveNoFileOrConnectionOpen() throws Exception {
		page("htv/690-01.gif", 11);
		disclaimed();
		launch();
		settle();
		tap(R.id.btnRefresh);
		// Counts the process's open descriptors through /proc/self/fd, which exists on Linux.
		// Twenty more refreshes may add fewer than five.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) tap(R.id.btnRefresh);
		assertTrue(new File("/proc/self/fd").list().length - open < 5);
	}

	@Test
	public void aMultiPageItemHidesSubPagesAndMovesToItsNextPageWhenTheBarFills() throws Exception {
		page("htv/690-01.gif", 11);
		page("htv/691-01.gif", 12);
		disclaimed();
		launch();
		settle();
		open(main.getString(R.string.menu_2_label), "690-691");
		// A multi-page item hides sub-page stepping. Each filled bar of 31 seconds moves 690
		// (width 11) to 691 (12) and then back to 690.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnNextSubPage).getVisibility());
		assertEquals(11, shownWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		assertEquals(12, shownWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		settle();
		assertEquals(11, shownWidth());
	}

	private String subPage() {
		return ((TextView) main.findViewById(R.id.textViewSubPage)).getText().toString();
	}

	/**
	 * A shown image page loads index_all.html and hands the JavaScript interface the source key,
	 * grid "1" and the path of a non-empty downloaded file.
	 */
	private void assertShown(String header, String key) {
		assertEquals(header, ((TextView) main.findViewById(R.id.textViewCurrent)).getText().toString());
		assertEquals("file:///android_asset/index_all.html", shadowOf(webView(main)).getLastLoadedUrl());
		AndroidInterfaceJS js = (AndroidInterfaceJS) shadowOf(webView(main)).getJavascriptInterface("aInterfaceJS");
		assertEquals(key, js.getKey());
		assertEquals("1", js.getShowGrid());
		assertTrue(new File(js.getImgLink()).length() > 0);
	}
}
