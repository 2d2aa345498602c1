package com.velnelio.LiveMatches;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen of R.xml.prefs. Main listens for the changes it writes.
 */
public class Preferences extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
