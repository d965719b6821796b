/*
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here. It sends nothing and only logs
 * the start and the end of each session under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(LOG_TAG, "session started: " + context.getClass().getName());
	}

	public static void onEndSession(Context context) {
		Log.i(LOG_TAG, "session ended: " + context.getClass().getName());
	}
}
