/*
 * Stand-in for Google Analytics v3's EasyTracker, which cannot be had here. It sends nothing
 * anywhere: it only keeps, in order, every hit the app sends, for a test to read.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	/** Records a copy of the hit. */
	public void send(Map<String, String> params) {
		hits.add(new HashMap<String, String>(params));
	}

	/** The hits sent so far, oldest first. */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
