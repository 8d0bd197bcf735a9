package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: each hit is kept in {@link #hits} with the screen name and app version set
 * when it was sent, instead of going to a server.
 */
public class Tracker {

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> campos = new HashMap<String, String>();

	public void setAppVersion(String version) {
		campos.put("&av", version);
	}

	public void setScreenName(String name) {
		campos.put("&cd", name);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(campos);
		hit.putAll(params);
		hits.add(hit);
	}
}
