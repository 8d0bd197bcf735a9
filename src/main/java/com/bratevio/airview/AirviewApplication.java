package com.bratevio.airview;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Each TrackerName gets its own Tracker, but all are built from the same R.xml.app_tracker
 * configuration.
 */
public class AirviewApplication extends Application {

	/**
	 * Google analytics property ID
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Tag name for application
	 * 
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Trackers by name, created from resource /xml/app_tracker
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Returns the google analytics tracker from resources.
	 * 
	 * @param trackerId
	 *            Tracker name
	 * @return Tracker google analytics
	 * 
	 */
	private synchronized Tracker getTracker(TrackerName trackerId) {
		// Trackers are created lazily, once per name, and cached. The synchronized method stops
		// two threads from each creating one for the same name.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(R.xml.app_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Set the name for the current screen send hit to google analytics
	 * 
	 * @param name
	 *            Screen name
	 * 
	 */
	public void gaScreen(String name) {

		// Any failure, such as the package lookup, is swallowed so analytics never disturbs the
		// calling screen.
		try {
			Log.d("Airview", "Google Analytics gaScreen " + name);

			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// App version
			String versionName = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			t.setAppVersion(versionName);
			// Screen name
			t.setScreenName(name);
			// Send hit
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal screen name
	 * 
	 * @param tag
	 *            Screen name
	 * 
	 */
	public void gaScreenbytag(String tag) {

		gaScreen(tag);
	}

	/**
	 * Set the name for the current screen and the label for an event to send
	 * hit to google analytics
	 * 
	 * @param screenname
	 *            Screen name
	 * @param label
	 *            Label for event button
	 * 
	 */
	public void gaEvent(String screenname, String label) {

		try {
			Log.d("Airview", "Google Analytics gaEvent " + screenname + "  " + label);
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			// The screen name stays set on the shared tracker and is also attached to later hits.
			t.setScreenName(screenname);
			t.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(label)
					.build());
		} catch (Exception e) {
		}
	}

	/**
	 * Internal screen name and label event
	 * 
	 * @param tag
	 *            Screen name
	 * @param label
	 *            Label for event button
	 * 
	 */
	public void gaEventbytag(String tag, String label) {

		Log.d("Recicla", "Google Analytics gaEventbytag " + tag);
		gaEvent(tag, label);
	}

}
