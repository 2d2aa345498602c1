/*
 * Checks, through Robolectric's record of shown dialogs, that the rate prompt first appears at the
 * fifth launch and never after No, thanks.
 */
package com.velnelio.LiveMatches;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class AppRaterTest extends AppTestBase {

	@Test
	public void theRatePromptComesOnlyAfterEnoughLaunchesAndNeverAfterNoThanks() {
		for (int i = 1; i < 5; i++) {
			launch();
			assertEquals(0, ratePrompts().size());
		}
		launch();
		assertEquals(1, ratePrompts().size());
		ratePrompts().get(0).getButton(NO).performClick();
		idle();
		launch();
		// getShownDialogs keeps every dialog shown so far, so a count still at 1 means the sixth
		// launch showed none.
		assertEquals(1, ratePrompts().size());
	}

	private static List<AlertDialog> ratePrompts() {
		List<AlertDialog> prompts = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && "Ocijenite aplikaciju".equals(shadowOf((AlertDialog) d).getTitle())) prompts.add((AlertDialog) d);
		}
		return prompts;
	}
}
