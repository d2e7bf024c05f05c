/*
 * Stand-in for Google Play's APK expansion downloader library: names of states and of expansion files.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		switch(state)
		{
			case IDownloaderClient.STATE_COMPLETED:
				return R.string.state_completed;
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				return R.string.state_failed_unlicensed;
			case IDownloaderClient.STATE_FAILED:
				return R.string.state_failed;
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return R.string.state_failed_fetching_url;
			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				return R.string.state_failed_sdcard_full;
			case IDownloaderClient.STATE_FAILED_CANCELED:
				return R.string.state_failed_canceled;
			// Every state but these six falls here, where the real library gives most of them
			// their own string.
			default:
				return R.string.state_unknown;
		}
	}

	/** The device's expansion file of kind "main" or "patch": <external storage>/Android/obb/<package>/<kind>.<version>.<package>.obb */
	public static File getExpansionFile(Context c, String kind, int version)
	{
		String pkg = c.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
		return new File(obbDir, kind + "." + version + "." + pkg + ".obb");
	}
}
