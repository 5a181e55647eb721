package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which cannot be had here. It sends nothing anywhere:
 * each call the app makes is written to the log under the tag "FlurryAgent".
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	/**
	 * apiKey is ignored; Flurry reports sessions under it.
	 */
	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onEvent(String event)
	{
		Log.i(TAG, "event: " + event);
	}

	public static void onEvent(String event, Map<String, String> parameters)
	{
		Log.i(TAG, "event: " + event + " " + parameters);
	}
}
