/*
 * Walks every launcher activity of the package through Screens. It prints each screen's title,
 * rows and now-playing text, then taps its first track and prints the now-playing text again.
 * Screens.app is set before any Screens call, and each activity is paused, stopped and destroyed
 * before the next one starts.
 */
package com.privibex.khumam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): starts each screen of the launcher from its launcher
 * intent, prints what it shows, then taps its first track and prints the now-playing line.
 * Not matched by the test name patterns, so it runs only with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Screens.app = org.robolectric.RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Screens.app.getPackageName());
		for (ResolveInfo info : Screens.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The class name comes from the package manager, so this cast is not checked at run
			// time, hence the SuppressWarnings.
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			org.robolectric.android.controller.ActivityController<? extends Activity> controller = Screens.start(screen);
			Activity activity = controller.get();
			System.out.println("== " + activity.getTitle());
			for (String row : Screens.rows(activity)) {
				System.out.println("   " + row);
			}
			System.out.println("   now playing: " + Screens.nowPlaying(activity));
			RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
			// This is null when no holder is laid out at position 0, as with an empty list, and
			// the tap is then skipped.
			RecyclerView.ViewHolder first = recycler.findViewHolderForAdapterPosition(0);
			if (first != null) {
				first.itemView.performClick();
				// Called between the click and the second now-playing read.
				Screens.handOn();
				System.out.println("   tapped the first track; now playing: " + Screens.nowPlaying(activity));
			}
			// The screen is left, as a user leaves it, before the next one starts.
			controller.pause().stop().destroy();
		}
	}
}
