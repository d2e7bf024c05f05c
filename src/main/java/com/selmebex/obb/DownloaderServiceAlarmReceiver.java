/*
 * On any broadcast, builds a pending intent that opens ExpansionDownloaderActivity and asks
 * DownloaderClientMarshaller to start ExpansionDownloaderService if the expansion download is
 * still required.
 */
package com.selmebex.obb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Starts the download service again, when the download is still required.
 */
public class DownloaderServiceAlarmReceiver
	extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// FLAG_UPDATE_CURRENT keeps an existing pending intent for request code 0 and replaces
			// its extras, so repeated alarms reuse one intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, ExpansionDownloaderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent,
				ExpansionDownloaderService.class);
		}
		catch(NameNotFoundException e)
		{
			// The failure is only printed, and the broadcast then ends without starting anything.
			e.printStackTrace();
		}
	}
}
