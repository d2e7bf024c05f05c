/*
 * Stand-in for Google Play's APK expansion downloader library, which no registry here serves:
 * what an activity that follows a download implements.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	/**
	 * Values differ from the real library's, where STATE_COMPLETED is 5.
	 */
	int STATE_COMPLETED = 1;
	int STATE_FAILED_UNLICENSED = 2;
	int STATE_FAILED = 3;
	int STATE_FAILED_FETCHING_URL = 4;
	int STATE_FAILED_SDCARD_FULL = 5;
	int STATE_FAILED_CANCELED = 6;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
