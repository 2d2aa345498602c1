/*
 * Opens the preference screen from Main's options menu and checks that the last visible source
 * cannot be turned off.
 */
package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends AppTestBase {

	@Test
	public void preferencesOpenFromTheOptionsMenuAndRefuseToHideTheLastSource() {
		disclaimed();
		launch();
		shadowOf(main).clickMenuItem(R.id.menuOptionPrefs);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		// setup() runs the activity through create, start and resume, so its preferences exist
		// before they are changed.
		Preferences prefs = Robolectric.buildActivity(Preferences.class, intent).setup().get();

		uncheck(prefs, "showHR");
		uncheck(prefs, "showBiH");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertFalse(settings.getBoolean("showBiH", true));
		// With HR and BiH already off, unchecking WEB is refused: the stored value stays true and
		// a toast explains why.
		uncheck(prefs, "showWEB");
		assertTrue(settings.getBoolean("showWEB", false));
		assertEquals(main.getString(R.string.pref_show_invalid_message), ShadowToast.getTextOfLatestToast());
	}

	private static void uncheck(Preferences prefs, String key) {
		((CheckBoxPreference) prefs.findPreference(key)).setChecked(false);
		// idle() runs what the preference change posts to the main thread before the stored values
		// are read.
		idle();
	}
}
