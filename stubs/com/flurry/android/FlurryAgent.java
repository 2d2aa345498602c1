// Stand-in for Flurry analytics: nothing is sent; what the app reports is written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static FlurryAgentListener listener;
	private static boolean logEnabled;

	public static class Builder {
		private boolean logEnabled;
		private FlurryAgentListener listener;

		public Builder withLogEnabled(boolean enabled) {
			logEnabled = enabled;
			return this;
		}

		public Builder withListener(FlurryAgentListener agentListener) {
			listener = agentListener;
			return this;
		}

		public void build(Context context, String apiKey) {
			FlurryAgent.logEnabled = logEnabled;
			FlurryAgent.listener = listener;
			log("init " + apiKey);
		}
	}

	public static void onStartSession(Context context, String apiKey) {
		log("session start " + apiKey);
		if (listener != null) listener.onSessionStarted();
	}

	public static void onEndSession(Context context) {
		log("session end");
	}

	public static void onPageView() {
		log("page view");
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		log("event " + event + " " + parameters);
	}

	private static void log(String message) {
		// Output appears only after build was called with logging on. Here that flag gates the
		// only record of each call, whereas the real agent's flag governs just its own debug
		// output.
		if (logEnabled) Log.d(TAG, message);
	}
}
