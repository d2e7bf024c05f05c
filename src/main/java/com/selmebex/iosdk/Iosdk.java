/*
 * Keeps one process-wide activity reference: setRunningActivity replaces it, and
 * getRunningActivity returns the last one set, or null before any call.
 */
package com.selmebex.iosdk;

import android.app.Activity;

/**
 * Holds the activity on screen, which ads and analytics work on.
 */
public class Iosdk
{
	private static Activity mRunningActivity;

	public static void setRunningActivity(Activity activity)
	{
		mRunningActivity = activity;
	}

	public static Activity getRunningActivity()
	{
		return mRunningActivity;
	}
}
