/*
 * Runs when the downloader library's alarm fires. It hands the intent back to the library, which
 * restarts PlayStoreDownloadService only when a download is still needed. A NameNotFoundException
 * is rethrown unchecked.
 */
package com.gartavio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class PlayStoreAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the download service if it is required
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, PlayStoreDownloadService.class);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
