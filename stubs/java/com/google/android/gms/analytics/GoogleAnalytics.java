package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: hands out trackers that keep the hits they are sent, on this device only.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** trackerResId: the tracker's settings, R.xml.app_tracker */
	public Tracker newTracker(int trackerResId) {
		return new Tracker();
	}
}
