package com.gartavio.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies the downloader library with the license public key from the application subclass and a
 * salt for its license check. It also names PlayStoreAlarmReceiver as the class the library
 * schedules alarms for.
 */
public class PlayStoreDownloadService extends DownloaderService {
	/** Salt used by the downloader's license check. */
	private static final byte[] SALT = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	@Override
	public String getPublicKey() {
		return GartavioApplication.get(this).getPublicKey();
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The library uses this name to set an alarm that later wakes PlayStoreAlarmReceiver.
		return PlayStoreAlarmReceiver.class.getName();
	}
}
