/*
 * Application-wide state and helpers shared by the app's screens: it starts analytics, fills the
 * maps that turn a short source key into a base URL and a display label, and tracks the active
 * page as an id made of a three-letter key followed by a page number. Home page, survey and
 * ad-free state are kept in the default SharedPreferences, and dates are compared as yyyyMMdd
 * integers. A page part that holds several numbers joined by "_" switches on a multi-page mode
 * that getNextPage cycles through.
 */
package com.velnelio.LiveMatches;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.Calendar;
import java.util.HashMap;

public class AppClass extends Application 
{
	public String flurryKey = "YOUR_FLURRY_API_KEY";
	private boolean disclamed = false;
	public boolean showVersionPopup = true;
	public boolean justStarted = true;
	public boolean showSurvey = true;
	public String surveyDataLink = "https://survey.example/1x2TxTsurvey-v2.txt";
	
	/**
	 * Together with defaultKey this forms the fallback home id "htv690" when no home has been
	 * saved.
	 */
	private int defaultPage = 690;
	private String defaultKey = "htv";
	private String activeGroup = null;
	private String lastActiveId = "";
	private String lastActiveIdGroup = null;
	/**
	 * Page numbers split from an id such as "htv690_691"; only read while isMultiActivePage is
	 * true.
	 */
	private String[] multiActivePage = null;
	private int currentMultiactivePageIndex = 0;
	private boolean isMultiActivePage = false;
	private int refreshTimer = 30000; //in 30secs
	
	private boolean useLocalHTML = true;
	
	/**
	 * Both maps are filled in onCreate, so lookups for keys not added there return null.
	 */
	HashMap<String, String> typesLabelsMap = new HashMap<String, String>();
	HashMap<String, String> urlMap = new HashMap<String, String>();
	
	Location fakeLocation = null;
	
	private String[] fullSoccerstats = {"england", "england2", "england3", "france", "france2", "germany", "germany2", "holland", "italy", "spain"};
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // Analytics is started with logging on, and the listener only logs when a session begins.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
                .withLogEnabled(true).withListener(new FlurryAgentListener() {

                    @Override
                    public void onSessionStarted() {
                        Log.d("AppClass", "FlurryAgent onSessionStarted");
                    }
                });

        flurryBuilder.build(this, flurryKey);
        
        initFakeLocation();
        
        urlMap.put("htv", "http://teletekst1.hrt.hr/images/");
        urlMap.put("fbh", "http://teletext.rtvfbih.ba/");
        urlMap.put("bht", "http://teletext.bhrt.ba/");
        urlMap.put("ksc", "http://www.kladionicasoccer.com/teletext/static/img/png_saved/");
        urlMap.put("psk", "https://www.psk.hr/Teletext/TeletextPage?page=");
        
        typesLabelsMap.put("htv", getResources().getString(R.string.type_hrt_label));
        typesLabelsMap.put("fbh", getResources().getString(R.string.type_fbh_label));
        typesLabelsMap.put("bht", getResources().getString(R.string.type_bht_label));
        typesLabelsMap.put("ksc", getResources().getString(R.string.type_ksc_label));
        typesLabelsMap.put("psk", "PSK");
        typesLabelsMap.put("soccer", getResources().getString(R.string.type_soccer_label));
        typesLabelsMap.put("basketball", getResources().getString(R.string.type_basketball_label));
        typesLabelsMap.put("hockey", getResources().getString(R.string.type_hockey_label));
        typesLabelsMap.put("tennis", getResources().getString(R.string.type_tennis_label));
        typesLabelsMap.put("help", "");
        typesLabelsMap.put("soccerstats", getResources().getString(R.string.type_soccerstats_label));
        typesLabelsMap.put("ws1", getResources().getString(R.string.type_soccerstats_label));
        typesLabelsMap.put("ws2", getResources().getString(R.string.type_soccerstats_label));
        
