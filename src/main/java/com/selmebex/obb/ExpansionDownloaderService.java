/*
 * Configures the downloader library's service with its licensing public key, salt and the class
 * name of its alarm receiver, leaving all download work to DownloaderService.
 */
package com.selmebex.obb;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionDownloaderService
	extends DownloaderService
{
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return DownloaderServiceAlarmReceiver.class.getName();
	}
	
	
}
