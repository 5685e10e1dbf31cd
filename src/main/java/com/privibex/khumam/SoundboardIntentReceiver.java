package com.privibex.khumam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <b>BroadcastReceiver</b> for soundboard intents; it currently ignores them.
 * 
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {

    /**
     * Returns at once for every intent, whatever its action or extras.
     */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
    }
}
