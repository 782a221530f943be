/*
 * Exercises the expansion download screen, its alarm receiver and its download service under
 * Robolectric, with the screen bound to the real service's binder. Tests open the screen and push
 * downloader states or progress into it. They then read the logo, progress bar, label and two
 * buttons it lays out, and check which settings screens, service controls and activity starts each
 * button leads to. Whether the service was started is read from the shadow application's started
 * services, which the helper clears after each read.
 */
package com.gartavio.common;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreDownloadTest {
    private Application app;
    private PlayStoreDownloadService service;
    private PlayStoreDownloadActivity screen;
    private ImageView logo;
    private ProgressBar progress;
    private TextView label;
    private Button button1, button2;

    /** Hands the real download service's binder to bindService, as Android does. */
    @Before
    public void bindService() throws Exception {
        // The downloader keeps its database in a static field, which outlives each test's files.
        Field db = DownloadsDB.class.getDeclaredField("mDownloadsDB");
        db.setAccessible(true);
        // Nulling the field makes the next getDB call build a fresh database over this test's
        // files.
        db.set(null, null);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlayStoreDownloadService.class).create().get();
        ComponentName name = new ComponentName(app, PlayStoreDownloadService.class);
        // Binding to this component now yields the created service's own binder, so button clicks
        // reach its control state.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(PlayStoreDownloadActivity.class).setup().get();
        idle();
        // The screen's root layout is expected as logo, progress bar, label and a row holding the
        // two buttons, in that child order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        logo = (ImageView) layout.getChildAt(0);
        progress = (ProgressBar) layout.getChildAt(1);
        label = (TextView) layout.getChildAt(2);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(3);
        button1 = (Button) buttons.getChildAt(0);
        button2 = (Button) buttons.getChildAt(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Bound services count as started too; only startService passes the pending intent. */
    private boolean downloadServiceStarted() {
        boolean started = false;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Both conditions are needed, because a bound service also shows up here but without
            // the pending intent extra.
            started |= i.hasExtra(DownloaderService.EXTRA_PENDING_INTENT)
                    && i.getComponent().getClassName().equals(PlayStoreDownloadService.class.getName());
        }
        // Clearing the list makes the next call see only starts made after this one.
        shadowOf(app).clearStartedServices();
        return started;
    }

    private static String shown(View v) {
        // Invisible and gone both read as not shown.
        return v.getVisibility() == View.VISIBLE ? ((Button) v).getText().toString() : null;
    }

    // ------------------------------------------------------------------------
    // The download screen
    // ------------------------------------------------------------------------

    @Test
    public void screenStartsServiceAndShowsNothingYet() {
        openScreen();
        assertEquals(128, logo.getDrawable().getIntrinsicWidth());
        assertEquals(3, label.getMaxLines());
        // Before any state arrives, the progress bar and the first button are invisible but keep
        // their space, while the second button is gone.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, button1.getVisibility());
        assertEquals(View.GONE, button2.getVisibility());
        assertTrue(downloadServiceStarted());
    }

    @Test
    public void noDownloadRequiredShowsCompleted() {
        // With this metadata stored before the screen opens, no download is required. The screen
        // shows completion at 100 and starts no service.
        DownloadsDB.getDB(app).updateMetadata(1, 0);
        openScreen();
        assertEquals("Download complete!\n", label.getText().toString());
        assertEquals("Let's go!", shown(button1));
        assertEquals(100, progress.getProgress());
        assertFalse(downloadServiceStarted());
    }

    @Test
    public void statesSetLabelProgressAndButtons() {
        openScreen();
        String downloading = "Downloading game data from the Play Store.\nThis will only need to be done once.";
        // state, first label line or the whole label, progress ("bar", "spin" or "none"), button1, button2
        Object[][] table = {
            { STATE_IDLE, downloading, "spin", "Pause", null },
            { STATE_FETCHING_URL, downloading, "spin", "Pause", null },
            { STATE_CONNECTING, downloading, "spin", "Pause", null },
            { STATE_DOWNLOADING, downloading, "bar", "Pause", null },
            { STATE_PAUSED_NETWORK_UNAVAILABLE, downloading, "bar", "Pause", null },
            { STATE_PAUSED_ROAMING, downloading, "bar", "Pause", null },
            { STATE_COMPLETED, "Download complete!\n", "bar", "Let's go!", null },
            { STATE_PAUSED_BY_REQUEST, "Download paused.\n", "bar", "Resume", null },
            { STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION, null, "bar", "Use mobile data", "Wi-Fi settings" },
            { STATE_PAUSED_NEED_CELLULAR_PERMISSION, null, "bar", "Use mobile data", null },
            { STATE_PAUSED_WIFI_DISABLED, null, "bar", "Wi-Fi settings", null },
            { STATE_PAUSED_NEED_WIFI, null, "bar", "Wi-Fi settings", null },
            { STATE_PAUSED_SDCARD_UNAVAILABLE, null, "bar", "Storage settings", null },
            { STATE_FAILED_SDCARD_FULL, null, "bar", "Storage settings", null },
            { STATE_FAILED_UNLICENSED, null, "none", null, null },
            { STATE_FAILED_CANCELED, null, "none", null, null },
            { STATE_FAILED_FETCHING_URL, "Sorry, the Google Play Store is not responding.\n", "none", "Retry", null },
            { STATE_FAILED, "Sorry, an unknown problem occurred!\n", "none", "Retry", null },
            { STATE_PAUSED_NETWORK_SETUP_FAILURE, "Download paused. Test a website in browser.\n", "spin", null, null },
        };
        // Rows run in order against one screen, so each state must set every checked view itself;
        // a null label cell skips the label check.
        for (Object[] row : table) {
            screen.onDownloadStateChanged((Integer) row[0]);
            String state = "state " + row[0];
            if (row[1] != null) assertEquals(state, row[1], label.getText().toString());
            // A hidden bar reads as none, an indeterminate one as spin and a determinate one as
            // bar.
            String bar = progress.getVisibility() != View.VISIBLE ? "none" : progress.isIndeterminate() ? "spin" : "bar";
            assertEquals(state, row[2], bar);
            assertEquals(state, row[3], shown(button1));
            assertEquals(state, row[4], shown(button2));
            // A second button that is absent must be gone, not merely invisible.
            if (row[4] == null) assertEquals(state, View.GONE, button2.getVisibility());
        }
    }

    @Test
    public void progressIsShiftedByEight() {
        openScreen();
        // The total is 1 << 33 bytes with 3 << 30 done. Shifting right by 8 gives a max of 1 << 25
        // (33554432) and progress of 3 << 22, which fit an int where the byte counts do not.
        screen.onDownloadProgress(new DownloadProgressInfo(1L << 33, 3L << 30, 0, 0f));
        assertEquals(1 << 25, progress.getMax());
        assertEquals(3 << 22, progress.getProgress());
    }

    @Test
    public void buttonsReachTheServiceAndSettings() {
        openScreen();
        screen.onDownloadStateChanged(STATE_DOWNLOADING);
        button1.performClick();
        // Commands reach the service only after the looper runs, hence the idle before reading its
        // control.
        idle();
        assertEquals(DownloaderService.CONTROL_PAUSED, service.getControl());

        screen.onDownloadStateChanged(STATE_PAUSED_BY_REQUEST);
        button1.performClick();
        idle();
        assertEquals(DownloaderService.CONTROL_RUN, service.getControl());

        screen.onDownloadStateChanged(STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        button1.performClick();
        idle();
        // The mobile data choice is stored as downloader flags, which are expected to be 1 here.
        assertEquals(1, DownloadsDB.getDB(app).getFlags());

        button2.performClick();
        Intent wifi = nextStarted();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.getAction());
        assertTrue((wifi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        screen.onDownloadStateChanged(STATE_FAILED_SDCARD_FULL);
        button1.performClick();
        assertEquals(Settings.ACTION_MEMORY_CARD_SETTINGS, nextStarted().getAction());

        // Buttons made by the screen dispatch on their text: ACTION_NETWORK opens wireless
        // settings, and text with no action throws.
        Button network = screen.newButton();
        network.setText(PlayStoreDownloadActivity.ACTION_NETWORK);
        network.performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());

        network.setText("Cancel");
        try {
            network.performClick();
            fail("an unknown button text has no action");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void retryAndLetsGoRestartTheBootActivity() {
        openScreen();
        // Retry after failure and Let's go after completion both restart the boot activity;
        // nextStarted pops each start, so each pass checks its own intent.
        for (int state : new int[] { STATE_FAILED, STATE_COMPLETED }) {
            screen.onDownloadStateChanged(state);
            button1.performClick();
            assertEquals(BootActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // The screen finishes itself once it hands back to the boot activity.
        assertTrue(screen.isFinishing());
    }

    // ------------------------------------------------------------------------
    // The download service and its alarm
    // ------------------------------------------------------------------------

    @Test
    public void alarmRestartsServiceOnlyWhenRequired() {
        // While a download is still required, the alarm starts the service with its pending
        // intent; once the metadata is recorded as complete, it starts nothing.
        new PlayStoreAlarmReceiver().onReceive(app, new Intent());
        assertTrue(downloadServiceStarted());

        DownloadsDB.getDB(app).updateMetadata(1, 0);
        new PlayStoreAlarmReceiver().onReceive(app, new Intent());
        assertFalse(downloadServiceStarted());
    }

    @Test
    public void serviceHandsTheAppsKeyToLicensing() throws Exception {
        // getReceiverInfo throws NameNotFoundException if the receiver class that the service
        // names is not declared in the manifest.
        app.getPackageManager().getReceiverInfo(new ComponentName(app, service.getAlarmReceiverClassName()), 0);
        // The licence check runs when the looper is idled, so the expected exception surfaces from
        // idle and not from updateLVL.
        service.updateLVL(service);
        try {
            idle();
            fail("the placeholder key must not pass the licence check");
        } catch (IllegalArgumentException expected) {
        }
    }
}
