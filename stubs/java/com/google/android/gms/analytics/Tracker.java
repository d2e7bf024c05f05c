/*
 * Stand-in for Google Analytics' tracker: the analytics server is not here, so send() writes the hit,
 * with the tracker's id and every field, to the log (tag "GoogleAnalytics") in place of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
	private final String mTrackingId;
	private boolean mAdvertisingIdCollection;

	Tracker(String trackingId)
	{
		mTrackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		// Only stored for the log line; the real tracker then collects the advertising id fields
		// in its hits.
		mAdvertisingIdCollection = enabled;
	}

	public void send(Map<String, String> params)
	{
		Log.i("GoogleAnalytics", "hit " + mTrackingId + " advertisingId=" + mAdvertisingIdCollection + " "
			+ new TreeMap<String, String>(params));
	}
}
