/*
 * Stand-in for Google Play's APK expansion downloader library: the download service as its clients see it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	/**
	 * The real interface also has pause, continue and abort requests.
	 */
	void onClientUpdated(Messenger clientMessenger);
}
