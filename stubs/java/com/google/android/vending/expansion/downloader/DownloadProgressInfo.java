/*
 * Stand-in for Google Play's APK expansion downloader library: how far a download has come, in bytes.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Lacks the real class's time-remaining and speed fields.
 */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
}
