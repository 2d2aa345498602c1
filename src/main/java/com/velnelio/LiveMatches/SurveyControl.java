/*
 * Holds the settings of one survey, parsed from lines that each begin with a bracketed tag, and
 * tracks whether the survey may be offered, is on screen or is finished. The lines come either
 * from text passed to the constructor or from a background download started by loadData. The
 * download parses each line into the same fields as it reads it. It then checks the end value
 * against the app's current date number and may ask the Main activity to show alert 4. After
 * startSurvey clears the first page title, isDoneByTitle compares later page titles with the
 * configured done titles.
 */
package com.velnelio.LiveMatches;

import android.app.Activity;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class SurveyControl {
	
	private Activity act;
	
	/**
	 * Set by loadData and cleared at the end of onPostExecute; the alert check in onPostExecute
	 * also requires it to be true.
	 */
	public boolean 	downloading = false;
	public int	 	dataSourceType = 0; // 0 : none, 1 : local, 2 : remote
	/**
	 * Becomes true only in onPostExecute, when the download returned text and today's number does
	 * not exceed the active-till number, or through setAvailable.
	 */
	private boolean	available = false;
	private boolean	isShowing = false;
	private String	showingAction = "";
	private boolean isFinished = false;
	
	/**
	 * Null until a [survey-done-title] line is parsed. A first element of "{any-title-change}"
	 * makes isDoneByTitle treat any change of title as done.
	 */
	private String[]	surveyDoneTitles;
	/**
	 * Baseline title recorded by the first isDoneByTitle call after startSurvey; null means no
	 * baseline yet.
	 */
	private String 		firstPageTitle;
	
	private String surveyActive = "";
	private String surveyActiveTill = "";
	private String surveyTitle = "";
	private String surveyInfo = "";
	private String surveyId = "";
	private String surveyLink = "";
	private String surveyResults = "";
	private String surveyDone = "";
	private String	   btnYesLabel = "";
	private String	   btnNoLabel = "";
	/**
	 * Kept as "repeat" unless a [survey-on-no] line supplies another value.
	 */
	private String	   actionOnNo = "repeat";
	
	private String surveyDoneMessage = "";
	
	/**
	 * Tag of the last recognised line, so an untagged line can be added to the intro text.
	 */
	private String lastParsedTag = "";
	
	public SurveyControl(Activity _a) {
		this.act = _a;
	}
	/**
	 * Text with no "|" anywhere is not parsed, so "[survey-title]Hi" alone leaves every field at
	 * its default and dataSourceType at 0.
	 */
	public SurveyControl(Activity _a, String data) {
		this.act = _a;
		String[] linesData = new String[] {};
		if (data.contains("|")) {
			linesData = data.split("\n");
			dataSourceType = 1;
			for(String line : linesData){
				this.parseLineData(line);
		    }
		}
	}
	/**
	 * Returns ANDROID_ID reversed, so "abc123" becomes "321cba". If the lookup throws or finds no
	 * id, this returns an empty string.
	 */
	public String getDeviceId() {
		String id = "";
		try {
			id =  Settings.Secure.getString(act.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception e) {
		}
		return id == null ? "" : new StringBuffer(id).reverse().toString();
	}
	/**
	 * Returns a whole number from 0 to 10,000,000; for example 0.1234567 * 1E07 rounds to 1234567.
	 */
	private int getRandomNumber() {
		return (int) Math.round(Math.random() * 1E07);
	}
	
	/**
	 * Tests prefixes in a fixed order and takes the first match, storing the text after the tag. A
	 * line with an unknown "[" tag changes nothing, not even lastParsedTag.
	 */
	private void parseLineData(String line)
	{
		try {
			if (line.startsWith("[survey-active]")) {
				lastParsedTag = "[survey-active]";
				this.surveyActive = line.substring("[survey-active]".length());
			} else if (line.startsWith("[survey-active-till]")) {
				lastParsedTag = "[survey-active-till]";
				this.surveyActiveTill = line.substring("[survey-active-till]".length());
			} else if (line.startsWith("[survey-title]")) {
				lastParsedTag = "[survey-title]";
				this.surveyTitle = line.substring("[survey-title]".length());
			} else if (line.startsWith("[survey-intro]")) {
				lastParsedTag = "[survey-intro]";
				this.surveyInfo = line.substring("[survey-intro]".length());
			} else if (!line.startsWith("[") && lastParsedTag.equals("[survey-intro]")) {
				this.surveyInfo += "\n" + line;
			} else if (line.startsWith("[survey-id]")) {
				lastParsedTag = "[survey-id]";
				this.surveyId = line.substring("[survey-id]".length());
			} else if (line.startsWith("[survey-link]")) {
				lastParsedTag = "[survey-link]";
				this.surveyLink = line.substring("[survey-link]".length());
			}  else if (line.startsWith("[survey-results]")) {
				lastParsedTag = "[survey-results]";
				this.surveyResults = line.substring("[survey-results]".length());
			}  else if (line.startsWith("[survey-done]")) {
				lastParsedTag = "[survey-done]";
				this.surveyDone = line.substring("[survey-done]".length());
			} else if (line.startsWith("[survey-yes]")) {
				lastParsedTag = "[survey-yes]";
				this.btnYesLabel = line.substring("[survey-yes]".length());
			} else if (line.startsWith("[survey-no]")) {
				lastParsedTag = "[survey-no]";
				this.btnNoLabel = line.substring("[survey-no]".length());
			} else if (line.startsWith("[survey-on-no]")) {
				lastParsedTag = "[survey-on-no]";
				this.actionOnNo = line.substring("[survey-on-no]".length());
			} else if (line.startsWith("[survey-done-message]")) {
				lastParsedTag = "[survey-done-message]";
				this.surveyDoneMessage = line.substring("[survey-done-message]".length());
			} else if (line.startsWith("[survey-done-title]")) {
				lastParsedTag = "[survey-done-title]";
				String cLine = line.substring("[survey-done-title]".length());
				// "A|B" gives {"A","B"}. Split drops trailing empty parts, so "A|" gives {"A"}.
				if(cLine.contains("|")) this.surveyDoneTitles = cLine.split("\\|");
				else this.surveyDoneTitles = new String[]{cLine};
			} 
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "parseLineData fail: " + e.getMessage());
			Log.e(getClass().getSimpleName(), "parseLineData fail cause: " + e.getCause());
		}
	}
	/**
	 * Returns at once; results arrive later in onPostExecute on the UI thread.
	 */
	public void loadData() {
		this.downloading = true;
		
		try {
			class AsyncDld extends AsyncTask <String,Integer,String> {
				
				@Override
	            protected String doInBackground(String... params) {
					String data = "";
					for (String url_select : params) {
						// Registers https on port 443 with this hostname verifier and runs
						// requests through one single-connection manager.
						HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
						DefaultHttpClient client = new DefaultHttpClient();
						 
						SchemeRegistry registry = new SchemeRegistry();
						SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
						socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
						registry.register(new Scheme("https", socketFactory, 443));
						SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
						DefaultHttpClient httpsClient = new DefaultHttpClient(mgr, client.getParams());

						// Sets the default for HttpsURLConnection objects made anywhere in the
						// process after this call.
						HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
						HttpGet httpGet = new HttpGet(url_select);
						
						try {
							HttpResponse httpResponse = httpsClient.execute(httpGet);	                 
							InputStream input = httpResponse.getEntity().getContent();								
							BufferedReader buffer = new BufferedReader(new InputStreamReader(input));
							String line = "";
							// Cleared so intro continuation cannot carry over from an earlier
							// parse.
							lastParsedTag = "";
							while ((line = buffer.readLine()) != null) {
								// Fields change as lines arrive, so a failure midway leaves them
								// partly set even though data is reset to "".
								parseLineData(line);							
								data += line + "\n";
							}
						} catch (Exception e) {
							Log.e(getClass().getSimpleName(), "Download fail: " + e.getMessage());
							Log.e(getClass().getSimpleName(), "Cause of fail: " + e.getCause());
							// An empty result makes onPostExecute mark the survey unavailable.
							data = "";
						} finally {
							// Runs after every URL, whether the request succeeded or failed.
							mgr.shutdown();
						}
					}
				  return data;
				}
				@Override
				protected void onProgressUpdate(Integer... progress) {
					Log.i(getClass().getSimpleName(), "Progress: " + progress);
				}
				@Override
				protected void onPostExecute(String result) {
					lastParsedTag = "";
					
					((AppClass)act.getApplicationContext()).setSurveyRawData(result);
					
					if(result.equals("")) available = false;
					else {
						try {
							// Both values are compared as ints: today 105 with till 110 makes the
							// survey available, while today 111 does not. An empty or non-numeric
							// value throws, and the catch marks it unavailable.
							int today = Integer.parseInt(((AppClass)act.getApplicationContext()).getTodaysDate());
							int valid = Integer.parseInt(surveyActiveTill);
							if(today <= valid) {
								available = true;
								isFinished = false;
							} else available = false;
						} catch(Exception e) {
							available = false;
						}
					}
					
					// act must be a Main here. This code runs later on the UI thread, outside the
					// try in loadData, so a failed cast is not caught there. The done check uses
					// the raw link without the device id.
					if (downloading && available && !isShowing && !((AppClass)act.getApplicationContext()).isSurveyDone(surveyLink) && ((AppClass)act.getApplicationContext()).showSurvey) {
						((Main)act).alertMessage(4);
					}
					// Set to 2 even when the download failed.
					dataSourceType = 2;
					downloading = false;
				}
			}	
			AsyncDld downloader = new AsyncDld();		
			// Appends "?rnd=" directly, so surveyDataLink is expected to carry no query string of
			// its own.
			downloader.execute(((AppClass)act.getApplicationContext()).surveyDataLink + "?rnd=" + this.getRandomNumber());
		} catch(Exception ex) {
			Log.e(getClass().getSimpleName(), "loadData Error: " + ex.getMessage());
			Log.e(getClass().getSimpleName(), "Cause of fail: " + ex.getCause());
		}
	}
	public String getSurveyId() {
		return surveyId;
	}
	public String getSurveyLink() {
		// An empty link returns "" without looking up the device id. Otherwise the reversed id is
		// appended as is.
		return (surveyLink.equals("")) ? "" : surveyLink + this.getDeviceId();
	}
	public String getSurveyResultLink() {
		return surveyResults;
	}
	public String getSurveyDoneLink() {
		return surveyDone;
	}
	public String getSurveyActive() {
		return surveyActive;
	}
	public String getSurveyActiveTill() {
		return surveyActiveTill;
	}
	public String getSurveytitleText() {
		return surveyTitle;
	}
	public String getSurveyInfoText() {
		return surveyInfo;
	}
	public String getSurveyBtnYesLabel() {
		return btnYesLabel;
	}
	public String getSurveyBtnNoLabel() {
		return btnNoLabel;
	}
	public String getSurveyOnNoAction() {
		return actionOnNo;
	}
	public String getSurveyDoneMessage() {
		return surveyDoneMessage;
	}
	
	public String showingAction() {
		return showingAction;
	}
	public boolean isShowing() {
		return isShowing;
	}
	public void setIsShowing(boolean _isShowing) {
		this.isShowing = _isShowing;
	}
	
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean _available) {
		this.available = _available;
	}
	
	public boolean isFinished() {
		return this.isFinished;
	}
	public void setIsFinished(boolean _isFinished) {
		this.isFinished = _isFinished;
	}
	
	/**
	 * The first call after startSurvey only records a baseline and returns false. With done titles
	 * {"Thanks"}, the calls "Q1", "Q2", "Thanks" return false, false, true.
	 */
	public boolean isDoneByTitle(String pageTitle) {
		boolean isDone = false;
		if(firstPageTitle == null) firstPageTitle = pageTitle;
		else {
			if(surveyDoneTitles != null && surveyDoneTitles[0].equals("{any-title-change}") && !firstPageTitle.equals(pageTitle)) isDone = true;
			else if(surveyDoneTitles != null &&  Arrays.asList(surveyDoneTitles).contains(pageTitle)) isDone = true;
		}
		return isDone;
	}
	
	/**
	 * Clears the baseline so the next isDoneByTitle call records the survey's first page title.
	 */
	public void startSurvey(String _action) {
		firstPageTitle = null;
		isShowing = true;
		showingAction = _action;
	}
}
