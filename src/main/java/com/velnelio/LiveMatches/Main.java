/*
 * Shows live-score content in one WebView, either as downloaded teletext-style images displayed
 * through a local HTML asset or as local web asset pages driven by query parameters. A menu choice
 * or button sets the active id in AppClass and calls loadActivePage or loadWebPage. loadActivePage
 * builds an image path, hands it to a Threader, and on a success message threaderMsgHandler points
 * loadUrl at the image viewer page and calls loadWebPageThread. That method attaches the
 * aInterfaceJS bridge and loads the page. onPageFinished then restarts the timerHandler countdown,
 * which reloads the page when the bar reaches 100, and also decides on ads and surveys. The fields
 * loadUrl, activeSubPage, loadedPg, loadedKey, imgLink and rnd carry state between these steps,
 * and alertMessage builds every dialog from a numeric action code.
 */
package com.velnelio.LiveMatches;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click listener for the four header buttons, and dispatches on the view id in
 * onClick.
 */
public class Main extends Activity implements View.OnClickListener {
	// ##########################  DEFINITIONS ########################
	// Screen Data
	private int screenWidth = 0;
	
	/**
	 * The single WebView used for every kind of page; loadActivePage hides it while an image
	 * downloads, and onPageFinished shows it again.
	 */
	private WebView WebViewTxt = null;

	/**
	 * ProgBar is the load spinner. ProgBarRefresh shows auto-refresh progress from 0 to 100 and is
	 * filled to 100 whenever the countdown is stopped.
	 */
	private ProgressBar ProgBar = null;
	private ProgressBar ProgBarRefresh = null;
	
	// Thread Stuff
	private Handler loadHandler = null;
	/**
	 * Holds the URL for the next load. loadWebPageThread cuts the query string off it before
	 * loading, so after a load it holds only the base URL.
	 */
	private String loadUrl = "";
	/**
	 * Set by onPopulateContextMenu and cleared by onContextMenuClosed.
	 */
	public boolean isMenuOpened = false;
	// Buttons
	private Button BtnNextSubPage = null;
	private Button BtnPrevSubPage = null;
	private Button BtnMenu = null;
	private Button BtnRefresh = null;

	// Strings in layout
	private TextView TextViewSubPage = null;
	private TextView TextViewCurrent = null;

	// Variables
	private int activeSubPage = 1;

	/**
	 * Last initial scale in percent applied by setZoom, kept so setInitialScale is called only
	 * when the computed value changes.
	 */
	private int zoom = 0;

	// ##########################  !DEFINITIONS ########################
	AppClass appContext = null;
	/**
	 * Default preferences. The listener is kept in a field because SharedPreferences holds
	 * registered listeners only weakly, so a local listener could be garbage-collected.
	 */
	SharedPreferences SPreferences = null;
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;
	/**
	 * Widest WebView width seen so far; setZoom scales from this so a transient smaller width,
	 * such as 0 before layout, never lowers the scale.
	 */
	private int maxWebViewWidth = 0;
	// AdMob
	private AdView adView;
	/**
	 * After initAdmob, adView and mAdView refer to the same layout view. adView stays null until
	 * then, and onPageFinished uses that null to decide whether to call initAdmob.
	 */
	private AdView mAdView;
	Animation adAnim = null;
	/**
	 * Set in onResume so that a page finishing after a resume can request a fresh ad.
	 */
	private boolean reloadAd = false;

	/**
	 * threaderMsgHandler receives the Threader download results; timerHandler drives the
	 * auto-refresh countdown with messages whose arg1 is the elapsed milliseconds.
	 */
	private Handler threaderMsgHandler = null;
	private Handler timerHandler = null;
	private Message progressMsg = null;
	/**
	 * Countdown tick length in milliseconds; init sets it to 1000.
	 */
	private int refreshInterval = 0;
	/**
	 * Version label shown in the popup, kept so the "always hide" button can store it.
	 */
	String vName = "";

	/**
	 * Current survey state, and the current image download thread, which is interrupted before a
	 * new one replaces it.
	 */
	SurveyControl sc = null;
	Threader threaderDld = null;
	
