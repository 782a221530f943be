/*
 * Drives the launcher activity under Robolectric in two ways. Launched plainly, it throws from
 * inside the licence checker and starts nothing. The variant with an embedded asset instead prunes
 * old files, stashes its view URI in the application and hands off to the game activity. Both
 * cases read their result only after draining the main looper, because starts can be posted there.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.vending.licensing.LicenseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherStopsAtTheLicenceCheck() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, com.gartavio.sorcery.BootActivity.class);
        try {
            // setup runs the whole create-to-resume sequence, so the licence check runs inside
            // this call and its IllegalArgumentException escapes here.
            Robolectric.buildActivity(com.gartavio.sorcery.BootActivity.class, launch).setup();
            fail("the placeholder key must not pass the licence check");
        } catch (IllegalArgumentException e) {
            boolean fromChecker = false;
            // The exception must come from a LicenseChecker frame and not from elsewhere in the
            // launcher; one matching frame is enough to set the flag.
            for (StackTraceElement frame : e.getStackTrace()) {
                fromChecker |= frame.getClassName().equals(LicenseChecker.class.getName());
            }
            assertTrue(fromChecker);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was started even after posted work ran, so the launch halted at the check.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Creates an empty file, or reuses one that already exists, and sets its modification time in
     * milliseconds so that files can be ordered by age.
     */
    private static File touch(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void embeddedLaunchCleansUpAndStartsTheGame() throws IOException {
        File files = app.getFilesDir();
        // Log times are a 1000000, c 2000000 and b 3000000 ms. The assertions expect only b, the
        // newest log, to survive, and the save file to survive although it is the oldest of all.
        File oldest = touch(files, "a.log", 1000000L), newest = touch(files, "b.log", 3000000L);
        File older = touch(files, "c.log", 2000000L), save = touch(files, "saveState.json", 1000L);
        ShadowEnvironment.addExternalDir("sdcard");
        File obbDir = app.getObbDirs()[0];
        // The expansion file named for this package is expected to be kept, and the other .obb
        // here to be deleted.
        File obb = touch(obbDir, "main.1.com.gartavio.sorcery4.obb", 0), stray = touch(obbDir, "main.0.old.obb", 0);
        Uri link = Uri.parse("https://www.studio.example/journey/9");

        ActivityController<EmbeddedBootActivity> boot =
                Robolectric.buildActivity(EmbeddedBootActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // maybeTakeUri hands back the VIEW data that the launch stashed in the application.
        assertEquals(link, GartavioApplication.get(boot.get()).maybeTakeUri());
        assertTrue(newest.exists() && save.exists() && obb.exists());
        assertFalse(oldest.exists() || older.exists() || stray.exists());
        assertEquals(GartavioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(boot.get().isFinishing());
    }
}
