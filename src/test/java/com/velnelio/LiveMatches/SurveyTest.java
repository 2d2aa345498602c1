package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

public class SurveyTest extends AppTestBase {
	/**
	 * A survey server separate from the page server, started and stopped around each test.
	 */
	private StubServer surveyServer;

	@Before
	public void startSurveyServer() throws Exception {
		surveyServer = new StubServer(folder.getRoot(), true);
		// Points the app's survey fetch at this server in place of the one set in AppTestBase.
		app.surveyDataLink = surveyServer.url("survey.txt");
		page("htv/690-01.gif", 11);
		disclaimed();
	}

	@After
	public void stopSurveyServer() throws Exception {
		// A fetch cut off by the stop could hold up the fetches of the tests after it.
		awaitSurvey();
		surveyServer.stop();
	}

	private void survey(String till, String onNo) throws Exception {
		// Each line is a bracketed key followed by its value. till is a yyyymmdd date: 20991231
		// keeps the survey active and 20000101 has expired. onNo is repeat or abandon. The intro
		// holds a newline, so the prompt message has two lines.
		Files.write(new File(folder.getRoot(), "survey.txt").toPath(), ("[survey-active]1\n[survey-active-till]" + till
				+ "\n[survey-id]s7\n[survey-title]Anketa o rezultatima\n[survey-intro]Ispunite anketu\ni dobijte dane bez reklama.\n"
				+ "[survey-link]https://localhost/anketa?u=\n[survey-results]https://localhost/rezultati\n[survey-done]https://localhost/hvala\n"
				+ "[survey-yes]Ispuni\n[survey-no]Ne sada\n[survey-on-no]" + onNo + "\n[survey-done-title]Hvala|https://localhost/hvala\n").getBytes("UTF-8"));
	}

	/** Launches the app and loads a page twice: the first load makes the banner, the second fetches the survey. */
	private void launchAndFetch() throws Exception {
		launch();
		settle();
		tap(R.id.btnRefresh);
		awaitSurvey();
		// Survey pages finish as the tests say: each finished survey page loads a script, which
		// Robolectric's WebView would finish again and again.
		shadowOf(webView(main)).performNoPageLoadClientCallbacks();
	}

	/**
	 * The prompt is told apart from other dialogs by the survey title in the data.
	 */
	private boolean prompted() {
		return dialog().isShowing() && "Anketa o rezultatima".equals(shadowOf(dialog()).getTitle());
	}

	@Test
	public void anActiveSurveyPromptsAndFinishingItEarnsAdFreeDaysAndHidesTheBanner() throws Exception {
		survey("20991231", "repeat");
		launchAndFetch();
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertTrue(prompted());
		assertEquals("Ispunite anketu\ni dobijte dane bez reklama.", shadowOf(dialog()).getMessage());
		assertEquals("Ispuni", dialog().getButton(YES).getText());
		assertEquals("Ne sada", dialog().getButton(NO).getText());

		WebView view = webView(main);
		WebViewClient client = view.getWebViewClient();
		press(YES);
		// The loaded link is survey-link with something appended, so the test reads the actual
		// link from the controller.
		String link = main.sc.getSurveyLink();
		assertTrue(link.startsWith("https://localhost/anketa?u="));
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
		client.onPageFinished(view, link);
		// Finishing the survey page itself does not finish the survey.
		assertFalse(main.sc.isFinished());
		view.loadUrl("https://localhost/hvala");
		// Only loading the survey-done address finishes it, storing till as freeOfAdsDateMax and
		// the link as surveyLinkF, and hiding the banner.
		client.onPageFinished(view, "https://localhost/hvala");

		assertTrue(main.sc.isFinished());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("20991231", settings.getString("freeOfAdsDateMax", ""));
		assertEquals(link, settings.getString("surveyLinkF", ""));
		assertTrue(app.isFreeOfAdsDate());
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void noWithRepeatAsksAgainAtTheNextStartAndWithAbandonNeverAgain() throws Exception {
		survey("20991231", "repeat");
		launchAndFetch();
		press(NO);
		// Set by hand so the next launch weighs the survey again, as a fresh process would.
		app.showSurvey = true;
		launchAndFetch();
		assertTrue(prompted());

		survey("20991231", "abandon");
		app.showSurvey = true;
		launchAndFetch();
		press(NO);
		app.showSurvey = true;
		launchAndFetch();
		// With abandon, No ends the asking, so the following start shows no prompt.
		assertFalse(prompted());
	}

	@Test
	public void anExpiredSurveyOrAFailedFetchDoesNotPrompt() throws Exception {
		survey("20000101", "repeat");
		launchAndFetch();
		assertFalse(prompted());
		// With the file gone, the fetch finds no data and no prompt appears.
		new File(folder.getRoot(), "survey.txt").delete();
		app.showSurvey = true;
		launchAndFetch();
		assertFalse(prompted());
	}

	@Test
	public void theSurveyDialogShowsEachOfItsStates() throws Exception {
		launch();
		shadowOf(main).clickMenuItem(R.id.menuOptionSurvey);
		// Before any survey data is fetched, the menu dialog shows the empty message and a close
		// button.
		assertEquals(main.getString(R.string.alertDialog_survey_empty), shadowOf(dialog()).getMessage());
		assertEquals(main.getString(R.string.alertDialog_survey_b_close), dialog().getButton(YES).getText());

		survey("20991231", "repeat");
		launchAndFetch();
		press(NO);
		shadowOf(main).clickMenuItem(R.id.menuOptionSurvey);
		assertEquals(main.getString(R.string.alertDialog_survey_available), shadowOf(dialog()).getMessage());
		// For an active survey the dialog offers results on NO, and YES loads the survey link.
		assertEquals(main.getString(R.string.alertDialog_survey_b_result), dialog().getButton(NO).getText());
		press(YES);
		assertEquals(main.sc.getSurveyLink(), shadowOf(webView(main)).getLastLoadedUrl());

		survey("20000101", "repeat");
		launchAndFetch();
		shadowOf(main).clickMenuItem(R.id.menuOptionSurvey);
		// For an expired survey, YES opens the results address from the data.
		assertEquals(main.getString(R.string.alertDialog_survey_navailable), shadowOf(dialog()).getMessage());
		press(YES);
		assertEquals("https://localhost/rezultati", shadowOf(webView(main)).getLastLoadedUrl());
	}

	@Test
	public void noBannerIsMadeWhileAdFreeDaysRun() throws Exception {
		// Ad-free days are set before launch, so the banner is never made and stays GONE.
		app.setFreeOfAdsDate();
		launch();
		settle();
		assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
	}
}
