/*
 * Keeps a launch counter in the "apprater" preferences file and shows a rate dialog whose buttons
 * write back through the same editor. app_launched must run once per start. The dialog's choice is
 * stored in the keys launch_count and dontshowagain, which the next app_launched reads.
 */
package com.velnelio.LiveMatches;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, after LAUNCHES_UNTIL_PROMPT of them, asks to rate the app in the store.
 * "Later" starts the count again; rating or "No, thanks" ends the asking for good.
 */
public class AppRater 
{
	private final static int LAUNCHES_UNTIL_PROMPT = 5;
	
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		// Once this flag is set, the counter stops advancing and nothing more is written.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		editor.commit();
		// The check is >= rather than ==, so a dialog dismissed with the back key runs no listener
		// and leaves the count at 5. Launch 6 then prompts again.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(mContext, editor);
		}
	}
	
	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Ocijenite aplikaciju");
		builder.setMessage("Ako vam se aplikacija sviđa, ocijenite je u trgovini. Hvala na podršci!");
		final DialogInterface.OnClickListener dontShowAgain = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("dontshowagain", true);
				editor.commit();
			}
		};
		builder.setPositiveButton("Ocijeni", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before the store is opened, so asking ends even if the
				// store activity never starts.
				dontShowAgain.onClick(dialog, which);
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
			}
		});
		builder.setNeutralButton("Kasnije", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Resetting to 0 means five more launches are needed before the next prompt.
				editor.putLong("launch_count", 0);
				editor.commit();
			}
		});
		builder.setNegativeButton("Ne, hvala", dontShowAgain);
		builder.create().show();
	}
}
