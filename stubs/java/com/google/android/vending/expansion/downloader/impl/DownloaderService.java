/*
 * Stand-in for Google Play's APK expansion downloader service. What to download is learnt only through
 * Google Play's licence check, and the licence server is not here: this check always refuses, so every
 * client that connects is told STATE_FAILED_UNLICENSED and nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService
	extends Service
{
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Every other message, such as the real service's pause or abort requests, is dropped
			// without reply.
			if(msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null)
			{
				// the licence check refuses: there is nothing that this app may download
				try
				{
					msg.replyTo.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
						IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// the licence check refuses: nothing to download
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}
}
