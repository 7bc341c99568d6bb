// Stand-in for the Google Analytics v2 SDK, which no registry serves: only the members the app
// calls. Analytics is an outside service that is not rebuilt here: it tracks and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	/**
	 * Empty here, where the SDK's call begins tracking the activity.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
