/*
 * Wraps a Google Analytics tracker with one shared static event builder. Custom dimensions and
 * metrics set beforehand collect on that builder. The next TrackEvent adds category, action and an
 * optional label and value, sends the event and discards the builder. Init must run before any
 * TrackEvent, since mTracker starts null.
 */
package com.selmebex.iosdk;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Analytics implementation for Android
 *
 */

public class Analytics
{
	private static Tracker                   mTracker      = null;
	private static HitBuilders.EventBuilder  mEventBuilder = null;

	public static void Init( String trackerId )
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(Iosdk.getRunningActivity().getApplicationContext());
		Log.d( "ga", "init: " + trackerId );
		mTracker = analytics.newTracker( trackerId );
		// Every tracker created here has advertising-id collection switched on.
		mTracker.enableAdvertisingIdCollection(true);
	}

	/**
	 * Example: SetCustomDimension(1, "hard") then TrackEvent("game", "start") sends one event
	 * carrying dimension 1; the following event starts without it.
	 */
	public static void SetCustomDimension( int idx, String value )
	{
		if( mEventBuilder == null )
		{
			mEventBuilder = new HitBuilders.EventBuilder();
		}
		Log.d( "ga", "custom dimension: " + idx + ": " + value );
		mEventBuilder.setCustomDimension( idx, value );
	}

	public static void SetCustomMetricsInt( int idx, int val )
	{
		if( mEventBuilder == null )
		{
			mEventBuilder = new HitBuilders.EventBuilder();
		}
		Log.d( "ga", "custom metrics: " + idx + ": " + val );
		mEventBuilder.setCustomMetric( idx, val );
	}

	public static void TrackEvent( String category, String action, String label, int val )
	{
		if( mEventBuilder == null )
		{
			mEventBuilder = new HitBuilders.EventBuilder();
		}
		Log.d( "ga", "track event: " + action );
		mEventBuilder.setCategory( category ).setAction( action ).setLabel(label).setValue(val);
		mTracker.send( mEventBuilder.build() );
		// Clearing the builder makes the next setter or event start a fresh one, so earlier
		// settings never carry into a later hit.
		mEventBuilder = null;
	}

	public static void TrackEvent( String category, String action, String label )
	{
		if( mEventBuilder == null )
		{
			mEventBuilder = new HitBuilders.EventBuilder();
		}
		Log.d( "ga", "track event: " + action );
		mEventBuilder.setCategory( category ).setAction( action ).setLabel( label );
		mTracker.send( mEventBuilder.build() );
		mEventBuilder = null;
	}

	public static void TrackEvent( String category, String action )
	{
		if( mEventBuilder == null )
		{
			mEventBuilder = new HitBuilders.EventBuilder();
		}
		Log.d( "ga", "track event: " + action );
		mEventBuilder.setCategory( category ).setAction( action );
		mTracker.send( mEventBuilder.build() );
		mEventBuilder = null;
	}

}
