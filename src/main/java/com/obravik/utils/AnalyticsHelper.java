package com.obravik.utils;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs each page view.
 */
public class AnalyticsHelper {

	public static void trackPageView(String page, Context context) {
		Log.i("AnalyticsHelper", "Page view: " + page);
	}

	public static void stopTracker() {
		Log.i("AnalyticsHelper", "Tracker stopped");
	}
}