        // Appends a random number so the survey file is requested under a different URL on each
        // app start.
        surveyDataLink = surveyDataLink + "?rnd=" + getRandomInt();
	}
	
	/**
	 * Builds a location at fixed coordinates plus a random offset of 0 to 10 hundred-thousandths
	 * of a degree on each axis, e.g. a random 7 adds 0.00007; getLocation returns this object.
	 */
	private void initFakeLocation () {
		int rndLon = (int) Math.round(Math.random()*10);
		int rndLat = (int) Math.round(Math.random()*10);
		fakeLocation = new  Location ((String)null);
		fakeLocation.setProvider("user");
		double lon = 15.97851;
		double lat = 45.81491;
		lon += (rndLon/100000.0);
		lat += (rndLat/100000.0);
		
		fakeLocation.setLongitude(lon);
		fakeLocation.setLatitude(lat);
		fakeLocation.setTime(System.currentTimeMillis());
		fakeLocation.setSpeed(0.0f);
	}
	
	public Location getLocation () {
		return fakeLocation;
	}
	
	public String getTypeLabel (String key) {		
		return typesLabelsMap.get(key);
	}
	
	/**
	 * Records the group active at this moment, so setAsHome later saves the id with the group it
	 * was opened under.
	 */
	public void setLastActiveId (String aId) {
		lastActiveId = aId;
		lastActiveIdGroup = activeGroup;
	}
	 	
	/**
	 * An empty id means nothing is active yet, so the saved home page is loaded first.
	 */
	public String getLastActiveId () {
		if (lastActiveId.equals("")){
			getDefaultPage();
		}
		return lastActiveId;
	}
	
	/**
	 * Loads the home id and group from preferences and makes them current, falling back to
	 * "htv690" with a null group. A "_" after the first character means several pages, so the
	 * multi-page list is built; this must follow the assignment because setMultiActivePage reads
	 * lastActiveId.
	 */
	public void getDefaultPage () {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		lastActiveId = settings.getString("homeId", defaultKey+defaultPage);
		if (lastActiveId.indexOf('_') > 0){
			setMultiActivePage();
		}
		lastActiveIdGroup = activeGroup = settings.getString("homeGroup", null);
	}
	
	public String getDefaultActiveId () {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getString("homeId", defaultKey+defaultPage);
	}	
	
	/**
	 * Saves nothing while no page is active, so an empty id never overwrites a stored home.
	 */
	public void setAsHome () {
		if (lastActiveId != null && !lastActiveId.equals("")){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("homeId", lastActiveId);
			editor.putString("homeGroup", lastActiveIdGroup);
			editor.commit();
		}
	}
	
	public void setSurveyRawData (String rData) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("surveyData", rData);
		editor.commit();
	}
	
	public void setSurveyFinishedData (String sLink, String sDoneLink, String sResultLink) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("surveyLinkF", sLink);
		editor.putString("surveyDoneF", sDoneLink);
		editor.putString("surveyResultF", sResultLink);
		editor.commit();
	}
	
	/**
	 * Returns 0 when the survey has no link, 2 when it has ended or its link equals the last
	 * finished one, and 1 otherwise. If the end date can't be parsed, valid stays 0, so any today
	 * value is greater and the result is 2.
	 */
	public int isSurveyAvailable (SurveyControl sc) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String sLink = sc.getSurveyLink();
		String lLink = settings.getString("surveyLinkF", "");
		
		int today = Integer.parseInt(getTodaysDate());
		int valid = 0;
		try {
			valid = Integer.parseInt(sc.getSurveyActiveTill());
		} catch (Exception e) {
			//ignore
		}
		
		if (sLink.equals("")){
			return 0;
		}
		else if (today > valid || sLink.equals(lLink)) {
			return 2;
		}
		else {
			return 1;
		}		
	}
	
	public boolean isSurveyDone (String sLink) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String lastSurveyLink = settings.getString("surveyLinkF", "");
		if (lastSurveyLink.equals(sLink)){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * True when the stored ad-free day is today, or when the stored last ad-free day is today or
	 * later; no stored day gives false. A value that fails to parse lands in the catch and gives
	 * true.
	 */
	public boolean isFreeOfAdsDate () {
		boolean ret = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			String fDate = settings.getString("freeOfAdsDate", "");
			if (!fDate.equals("")){
				int fDateInt = Integer.parseInt(fDate);
				int tDateInt = Integer.parseInt(getTodaysDate());
				if (fDateInt == tDateInt){
					//today
					ret = true;
				}
				else {
					fDate = settings.getString("freeOfAdsDateMax", "");
					if (!fDate.equals("")){
						int fDateMaxInt = Integer.parseInt(fDate);
						if (fDateMaxInt >= tDateInt){
							//multi-day
							ret = true;							
						}
					}										
				}					
			}
			else {
				ret = false;
			}
		} catch (Exception e) {
			ret = true;
		}		
		return ret;
	}
	
	/**
	 * Sets both the day and the last day to today, which makes an ad-free period of one day.
	 */
	public void setFreeOfAdsDate () {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("freeOfAdsDate", getTodaysDate());
		editor.putString("freeOfAdsDateMax", getTodaysDate());
		editor.commit();
	}

	/**
	 * Changes only the last day; it must be a yyyyMMdd string, since isFreeOfAdsDate parses it as
	 * an integer.
	 */
	public void setFreeOfAdsDate (String scAdFreeDays) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("freeOfAdsDateMax", scAdFreeDays);
		editor.commit();
	}
	
	public String getActiveGroup () {
		return activeGroup;
	}
	
	public void setActiveGroup (String inGroup) {
		activeGroup  = inGroup;
	}
	
	/**
	 * Splits the page part of lastActiveId, e.g. "htv690_691" gives {"690", "691"}, and starts at
	 * the first entry.
	 */
	public void setMultiActivePage () {
		multiActivePage = getActivePageString().split("_");
		currentMultiactivePageIndex = 0;
		isMultiActivePage = true;
	}
	
	/**
	 * Finds the current page in the list and moves to the following one, wrapping to the first
	 * after the last. With {"690", "691"} and 691 active, the index goes back to 0 and "690" is
	 * returned; "" means the current page was not found.
	 */
	public String getNextPage () {
		int activePage = getActivePage();
		for (int i=0; i<multiActivePage.length; i++){
			if (multiActivePage[i].equals(activePage+"") && i < multiActivePage.length-1){
				currentMultiactivePageIndex = i+1;
				return multiActivePage[i+1];
			}
			else if (multiActivePage[i].equals(activePage+"")){
				currentMultiactivePageIndex = 0;
				return multiActivePage[0];
			}
		}
		return "";
	}
	
	public void setNotMultiActivePage () {
		isMultiActivePage = false;
	}
	
	public boolean getIsMultiActivePage () {
		return isMultiActivePage;
	}
	
	public int getRefreshTimer () {
		return refreshTimer;
	}
	
	public void setRefreshTimer (int refreshTime) {
		refreshTimer = refreshTime;
	}
	
	/**
	 * Ids shorter than three characters make substring throw, so the key is then "".
	 */
	public String getActiveKey () {
		String activeKey = "";
		try {
			activeKey = lastActiveId.substring(0, 3);								
		} catch (Exception e) {
			//ignore
		}
		return activeKey;
	}
	
	public String getActivePageString () {
		String activePage = "";
		try {
			activePage = lastActiveId.substring(3);								
		} catch (Exception e) {
			//ignore
		}
		return activePage;
	}
	
	/**
	 * In multi-page mode the page comes from the list at the current index; otherwise it is the
	 * number after the three-letter key. A missing or non-numeric part gives 0.
	 */
	public int getActivePage () {
		int activePage = 0;
		try {
			if (isMultiActivePage){
				activePage = Integer.parseInt(multiActivePage[currentMultiactivePageIndex]);
			}
			else {
				activePage = Integer.parseInt(lastActiveId.substring(3));
			}
		} catch (Exception e) {
			//ignore
		}
		
		return activePage;
	}
	
	public String getBasicUrl (String key) {
		return urlMap.get(key);
	}
	
	public boolean useLocalHtml () {
		return useLocalHTML;
	}
	
	public boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null;
	}

	/**
	 * Mobile is checked first, so it wins when both mobile and wifi are connected; null means
	 * neither is connected.
	 */
	public String connectionType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// network types without hardware support yield null
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if ( mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED ) {
		    return "mobile";
		} else if ( wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED ) {
		    return "wifi";
		}
		return null;
	}
	
	public boolean isDisclamed() {
		return disclamed;
	}
	
	public void setDisclamed(boolean disc) {
		disclamed = disc;
	}
	
	public void toastIt (Activity act, String text) {
		Toast msg = Toast.makeText(act, text, Toast.LENGTH_SHORT);
		// Centers the toast and halves its default offsets.
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}
	
	public void toastItLong (Activity act, String text) {
		Toast msg = Toast.makeText(act, text, Toast.LENGTH_LONG);
		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
		msg.show();
	}
	
	/**
	 * The match is exact and case-sensitive against the fixed list.
	 */
	public boolean isFullSoccerstats (String _in) {
		for (int i=0; i<fullSoccerstats.length; i++){
			if (fullSoccerstats[i].equals(_in)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Math.round makes both ends reachable, so the result runs from 0 to 10,000,000.
	 */
	public int getRandomInt () {
        return (int)Math.round(Math.random()*10000000);
    }
	
	/**
	 * Calendar.MONTH counts from 0, so it is incremented, and month and day are zero-padded to two
	 * digits. Month index 2 and day 5 give the suffix "0305", so the strings compare correctly
	 * once parsed as integers.
	 */
	public String getTodaysDate () {
    	String date = "";
    	Calendar c = Calendar.getInstance();   		
    	int day = c.get(Calendar.DATE);
    	int month = c.get(Calendar.MONTH);
    	int year = c.get(Calendar.YEAR);
    	month++;
    	date = "" + year;
    	if (month <= 9) {
    		date += "0" + month;
    	}
    	else {
    		date += month;    		
    	}
    	if (day <= 9) {
    		date += "0" + day;
    	}
    	else {
    		date += day;    		
    	}
		return date;
    	
    }
	
	/**
	 * Only looks for the substring "generic" in the build fingerprint.
	 */
	public static boolean isEmulator() {
	    return Build.FINGERPRINT.contains("generic");
	}
	
	/**
	 * The size bucket is masked out of screenLayout, and large or any bigger bucket counts as a
	 * tablet.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
}
