/*
 * Stand-in for Google Play's APK expansion downloader library: a client's proxy of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				// The client's messenger goes in replyTo; the real proxy puts it in the message's
				// Bundle.
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				}
				catch(RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
