package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK: starting the kits does nothing, so the app runs without crash reporting.
 */
public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
