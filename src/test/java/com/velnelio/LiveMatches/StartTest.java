/*
 * Tests the first start and app exit. The disclaimer must be accepted once, declining or
 * cancelling it exits, and analytics calls reach the FlurryAgent stub's log. assertExits is shared
 * with DialogsTest.
 */
package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsDisclaimerAndAcceptingOpensHomePageAndIsRemembered() throws Exception {
		page("htv/690-01.gif", 20);
		launch();
		// disclaimed() is not called, so the first launch opens with the disclaimer dialog.
		assertEquals(main.getString(R.string.alertDialog_disclamer_title), shadowOf(dialog()).getTitle());
		press(YES);
		settle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("disclamer", false));
		assertTrue(shadowOf(webView(main)).getLastLoadedUrl().startsWith("file:///android_asset/index_all.html"));

		controller.pause().stop().destroy();
		launch();
		settle();
		// After acceptance is stored, a relaunch may show another dialog but not the disclaimer.
		assertFalse(dialog().isShowing() && main.getString(R.string.alertDialog_disclamer_title).equals(shadowOf(dialog()).getTitle()));
	}

	@Test
	public void decliningOrCancellingTheDisclaimerExits() {
		launch();
		assertExits(() -> press(NO));
		launch();
		// Cancelling, for example with back, exits just as No does.
		assertExits(() -> { dialog().cancel(); idle(); });
	}

	@Test
	public void sessionsPageViewsAndEventsGoToFlurry() throws Exception {
		page("htv/690-01.gif", 20);
		disclaimed();
		launch();
		settle();
		List<String> sent = new ArrayList<>();
		// The stub writes each analytics call to the log under this tag, so the log is the record
		// of what was sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) sent.add(item.msg);
		assertTrue(sent.contains("session start " + app.flurryKey));
		assertTrue(sent.contains("page view"));
		assertTrue(sent.stream().anyMatch(m -> m.startsWith("event web page load") && m.contains("ActiveId=htv690")));
		// The first AppClass log line comes from the listener that the stub calls on session
		// start.
		assertEquals("FlurryAgent onSessionStarted", ShadowLog.getLogsForTag("AppClass").get(0).msg);
	}

	/** exitApp ends the process as on Android; the exit is refused here and seen as an exception. */
	static void assertExits(Runnable action) {
		// The previous manager is restored in finally, so later tests see System.exit as before.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so installing this manager blocks nothing but
			// exit, including the restore in finally.
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			action.run();
			// fail throws an AssertionError, not a SecurityException, so it passes through the
			// catch.
			fail("the app did not exit");
		} catch (SecurityException expected) {
			// Status 0 is required; any other exit status fails here.
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
