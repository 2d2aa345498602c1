package com.velnelio.LiveMatches;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListAdapter;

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
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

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
		app = (AppClass) RuntimeEnvironment.getApplication();
		servePages(folder.getRoot());
		app.surveyDataLink = server.url("survey.txt");
		// A device always has an id; Robolectric's starts without one.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
	}

	/** Serves the page images of a folder over http and points each image server of urlMap at it. */
	protected void servePages(File root) throws Exception {
		server = new StubServer(root, false);
		for (String key : new String[] {"htv", "fbh", "bht", "ksc"}) app.urlMap.put(key, server.url(key + "/"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Puts a page image on the stand-in server; its width tells the pages apart. */
	protected void page(String path, int width) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The width of the image that the shown page was handed. */
	protected int shownWidth() {
		return BitmapFactory.decodeFile(imageUrl()).getWidth();
	}

	protected void disclaimed() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disclamer", true).commit();
	}

	protected void launch() {
		controller = Robolectric.buildActivity(Main.class).create();
		main = controller.get();
		shadowOf(webView(main)).performSuccessfulPageLoadClientCallbacks();
		controller.start().postCreate(null).resume().visible();
	}

	protected static WebView webView(Main m) {
		return m.findViewById(R.id.WebViewTxt);
	}

	/** Waits for the image downloads, and runs what they post to the main thread. */
	protected void settle() throws Exception {
		Threader last;
		do {
			last = main.threaderDld;
			if (last != null) last.thread.join(10000);
			idle();
		} while (main.threaderDld != last);
	}

	/** Waits for the survey data that a page load is fetching, and runs what it posts. */
	protected void awaitSurvey() throws Exception {
		for (int i = 0; i < 500 && main.sc.downloading; i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Opens the page menu with the menu button, as a user does. */
	protected void openMenu() {
		main.findViewById(R.id.btnMenu).performClick();
		idle();
	}

	/** The items that the open menu shows. */
	protected static List<String> menuItems() {
		List<String> titles = new ArrayList<>();
		ListAdapter items = dialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		return titles;
	}

	protected static void choose(String title) {
		shadowOf(dialog()).clickOnItem(menuItems().indexOf(title));
		idle();
	}

	/** Opens a page from the menu: its group, then the page. */
	protected void open(String group, String page) throws Exception {
		openMenu();
		if (!menuItems().contains(group)) choose("Natrag");
		choose(group);
		choose(page);
		settle();
	}

	protected String imageUrl() {
		return ((AndroidInterfaceJS) shadowOf(webView(main)).getJavascriptInterface("aInterfaceJS")).getImgLink();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Taps a button of the screen and lets the page load. */
	protected void tap(int button) throws Exception {
		main.findViewById(button).performClick();
		settle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
	protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
