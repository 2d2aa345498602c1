package com.velnelio.LiveMatches;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

/**
 * The app's start: launches AppClass and Main as Android's launcher would, with the page servers
 * pointed at the stand-in server on stubs/pages, accepts the disclaimer as a first-time user
 * does, and prints what the screen shows; a refresh then fetches the sample survey. Run by the
 * README's start command, not by the tests.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		server.stop();
		servePages(new File("stubs/pages"));
		StubServer surveyServer = new StubServer(new File("stubs/pages"), true);
		app.surveyDataLink = surveyServer.url("survey.txt");
		launch();
		print("First launch");
		press(YES);
		settle();
		print("After accepting the disclaimer");
		press(YES);
		tap(R.id.btnRefresh);
		awaitSurvey();
		print("After hiding what's new and refreshing");
		surveyServer.stop();
	}

	private void print(String when) {
		System.out.println("=== " + when + " ===");
		System.out.println("Header: [" + text(R.id.btnMenu) + "] " + text(R.id.textViewCurrent)
				+ "  [" + text(R.id.btnPrevSubPage) + "] " + text(R.id.textViewSubPage) + " [" + text(R.id.btnNextSubPage)
				+ "] [" + text(R.id.btnRefresh) + "]");
		String url = shadowOf(webView(main)).getLastLoadedUrl();
		System.out.println("Page in the view: " + (url == null ? "(none)" : url));
		AndroidInterfaceJS js = (AndroidInterfaceJS) shadowOf(webView(main)).getJavascriptInterface("aInterfaceJS");
		if (url != null && js != null) {
			File image = new File(js.getImgLink());
			System.out.println("  image: " + image + " (" + image.length() + " bytes, key " + js.getKey() + ", grid " + js.getShowGrid() + ")");
		}
		System.out.println("Banner: " + (main.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing() || !(d instanceof AlertDialog)) continue;
			AlertDialog a = (AlertDialog) d;
			System.out.println("Dialog: " + shadowOf(a).getTitle());
			System.out.println("  " + shadowOf(a).getMessage());
			for (int which = -1; which >= -3; which--) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE) System.out.println("  [" + b.getText() + "]");
			}
		}
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