	/**
	 * Must run after setContentView because it looks up views. The handlers are created first
	 * because the preference listener and page loads use timerHandler.
	 */
	private void init() {
		setTimerHandler();
		setThreaderHandler();

		appContext = (AppClass) getApplicationContext();
		SPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// SETUP SurveyControl
		sc = new SurveyControl(this,SPreferences.getString("surveyData",""));

		TextViewCurrent = findViewById(R.id.textViewCurrent);
		TextViewSubPage = findViewById(R.id.textViewSubPage);
		ProgBar = findViewById(R.id.progressBarWebView);
		ProgBarRefresh = findViewById(R.id.progBarRefresh);
		BtnNextSubPage = findViewById(R.id.btnNextSubPage);
		BtnPrevSubPage = findViewById(R.id.btnPrevSubPage);
		BtnRefresh = findViewById(R.id.btnRefresh);
		BtnMenu = findViewById(R.id.btnMenu);

		BtnNextSubPage.setOnClickListener(this);
		BtnPrevSubPage.setOnClickListener(this);
		BtnRefresh.setOnClickListener(this);
		BtnMenu.setOnClickListener(this);
		// A short press opens the page context menu through onClick; a long press opens the
		// options menu instead.
		BtnMenu.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return true;
			}
		});

		refreshInterval = 1000;
		// Reused by onCreateContextMenu to find the current weekday.
		cal = Calendar.getInstance();

		// ONSHAREDPREFERENCECHANGELISTENER --------------------------------
		prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
				// Turning auto-refresh on reloads the page, and onPageFinished then restarts the
				// countdown. Turning it off drops pending ticks and fills the bar.
				if (key.equals("autoRefresh")) {
					if (prefs.getBoolean(key, false)) {
						loadActivePage();
					} else {
						timerHandler.removeMessages(0);
						ProgBarRefresh.setProgress(100);
					}
				} else if (key.equals("autoRefreshInterval")) {
					// The interval is stored as a string of milliseconds with a default of
					// "30000"; a non-numeric value makes parseInt throw.
					appContext.setRefreshTimer(Integer.parseInt(prefs.getString(key, "30000")));
				} else if (key.equals("showHR") || key.equals("showBiH") || key.equals("showWEB")) {
					// VALIDATE AT LEAST ONE Surface NEEDS TO BE VISIBLE :)

					if (!(prefs.getBoolean("showHR", true)) && !(prefs.getBoolean("showBiH", true)) && !(prefs.getBoolean("showWEB", true))) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(key, true);
						editor.commit();
						Toast.makeText(Main.this,getString(R.string.pref_show_invalid_message),Toast.LENGTH_LONG).show();
					}
				}
			}
		};

		SPreferences.registerOnSharedPreferenceChangeListener(prefListener);
		// Loads the refresh period at startup; the listener only sees later changes.
		appContext.setRefreshTimer(Integer.parseInt(SPreferences.getString("autoRefreshInterval", "30000")));
		LinearLayout wrap = findViewById(R.id.wrap);
		// Applies the tiled background only at runtime, not in a layout editor preview.
		if (!wrap.isInEditMode()) {
		    wrap.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tiled));
		 	}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must run before registerForContextMenu because BtnMenu is looked up in init.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.init();
		registerForContextMenu(BtnMenu);
		loadHandler = new Handler();
		// WebView INIT
		WebViewTxt = findViewById(R.id.WebViewTxt);

		WebViewTxt.getSettings().setSupportZoom(true);
		WebViewTxt.getSettings().setBuiltInZoomControls(true);
		// JavaScript is needed for the aInterfaceJS bridge that the local asset pages read.
		WebViewTxt.getSettings().setJavaScriptEnabled(true);
		WebViewTxt.setBackgroundColor(Color.TRANSPARENT);
		// Forgets earlier proceed or cancel choices for certificate errors, so each new error asks
		// the user again.
		WebViewTxt.clearSslPreferences();

		WebViewTxt.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler,final SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
				builder.setTitle("Certifikat upozorenje");
				builder.setMessage("Stranica kojoj pokušavate pristupiti ima neispravan certifikat. Nastaviti?");
				builder.setPositiveButton("Da",new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						handler.proceed();
					}
				});
				builder.setNegativeButton("Ne",new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						handler.cancel();
					}
				});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(final DialogInterface dialog,final int keyCode, final KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
							handler.cancel();
							dialog.dismiss();
							return true;
						}
						return false;
					}
				});

				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String urlNewString) {
				// Handles in-page link navigation; calls to loadUrl from code do not come through
				// here. Null, empty and non-http(s) URLs such as "mailto:" links are swallowed by
				// returning true. For http(s) links the bridge is removed first and the WebView
				// loads the link itself.
				if (urlNewString == null || urlNewString.equals("") || !( urlNewString.startsWith("http://") || urlNewString.startsWith("https://") ) ) {
					return true;
				} 
				view.removeJavascriptInterface("aInterfaceJS");
				return false;
			}

		
			@Override
			public void onLoadResource(WebView view, String url) {
				// Recomputes the zoom on every resource load so the scale follows the current
				// width.
				setZoom();	
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// WebView error codes go through the same switch as HTTP codes; ERROR_UNKNOWN (-1)
				// lands in the same branch as a failed load post.
				errorHandler(errorCode);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				
				// While a survey page is open, a page title that matches the survey's done title
				// ends the survey. It then records the ad-free dates and survey links in AppClass,
				// hides the ad and logs the event.
				if (sc != null && !sc.isFinished() && sc.isShowing() && sc.showingAction().equals("survey") ) {	
					if ( sc.isDoneByTitle( view.getTitle() ) ) {
						// disable survey
						sc.setIsFinished(true);
						appContext.setFreeOfAdsDate();
						appContext.setFreeOfAdsDate(sc.getSurveyActiveTill());
						appContext.setSurveyFinishedData(sc.getSurveyLink(),sc.getSurveyDoneLink(),sc.getSurveyResultLink());
						
						stopAndRemoveAdMob();
						
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("ID",sc.getSurveyId() );
						parameters.put("User",sc.getDeviceId() );
						FlurryAgent.logEvent("survey done",parameters);						
					}
				}

				// Survey pages skip the refresh, ad and analytics logic below. Only the spinner is
				// hidden and the body font is enlarged by script.
				if (sc != null && sc.isShowing() ) {
					ProgBar.setVisibility(View.GONE);

					view.loadUrl("javascript:(document.body.style.fontSize ='1.2em');");
					super.onPageFinished(view, url);
					return;
				}				
				String activeId = appContext.getLastActiveId();
				String title = view.getTitle();	
				// A served page titled "404 Not Found" is handled like an HTTP 404, which retries
				// from sub-page 1.
				if (title != null && title.equals("404 Not Found")) {
					errorHandler(404);
				} else {

					WebViewTxt.setVisibility(View.VISIBLE);
					ProgBar.setVisibility(View.GONE);

					try {
						// Stops the countdown for web, ws1 and ws2 ids, and also when auto-refresh
						// is off for a single page. Otherwise it restarts the countdown from arg1
						// = 0 after one tick, so a refresh every 30000 ms needs 30 ticks.
						if ((!SPreferences.getBoolean("autoRefresh", true) && !appContext.getIsMultiActivePage()) || activeId.startsWith("web") || activeId
								.startsWith("ws1")
								|| activeId.startsWith("ws2")) {

							timerHandler.removeMessages(0);
							ProgBarRefresh.setProgress(100);
						} else {
							TextViewSubPage.setText(""+ activeSubPage);
							timerHandler.removeMessages(0);
							progressMsg = new Message();
							progressMsg.arg1 = 0;
							timerHandler.sendMessageDelayed(progressMsg,refreshInterval);
						}

						// At most one branch runs per finished page: create the ad view if it does
						// not exist yet and ads are not suppressed, else load new survey data if
						// conditions allow, else reload the ad after a resume.
						if (adView == null &&  !appContext.isFreeOfAdsDate()) {
							initAdmob();
						}else if (!sc.isShowing() && sc.dataSourceType != 2 && !sc.downloading) {
							sc = new SurveyControl(Main.this);						
							sc.loadData();						
						}else if (reloadAd  && !appContext.isFreeOfAdsDate()) {
							loadAd();
						}
						
						
						// The page view is logged with the base URL, because loadWebPageThread has
						// already removed the query from loadUrl.
						FlurryAgent.onPageView();
						HashMap<String, String> parameters = new HashMap<String, String>();
						parameters.put("URL",loadUrl);
						parameters.put("ActiveId",appContext.getLastActiveId() );
						FlurryAgent.logEvent("web page load",parameters);						

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				super.onPageFinished(view, url);
			}
		});
		
		AppRater.app_launched(this);

		// Set DEFAULT PAGE IF ZERO
		if (appContext.getActivePage()== 0 ) appContext.getDefaultPage(); 
		
		try {
			// On first run the disclaimer dialog (action 0) must be accepted before onResume loads
			// anything. Acceptance is stored in "disclamer".
			if (!SPreferences.getBoolean("disclamer", false)) {
				alertMessage(0);
			} else {
				appContext.setDisclamed(true);
			}
			// The keep-screen-on preference defaults to true.
			if (SPreferences.getBoolean("screenOn", true)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

		} catch (Exception e) {
		}

	}
	
	/**
	 * Only hides the ad view; the view itself is destroyed in onDestroy.
	 */
	public void stopAndRemoveAdMob() {
		if (adView != null ) {
			adView.setVisibility(View.GONE);	
		}
		 
	}
	
	/**
	 * Measures the display once and caches the width in screenWidth; only that first measurement
	 * shows a toast such as "{1080,1920}".
	 */
	private int getScreenWidth(Context context) {
		int width = 0;
		if (screenWidth > 0) {
			width = screenWidth;
		} else {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			width = metrics.widthPixels;
			int height = metrics.heightPixels;
			screenWidth = width;
			Toast.makeText(this, "{" + width + "," + height + "}", Toast.LENGTH_LONG).show();
		}
		return width;
	}

	/**
	 * Both ad fields point at the layout's ad view. The listener shows the view and plays the
	 * animation when an ad loads, and hides the view when loading fails. The first request is then
	 * sent.
	 */
	public void initAdmob() {
		adView = mAdView = findViewById(R.id.adView);
		adAnim = AnimationUtils.loadAnimation(this, R.anim.admob_anim);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
				// Reloads the animation if it was never set.
				if (adAnim == null) {
					adAnim = AnimationUtils.loadAnimation(Main.this, R.anim.admob_anim);
				}
				mAdView.startAnimation(adAnim);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				mAdView.setVisibility(View.GONE);
			}
		});
		loadAd();
	}

	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Scale = widest width seen / design width * 100, truncated, minus 1. Example: width 1080 with
	 * a "ws2" id gives 1080/590*100 = 183.05, which becomes 183 - 1 = 182. With the default design
	 * width of 520 it gives 207 - 1 = 206.
	 */
	private void setZoom() {
		
		
		String activeId = appContext.getLastActiveId();
		int webW = WebViewTxt.getWidth();
		
		maxWebViewWidth = (maxWebViewWidth > webW) ? 	maxWebViewWidth : webW ;
		webW = maxWebViewWidth;
		double perc = 0;
		if (activeId.startsWith("ws2")) {
			perc = (double) (webW) / 590 * 100;
		} else if (activeId.startsWith("ws1")) {
			perc = (double) (webW) / 400 * 100;
		} else if(activeId.equals("webfavoritmobile")){
			perc = (double) (webW) / 350 * 100;
		} else {
			perc = (double) (webW) / 520 * 100;
		}
		
		// The cast binds to perc before the subtraction, so zoom is the truncated percent minus 1.
		if ( (int) perc-1 != zoom ) {
			zoom =  (int) perc-1;
			WebViewTxt.setInitialScale(zoom);
		}
	}

	@Override
	protected void onResume() {
		// Recovers appContext and the handlers if they are null before use.
		if (appContext == null) {
			appContext = (AppClass) getApplicationContext();
		}
		String activeId = appContext.getLastActiveId();
		// INIT HANDLERS IF NULL
		if (loadHandler == null) loadHandler = new Handler();
		if (timerHandler == null) setTimerHandler();
		if (threaderMsgHandler == null) setThreaderHandler();
		
		WebViewTxt.refreshDrawableState();
		// Lets the next finished page request a fresh ad.
		reloadAd = true;
		if (appContext.isDisclamed()) {
			// For an id such as "webhelp", the part after the 3-character prefix is the asset page
			// name, "help"; every other id goes through loadActivePage. Nothing loads until the
			// disclaimer has been accepted.
			if (activeId.length() > 3 && activeId.substring(0, 3).equals("web")) {
				hideSubNav();
				loadWebPage(activeId.substring(3));
			} else {
				if (appContext.getIsMultiActivePage())
					hideSubNav();
				loadActivePage();
			}
		}	
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops all pending work while paused: the queued load, the countdown ticks, the download
		// thread and its result messages. Exceptions are ignored.
		try {
			loadHandler.removeMessages(0);
			timerHandler.removeMessages(0);
			if (threaderDld != null) threaderDld.interrupt();
			threaderMsgHandler.removeMessages(0);
			
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Releases the ad view and clears the WebView cache, including files on disk.
		if (adView != null)	adView.destroy();
		WebViewTxt.clearCache(true);
		super.onDestroy();
	}

	// ##################### OPTIONS MENU ##########################
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_options, menu);
		return true;
	}

	/**
	 * Every item, including unknown ones, reports the selection as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// ******* EXTERNAL MENU ***********
		case R.id.menuOptionPrefs:
			Intent intent = new Intent(this, Preferences.class);
			startActivity(intent);
			break;
		case R.id.menuOptionAsHome:
			// Stores the current page as the home page and logs the page and key; a failure in
			// logging is ignored.
			appContext.setAsHome();
			Toast.makeText(this, getString(R.string.toast_as_home),	Toast.LENGTH_LONG).show();
			try {
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("Page", appContext.getActivePageString());
				parameters.put("Key", appContext.getActiveKey());
				FlurryAgent.logEvent("set home page",parameters);				
			} catch (Exception e) {				
			}
			break;
		case R.id.menuOptionSurvey:
			alertMessage(5);
			break;
		case R.id.menuOptionHelp:
			// The "web" prefix lets onResume and the refresh button reload help later through
			// substring(3), which gives "help".
			appContext.setLastActiveId("webhelp");
			appContext.setNotMultiActivePage();
			loadWebPage("help");
			hideSubNav();
			break;
		case R.id.menuOptionAbout:
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// The about text is the about string followed by a separator and the "what's new"
			// string.
			final String dMsg = getString(R.string.alertDialog_about) + "\n\n----------------\n\n"+ getString(R.string.app_whats_new);
			alertDialog.setTitle(getString(R.string.alertDialog_about_title));
			alertDialog.setMessage(dMsg);
			alertDialog.setButton(getString(R.string.alertDialog_about_btn),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});		
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			alertDialog.show();
			break;
		case R.id.menuOptionExit:
			exitApp();
			break;
		}
		return true;
	}

	Calendar cal = null;

	// ##################### CONTEXT MENU ##########################
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The active group in AppClass picks the submenu resource and header. A null group gives
		// the root menu with items filtered by preference. An unknown group gives the root menu
		// without a header or filtering.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		if (appContext.getActiveGroup() != null) {

			if (appContext.getActiveGroup().equals("menu_1")) {
				inflater.inflate(R.menu.context_menu_1, menu);
				menu.setHeaderTitle(R.string.menu_1_label);
			} else if (appContext.getActiveGroup().equals("menu_2")) {
				inflater.inflate(R.menu.context_menu_2, menu);
				menu.setHeaderTitle(R.string.menu_2_label);
			} else if (appContext.getActiveGroup().equals("menu_3")) {
				inflater.inflate(R.menu.context_menu_3, menu);
				menu.setHeaderTitle(R.string.menu_3_label);
			} else if (appContext.getActiveGroup().equals("menu_4")) {
				inflater.inflate(R.menu.context_menu_4, menu);
				menu.setHeaderTitle(R.string.menu_4_label);
			} else if (appContext.getActiveGroup().equals("menu_5")) {
				inflater.inflate(R.menu.context_menu_5, menu);
				menu.setHeaderTitle(R.string.menu_5_label);
			} else if (appContext.getActiveGroup().equals("menu_6")) {
				inflater.inflate(R.menu.context_menu_6, menu);
				menu.setHeaderTitle(R.string.menu_6_label);
			} else if (appContext.getActiveGroup().equals("menu_7")) {
				inflater.inflate(R.menu.context_menu_7, menu);
				menu.setHeaderTitle(R.string.menu_7_label);
			} else if (appContext.getActiveGroup().equals("menu_8")) {
				// Calendar.SUNDAY is 1 and SATURDAY is 7, so Monday (2) to Friday (6) use
				// context_menu_8 and weekends use context_menu_8_w.
				cal.setTimeInMillis(System.currentTimeMillis());
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

				if (dayOfWeek > Calendar.SUNDAY && dayOfWeek < Calendar.SATURDAY) {
					inflater.inflate(R.menu.context_menu_8, menu);
				} else {
					inflater.inflate(R.menu.context_menu_8_w, menu);
				}
				menu.setHeaderTitle(R.string.menu_8_label);

			} else if (appContext.getActiveGroup().equals("menu_9")) {
				inflater.inflate(R.menu.context_menu_9, menu);
				menu.setHeaderTitle(R.string.menu_9_label);

			} else if (appContext.getActiveGroup().equals("menu_10")) {
				inflater.inflate(R.menu.context_menu_10, menu);
				menu.setHeaderTitle(R.string.menu_10_label);

			} else if (appContext.getActiveGroup().equals("menu_11")) {
				inflater.inflate(R.menu.context_menu_11, menu);
				menu.setHeaderTitle(R.string.menu_11_label);
			} else if (appContext.getActiveGroup().equals("menu_12")) {
				inflater.inflate(R.menu.context_menu_12, menu);
				menu.setHeaderTitle(R.string.menu_12_label);
			} else if (appContext.getActiveGroup().equals("menu_13")) {
				inflater.inflate(R.menu.context_menu_13, menu);
				menu.setHeaderTitle(R.string.menu_13_label);
			} else if (appContext.getActiveGroup().equals("menu_14")) {
				inflater.inflate(R.menu.context_menu_14, menu);
				menu.setHeaderTitle(R.string.menu_14_label);
			} else if (appContext.getActiveGroup().equals("menu_15")) {
				inflater.inflate(R.menu.context_menu_15, menu);
				menu.setHeaderTitle(R.string.menu_15_label);
			} else if (appContext.getActiveGroup().equals("menu_1001")) {
				inflater.inflate(R.menu.context_menu_1001, menu);
				menu.setHeaderTitle(R.string.menu_1001_label);
			} else if (appContext.getActiveGroup().equals("menu_1000")) {
				inflater.inflate(R.menu.context_menu_1000, menu);
				menu.setHeaderTitle(R.string.menu_1000_label);
			} else {
				inflater.inflate(R.menu.context, menu);
			}
		} else {

			menu.setHeaderTitle(R.string.contextMenu_label);
			inflater.inflate(R.menu.context, menu);
			String[] tmp = null;
			String itemId = "";
			// The last space-separated word of each item title names its preference. For example,
			// a title ending in "HR" is checked against "showHR"; a missing preference defaults to
			// visible. These are the keys the preference listener keeps from all being off.
			for (int I = 0; I < menu.size(); I++) {
				tmp = menu.getItem(I).getTitle().toString().split(" ");

				itemId = tmp[tmp.length - 1];

				if (SPreferences.getBoolean("show" + itemId, true) == false) {
					menu.getItem(I).setVisible(false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		 // Back never finishes directly; it opens the exit confirmation dialog (action 3).
		 alertMessage(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the Back key to the same confirmation before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	public void onPopulateContextMenu (ContextMenu menu, View v, Object menuInfo) {
		isMenuOpened = true;
	}
	@Override
	public void onContextMenuClosed (Menu menu) {
		isMenuOpened = false;
		super.onContextMenuClosed(menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are identified by their resource entry name, and the name's prefix decides the
		// action. closeContextMenu runs first so the menu can be reopened below to show a submenu.
		String selectedId = getResources().getResourceEntryName(item.getItemId());
		closeContextMenu();
		// Main MENU
		if (selectedId.equals("moremenu")) {
			openOptionsMenu();
		} else if (selectedId.equals("back")) {
			appContext.setActiveGroup(null);
			BtnMenu.showContextMenu();
		} else if (selectedId.startsWith("htv") || selectedId.startsWith("fbh") || selectedId.startsWith("bht") || selectedId.startsWith("ksc") || selectedId.startsWith("psk")) {
			appContext.setLastActiveId(selectedId);
			// DISABLE SUBPAGE SELECTOR IF IT IS has "_"
			if (appContext.getActivePageString().indexOf("_") == -1) {
				appContext.setNotMultiActivePage();
				showSubNav();
			} else {
				appContext.setMultiActivePage();
				hideSubNav();
			}
			activeSubPage = 1;
			loadActivePage();
		} else if (selectedId.startsWith("web")) {
			appContext.setLastActiveId(selectedId);
			appContext.setNotMultiActivePage();
			loadWebPage(appContext.getActivePageString());
			hideSubNav();
		} else if (selectedId.startsWith("ws2")) {
			appContext.setLastActiveId(selectedId);
			appContext.setNotMultiActivePage();
			loadWebPage("bari91soccerstats", appContext.getActivePageString());
			hideSubNav();
		} else if (selectedId.startsWith("ws1")) {
			appContext.setLastActiveId(selectedId);
			appContext.setNotMultiActivePage();
			loadWebPage("soccerstats", appContext.getActivePageString());
			hideSubNav();
		} else {
			// Any other entry name is taken as a group id, and the menu reopens showing that
			// group's submenu.
			appContext.setActiveGroup(selectedId);
			BtnMenu.showContextMenu();
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// Next and Prev scroll web pages by a resource-defined step; for image pages they change
		// the sub-page and reload.
		String activeId = appContext.getLastActiveId();
		switch (view.getId()) {
		case R.id.btnNextSubPage:
			if (activeId.substring(0, 3).equals("web")) {
				WebViewTxt.scrollBy(0,getResources().getInteger(R.integer.scroll_step));
			} else {
				// There is no upper bound here; a missing sub-page comes back as a 404, and
				// errorHandler then returns to sub-page 1.
				activeSubPage++;
				loadActivePage();
			}
			break;
		case R.id.btnPrevSubPage:
			if (activeId.substring(0, 3).equals("web")) {
				WebViewTxt.scrollBy(0,getResources().getInteger(R.integer.scroll_step_up));
			} else {
				activeSubPage--;
				// Prev from sub-page 1 gives 0, which is clamped back to 1, so page 1 is simply
				// reloaded.
				if (activeSubPage < 1) {
					activeSubPage = 1;
				}
				loadActivePage();
			}
			break;
		case R.id.btnRefresh:
			// Refresh rebuilds the load from the active id: the part after the 3-character prefix
			// is the page or league parameter.
			if (activeId.startsWith("web")) {
				loadWebPage(activeId.substring(3));
			} else if (activeId.startsWith("ws2")) {
				loadWebPage("bari91soccerstats", activeId.substring(3));
			} else if (activeId.startsWith("ws1")) {
				loadWebPage("soccerstats", activeId.substring(3));
			} else {
				loadActivePage();
			}
			break;
		case R.id.btnMenu:
			BtnMenu.showContextMenu();
			break;
		}
	}

	/**
	 * Path and 3-character key of the last image page built by loadActivePage. They are used in
	 * error toasts, the server name in dialog 2, and the bridge key.
	 */
	private String loadedPg;
	private String loadedKey;

	public void loadWebPageThread() {
		// With no network only the connection dialog (action 1) appears, and nothing is loaded.
		if (!appContext.isNetworkAvailable()) {
			alertMessage(1);
		} else {
			
			// VERSION POPUP
			if (appContext.isDisclamed() && appContext.showVersionPopup) versionPopup();
			
			// Any regular load ends survey display mode, so onPageFinished goes back to normal
			// handling.
			if (sc != null && sc.isShowing()) sc.setIsShowing(false);
			
			loadHandler.removeMessages(0);
			// The load runs as a Runnable posted to loadHandler, which was created on the main
			// thread. Removing what-0 messages first drops a queued earlier load.
			loadHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						
						String params ="";
						// Splits the query off loadUrl. For example
						// "...index_web_soccerstats.html?page=latest&league=X" becomes params
						// "page=latest&league=X" and a base URL without the query.
						if (loadUrl.contains("?")) {
							int qPos = loadUrl.indexOf("?");
							params = loadUrl.substring(qPos+1);
							loadUrl = loadUrl.substring(0,qPos);
						}
						
						// The bridge carries the query parameters, image cache path, key and grid
						// preference. It is registered under "aInterfaceJS" before loadUrl so the
						// loaded page can read them.
						AndroidInterfaceJS aIntJS=new AndroidInterfaceJS();
						aIntJS.setParams(params);
						aIntJS.setImgLink(imgLink);
						aIntJS.setKey(loadedKey);
						aIntJS.setShowGrid(SPreferences.getBoolean("showGrid", true));
						WebViewTxt.addJavascriptInterface(aIntJS, "aInterfaceJS");
						
						WebViewTxt.loadUrl(loadUrl);
					} catch (Exception e) {
						// Any failure while preparing or starting the load shows the server-error
						// dialog through code -1.
						errorHandler(-1);
					}
				}
			});
		}
	}

	public void loadWebPage(String page) {

		// Web pages do not auto-refresh, so the countdown is stopped and the bar filled.
		timerHandler.removeMessages(0);
		ProgBarRefresh.setProgress(100);
		BtnMenu.setText(R.string.btnMenu_label);
		TextViewCurrent.setText(appContext.getTypeLabel(page));
		TextViewSubPage.setText("-");
		hideAdvancedNav();
		loadUrl = "file:///android_asset/index_web_" + page + ".html";
		ProgBar.setVisibility(View.VISIBLE);

		loadWebPageThread();
	}

	public void loadWebPage(String page, String param) {
		timerHandler.removeMessages(0);
		ProgBarRefresh.setProgress(100);
		BtnMenu.setText(R.string.btnMenu_label);
		TextViewCurrent.setText(appContext.getTypeLabel(page));
		TextViewSubPage.setText("-");
		// The soccerstats page starts on "page=latest" for the league and gets the extra
		// navigation buttons. Other pages get "?page=" plus the parameter and no extra buttons.
		if (page == "soccerstats") {
			loadUrl = "file:///android_asset/index_web_" + page + ".html?page=latest&league=" + param;
			showAdvancedNav(page);
		} else {
			hideAdvancedNav();
			loadUrl = "file:///android_asset/index_web_" + page + ".html?page=" + param;
		}
		ProgBar.setVisibility(View.VISIBLE);
		loadWebPageThread();
	}

	public void loadActivePage() {
		// The first three characters of the active id select the image server and file naming. An
		// id too short or null for substring falls back to the default active id.
		String activeId = appContext.getLastActiveId();		
		String key = "";
		try {
			key = activeId.substring(0, 3);
		} catch (Exception e) {
			activeId = appContext.getDefaultActiveId();
			key = activeId.substring(0, 3);
		}
		hideAdvancedNav();
		TextViewSubPage.setText(""+ activeSubPage);
		// The header is HTML: the type label and the bold page number, plus "&gt;" for multi-page
		// mode.
		String tmp = appContext.getTypeLabel(activeId.substring(0, 3));
		tmp += " <b>" + appContext.getActivePage() + "</b>";
		if (appContext.getIsMultiActivePage())
			tmp += "&gt;";
		TextViewCurrent.setText(Html.fromHtml(tmp));

		WebViewTxt.setVisibility(View.INVISIBLE);
		ProgBar.setVisibility(View.VISIBLE);

		// A random number from 0 to 10,000,000, appended to the viewer URL on download success so
		// each load uses a different URL.
		rnd = (int) Math.round(Math.random() * (10000000));
		String pg = "";

		timerHandler.removeMessages(0);
		ProgBarRefresh.setProgress(100);
		// For htv the sub-page is padded to two digits: page 100 with sub-page 3 gives
		// "100-03.gif", and sub-page 12 gives "100-12.gif".
		if (key.equals("htv")) {
			if (activeSubPage < 10) {
				pg = appContext.getActivePage() + "-0" + activeSubPage + ".gif";
			} else {
				pg = appContext.getActivePage() + "-" + activeSubPage + ".gif";
			}
		} else if (key.equals("fbh") || key.equals("bht")) {
			if (activeSubPage < 10) {
				pg = appContext.getActivePage() + "_000" + activeSubPage + ".png";
			} else if (activeSubPage < 100) {
				pg = appContext.getActivePage() + "_00" + activeSubPage + ".png";
			} else if (activeSubPage < 1000) {
				pg = appContext.getActivePage() + "_0" + activeSubPage + ".png";
			} else {
				pg = appContext.getActivePage() + "_" + activeSubPage + ".png";
			}			
			
			// FILE FOLDER 
			int stotka = appContext.getActivePage()/100;
			stotka = (stotka * 100);
			pg =  stotka + "/" + pg;
			
		} else if (key.equals("ksc")) {
			// Pages 536 and 539 use fixed suffixes; other ksc pages use sub-page + 10, so page 530
			// with sub-page 2 gives "530_12.png".
			if (appContext.getActivePage() == 536) {
				pg = appContext.getActivePage() + "_0.png";
			} else if (appContext.getActivePage() == 539) {
				pg = appContext.getActivePage() + "_10.png";
			} else {
				pg = appContext.getActivePage() + "_" + (activeSubPage + 10)+ ".png";
			}

		} else if (key.equals("psk")) {
			// For psk the path is a query fragment, such as "712&subPage=1" for page 712 with
			// sub-page 1. Keys with no branch leave pg empty.
			pg = "" + appContext.getActivePage();
			if (activeSubPage > 0) {
				pg += "&subPage=" + activeSubPage;
			}
		}

		loadedPg = pg;
		loadedKey = key;

		// GET THREADED IMAGE TO SEE WHAT NEED TO BE LOADED
		// REMOVE CACHED IMAGES
		try {
			File file;
			file = new File (appContext.getCacheDir() + "/img-1.png");
			if (file != null && file.exists()) {
				imgLink = appContext.getCacheDir() + "/img-2.png";
				file.delete();
			}else {
				imgLink = appContext.getCacheDir() + "/img-1.png";
				file = new File (appContext.getCacheDir() + "/img-2.png");
				if (file != null && file.exists()) {
					file.delete();
				}
			}		
		} catch (Exception e) {
			// If the file checks fail, the target falls back to img-1.
			imgLink = appContext.getCacheDir() + "/img-1.png";
		}
				
		Map<String, String> threadData = new HashMap<String, String>();
		// The download URL is the key's base URL followed by the page path, and the destination is
		// the chosen cache file.
		threadData.put("url", appContext.getBasicUrl(loadedKey) + loadedPg);
		threadData.put("path", imgLink);
		if (threaderDld != null) threaderDld.interrupt();
		// The previous download is interrupted before replacement. The Threader reports back
		// through threaderMsgHandler, which continues or fails the load.
		threaderDld = new Threader("downloadImage", "downloadImage", threadData, threaderMsgHandler, Main.this);
		
		
	}

	// ERROR HADLER
	public void errorHandler(int errorCode) {
		// -1 opens the server-error dialog. Redirects and 404 on a later sub-page restart at
		// sub-page 1, which is how stepping past the last sub-page wraps around. On sub-page 1 a
		// toast shows the failing URL. Other codes toast if the network is up and otherwise show
		// the connection dialog.
		switch (errorCode) {
		case -1:
			alertMessage(2);
			break;
			
		case 301:
		case 302:
		case 404:
			if (activeSubPage != 1) {
				activeSubPage = 1;
				loadActivePage();
			} else {
				try {
					// With no base URL for the key, the toast shows the WebView's own URL.
					// Otherwise it shows the image URL that was built, and any exception falls
					// back to the plain message.
					if (appContext.getBasicUrl (loadedKey) == null) {
						appContext.toastItLong(Main.this,getString(R.string.toast_404) + "\n\n(" + WebViewTxt.getUrl() + ")" );
					} else {
						appContext.toastItLong(Main.this,getString(R.string.toast_404) + "\n\n(" + appContext.getBasicUrl (loadedKey) + loadedPg + ")" );
					}
				} catch (Exception e) {
					appContext.toastItLong(Main.this, getString(R.string.toast_404));
				}
				
			}

			break;
		default:
			if (appContext.isNetworkAvailable()) {
				appContext.toastItLong(Main.this,getString(R.string.toast_404));
			} else {
				alertMessage(1);
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		// appContext is set in init during onCreate, which runs before onStart.
		FlurryAgent.onStartSession(this, appContext.flurryKey);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	public void exitApp() {
		// Runs the onDestroy cleanup directly, finishes the activity, then ends the whole process.
		onDestroy();
		finish();
		System.exit(0);
	}

	private void setTimerHandler() {
		// Each message's arg1 is the elapsed milliseconds, and progress = round(arg1 / refresh
		// period * 100). With a period of 30000 and 1000 ms ticks, arg1 15000 gives 50, and at
		// 30000 the page reloads. Before 100, pending what-0 messages are removed and one next
		// tick is queued, so only one tick chain runs.
		timerHandler = new Handler() {
			public void handleMessage(Message msg) {
				int progress = Math.round((((float) msg.arg1 / (float) appContext.getRefreshTimer())) * 100);
				ProgBarRefresh.setProgress(progress);
				if (progress < 100) {
					progressMsg = new Message();
					progressMsg.arg1 = msg.arg1 + refreshInterval;
					removeMessages(0);
					sendMessageDelayed(progressMsg, refreshInterval);
				} else {
					// In multi-page mode the reload moves to the next page by rebuilding the
					// active id from the active key and AppClass's next page.
					if (appContext.getIsMultiActivePage())
						appContext.setLastActiveId(appContext.getActiveKey() + appContext.getNextPage());
					loadActivePage();

				}
			}
		};
	}

	public void setThreaderHandler() {
		// A successful download points loadUrl at the image viewer asset with "?rnd" followed by
		// the number, so loadWebPageThread passes "rnd1234"-style params to the bridge. Null and
		// other errors take the 404 path; an IO error without network shows the connection dialog
		// instead.
		threaderMsgHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case Threader.MSG_DOWNLOAD_IMAGE_SUCCESS:					
					loadUrl = "file:///android_asset/index_all.html?rnd" + rnd;
					loadWebPageThread();
					break;
				case Threader.MSG_DOWNLOAD_IMAGE_ERROR:
					errorHandler(404);
					break;				
				case Threader.MSG_DOWNLOAD_IMAGE_ERROR_NULL:
					errorHandler(404);
					break;
				case Threader.MSG_DOWNLOAD_IMAGE_ERROR_IO:
					if (appContext.isNetworkAvailable()) {
						errorHandler(404);
					} else {
						alertMessage(1);
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	private void hideSubNav() {
		// Uses INVISIBLE rather than GONE, so the header layout keeps its space.
		BtnNextSubPage.setVisibility(Button.INVISIBLE);
		BtnPrevSubPage.setVisibility(Button.INVISIBLE);
		TextViewSubPage.setVisibility(TextView.INVISIBLE);
	}

	private void showSubNav() {
		BtnNextSubPage.setVisibility(Button.VISIBLE);
		BtnPrevSubPage.setVisibility(Button.VISIBLE);
		TextViewSubPage.setVisibility(TextView.VISIBLE);
	}

	private void hideAdvancedNav() {
		// Removes every child of the advanced navigation bar, starting from the highest index.
		LinearLayout advNav = findViewById(R.id.advNav);
		int size = advNav.getChildCount();
		for (int i = size; i >= 0; i--) {
			advNav.removeView(advNav.getChildAt(i));
		}
	}

	/**
	 * Rebuilds the soccerstats button bar from two parallel string arrays: values and labels at
	 * the same index. The league is the active id after its 3-character prefix. Any other page
	 * name adds nothing.
	 */
	private void showAdvancedNav(String page) {
		String activeId = appContext.getLastActiveId();
		hideAdvancedNav();
		LinearLayout advNav = findViewById(R.id.advNav);
		String[] navData = null;
		String[] navDataLabels = null;

		if (page.equals("soccerstats")) {
			navData = getResources().getStringArray(R.array.soccerStatsComButtons_values);
			navDataLabels = getResources().getStringArray(R.array.soccerStatsComButtons);
			for (int i = 0; i < navData.length; i++) {
				// the last button only for full soccerstats leagues
				if (i == navData.length - 1 && !appContext.isFullSoccerstats(activeId.substring(3)))
					break;
				Button btn = new Button(Main.this);
				btn.setBackgroundColor(Color.LTGRAY);
				btn.setTextColor(Color.BLACK);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 1, 1, 1);
				// The button keeps the page, value and league in tags. A click builds
				// "...index_web_<page>.html?page=<value>&league=<league>" and loads it without
				// changing the active id.
				btn.setTag(R.string.universal_key_0, page);
				btn.setText(navDataLabels[i]);
				btn.setTag(R.string.universal_key_1, navData[i]);
				btn.setTag(R.string.universal_key_2, activeId.substring(3));
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadUrl = "file:///android_asset/index_web_"	+ v.getTag(R.string.universal_key_0).toString() + ".html?page="
								+ v.getTag(R.string.universal_key_1).toString() + "&league="+ v.getTag(R.string.universal_key_2).toString();
						ProgBar.setVisibility(View.VISIBLE);
						loadWebPageThread();
					}
				});
				advNav.addView(btn, layoutParams);
			}
		}

	}

	public void versionPopup() {
		// The flag is cleared before the package lookup, so a failed lookup still prevents further
		// attempts in this process.
		appContext.showVersionPopup = false;
		
		String strVersionName = "";
		try {
			PackageInfo packageInfo  = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // The label has a trailing space and is compared as-is with the stored "versionPopup"
		    // value.
		    strVersionName = "v" + packageInfo.versionName  + " ";
		} catch (PackageManager.NameNotFoundException e1) {
			
			return;
		}
		
		if (SPreferences == null) {
			SPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		}
		String pVer = SPreferences.getString("versionPopup", "");
		
		if (!pVer.equals(strVersionName)) {
			vName = strVersionName;
			String title = "";
			String dialogMsg = "";
			// An empty stored value means no version was ever stored: the first-install text and
			// the "what's new" heading are added to the message. A different stored version only
			// changes the title.
			if (pVer.equals("")) {
				dialogMsg += getResources().getString(R.string.app_first_install);
				dialogMsg += "\n\n";
				dialogMsg += getResources().getString(R.string.whats_new);
				dialogMsg += "\n\n";
				title = getResources().getString(R.string.app_name) + " " + strVersionName;
			} else {
				title = getResources().getString(R.string.app_name) + " " + strVersionName + " - " + getResources().getString(R.string.whats_new);
			}
			
			dialogMsg += getResources().getString(R.string.app_whats_new);
					
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(dialogMsg);
			// "Hide" stores nothing, so the popup returns in the next process. "Always hide"
			// stores this version, so it stays hidden until the version label changes.
			alertDialog.setButton(getResources().getString(R.string.hide), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
				}
			});
			alertDialog.setButton2(getResources().getString(R.string.always_hide), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = SPreferences.edit();
					editor.putString("versionPopup", vName);
					editor.commit();
				}
			});
			
			
			alertDialog.setIcon(android.R.drawable.ic_menu_info_details);
			// Showing can fail if the activity window is gone; the error is only printed.
			try {
				alertDialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
	}

	public void alertMessage(int action) {
		// Action codes are 0 disclaimer, 1 no connection, 2 server error, 3 exit confirmation, 4
		// survey invitation and 5 survey status. Action 4 is skipped only when the survey is done
		// and showSurvey is still set. Any open dialog is dismissed first, so one dialog is held
		// at a time.
		if (action != 4 || (appContext.isSurveyDone(sc.getSurveyLink() ) == false || !appContext.showSurvey ) ) {
			
			if (alertDialog != null &&  alertDialog.isShowing()) alertDialog.dismiss();
			
			alertDialog = new AlertDialog.Builder(this).create();
		
			switch (action) {
			case 0:
				alertDialog.setTitle(getString(R.string.alertDialog_disclamer_title));
				alertDialog.setMessage(getString(R.string.alertDialog_disclamer));
				// Accepting stores the disclaimer flag, marks AppClass and loads the page.
				// Declining or cancelling the dialog exits the app.
				alertDialog.setButton(getString(R.string.alertDialog_disclamer_OK_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							SharedPreferences.Editor editor = SPreferences.edit();
							editor.putBoolean("disclamer", true);
							editor.commit();
							appContext.setDisclamed(true);
							loadActivePage();
						} catch (Exception e) {
						}
					}
				});
				alertDialog.setButton2(getString(R.string.alertDialog_disclamer_NOK_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						exitApp();
					}
				});
				break;
				
			case 1:	
				alertDialog.setTitle(getString(R.string.alertDialog_con_title));
				alertDialog.setMessage(getString(R.string.alertDialog_con_fail));
				alertDialog.setButton(getString(R.string.alertDialog_con_btn),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loadActivePage();
					}
				});
				alertDialog.setButton2(getString(R.string.mm_option_exit),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				});
				break;
				
			case 2:	
				String tMsg;
				// The server placeholder is replaced by the upper-cased key, for example "htv"
				// becomes "HTV". A null key throws and leaves the placeholder empty.
				try {
					tMsg = getString(R.string.alertDialog_con).replace("{SERVER_NAME}", loadedKey.toUpperCase());	
				} catch (Exception e) {
					tMsg = getString(R.string.alertDialog_con).replace("{SERVER_NAME}", "");
				}
				
				alertDialog.setTitle(getString(R.string.alertDialog_con_title));
				alertDialog.setMessage(tMsg);
				alertDialog.setButton(getString(R.string.alertDialog_con_btn),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						loadActivePage();
					}
				});
				alertDialog.setButton2(getString(R.string.alertDialog_con_menu_btn),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The menu button triggers onClick, which opens the page context menu.
						BtnMenu.performClick();
					}
				});
				alertDialog.setButton3(getString(R.string.mm_option_exit),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				});
				break;
				
			case 3:
				alertDialog.setTitle(getString(R.string.alertDialog_exit_title));
				alertDialog.setMessage(getString(R.string.alertDialog_exit));
				alertDialog.setButton(getString(R.string.alertDialog_exit_b1),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitApp();
					}
				});
				alertDialog.setButton2(getString(R.string.alertDialog_exit_b2),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				break;
			case 4:
				// The invitation clears showSurvey so it is not offered again through action 4.
				appContext.showSurvey = false;
				alertDialog.setTitle(sc.getSurveytitleText());
				alertDialog.setMessage( sc.getSurveyInfoText() );
				alertDialog.setButton(sc.getSurveyBtnYesLabel(),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (sc != null ) openSurveyLink(sc.getSurveyLink(),"survey");
					}
				});
				
				
				alertDialog.setButton2(sc.getSurveyBtnNoLabel(),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						// "repeat" only marks the survey unavailable. "abandon" stores the survey
						// as finished, like a completed one. Any other value does nothing.
						if(sc.getSurveyOnNoAction().equals("repeat")) {
							sc.setAvailable(false);
						} else if (sc.getSurveyOnNoAction().equals("abandon")){
							appContext.setSurveyFinishedData(sc.getSurveyLink(),sc.getSurveyDoneLink(),sc.getSurveyResultLink());
						}
					}
				 });
				
				break;
				
			case 5:
				// The availability state picks the buttons: 0 no survey, 1 open or view results, 2
				// results only.
				int state = appContext.isSurveyAvailable(sc);
				switch (state) {
				case 0:
					alertDialog.setTitle(getString(R.string.alertDialog_survey_title));
					alertDialog.setMessage(getString(R.string.alertDialog_survey_empty));
					alertDialog.setButton(getString(R.string.alertDialog_survey_b_close),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					break;
				case 1:
					alertDialog.setTitle(getString(R.string.alertDialog_survey_title));
					alertDialog.setMessage(getString(R.string.alertDialog_survey_available));
					alertDialog.setButton(getString(R.string.alertDialog_survey_b_open),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openSurveyLink(sc.getSurveyLink(),"survey");
						}
					});
					alertDialog.setButton2(getString(R.string.alertDialog_survey_b_result),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openSurveyLink(sc.getSurveyResultLink(),"survey-result");
						}
					});
					alertDialog.setButton3(getString(R.string.alertDialog_survey_b_close),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					break;
				case 2:
					alertDialog.setTitle(getString(R.string.alertDialog_survey_title));
					alertDialog.setMessage(getString(R.string.alertDialog_survey_navailable));
					alertDialog.setButton(getString(R.string.alertDialog_survey_b_result),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							openSurveyLink(sc.getSurveyResultLink(),"survey-result");
						}
					});
					alertDialog.setButton2(getString(R.string.alertDialog_survey_b_close),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					break;

				}
				break;
			}
			
			// Survey dialogs use the info icon and all others the alert icon.
			if (action == 4 || action == 5 ) {
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			} else {
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			}
			try {
				alertDialog.show();				
				// The dialog is logged only after show succeeds, with the action code as a
				// parameter.
				FlurryAgent.onPageView();
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("action", ""+action);
				FlurryAgent.logEvent("alert dialog show",parameters);				
				
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * Enters survey mode through sc, stops the countdown and any image download, removes the
	 * bridge, and loads the link directly. This skips loadWebPageThread's network check and bridge
	 * setup. onPageFinished then watches the title to detect completion.
	 */
	public void openSurveyLink(String link, String action) {
		sc.startSurvey(action);
		timerHandler.removeMessages(0);
		ProgBarRefresh.setProgress(100);
		if (threaderDld != null) threaderDld.interrupt();
		threaderMsgHandler.removeMessages(0);
		ProgBar.setVisibility(View.VISIBLE);
		WebViewTxt.removeJavascriptInterface("aInterfaceJS");
		WebViewTxt.loadUrl(link);
	}

	/**
	 * Set by loadActivePage and read when the download succeeds. alertDialog is the single dialog
	 * reused by alertMessage, and imgLink is the cache file chosen for the current download.
	 */
	private int rnd;
	AlertDialog alertDialog;
	private String imgLink;


}
