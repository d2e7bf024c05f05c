/*
 * Stand-in for Google Play's APK expansion downloader library: starts the download service when the
 * expansion file is missing, and carries the service's messages to its client.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	/**
	 * Here 1, while the real library uses 1 for LVL_CHECK_REQUIRED and 2 for DOWNLOAD_REQUIRED.
	 */
	public static final int DOWNLOAD_REQUIRED = 1;

	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
		Class<?> serviceClass) throws NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		// Only the main file for the installed version code is looked at; the real method consults
		// the downloader's stored state and licence check first.
		if(Helpers.getExpansionFile(context, "main", versionCode).exists())
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra("pendingIntent", notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean mBound;

			private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// State arrives in arg1 and progress as obj here; the real library packs both
					// into the message's Bundle.
					if(msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					{
						client.onDownloadStateChanged(msg.arg1);
					}
					else if(msg.what == MSG_ONDOWNLOADPROGRESS)
					{
						client.onDownloadProgress((DownloadProgressInfo)msg.obj);
					}
				}
			});

			private final ServiceConnection mConnection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			public Messenger getMessenger()
			{
				return mMessenger;
			}

			public void connect(Context c)
			{
				if(!mBound)
				{
					mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
				}
			}

			public void disconnect(Context c)
			{
				if(mBound)
				{
					c.unbindService(mConnection);
					mBound = false;
				}
			}
		};
	}
}
