/*
 * Checks that SoundboardIntentReceiver is declared in the manifest and that handling its PLAY
 * action starts neither a service nor an activity.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardIntentReceiverTest {
	@Test
	public void isRegisteredAndIgnoresItsIntents() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getReceiverInfo throws NameNotFoundException for an undeclared receiver, so this call
		// alone is the registration check.
		app.getPackageManager().getReceiverInfo(new ComponentName(app, SoundboardIntentReceiver.class), 0);
		new SoundboardIntentReceiver().onReceive(app, new Intent("com.privibex.khumam.soundboard.action.PLAY"));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
