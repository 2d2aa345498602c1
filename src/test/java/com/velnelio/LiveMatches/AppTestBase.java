package com.velnelio.LiveMatches;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Starts the app as the launcher does, with its page servers pointed at a stand-in server on
 * this machine that serves the files of a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	protected StubServer server;
	protected AppClass app;
	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(folder.getRoot(), false);
		app = (AppClass) RuntimeEnvironment.getApplication();
		for (String key : new String[] {"htv", "fbh", "bht", "ksc"}) app.urlMap.put(key, server.url(key + "/"));
		app.surveyDataLink = server.url("survey.txt");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void page(String path) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), PNG);
	}

	protected void disclaimed() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclamer", true).commit();
	}

	protected Main launch() {
		controller = Robolectric.buildActivity(Main.class).create();
		main = controller.get();
		shadowOf(webView(main)).performSuccessfulPageLoadClientCallbacks();
		controller.start().postCreate(null).resume().visible();
		return main;
	}

	protected static WebView webView(Main m) {
		return m.findViewById(R.id.WebViewTxt);
	}

	/** Waits for the image download, then runs what it posted to the main thread. */
	protected void settle() throws Exception {
		if (main.threaderDld != null) main.threaderDld.thread.join(10000);
		idle();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
	protected static final int NO = DialogInterface.BUTTON_NEGATIVE;

	protected static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");
}
