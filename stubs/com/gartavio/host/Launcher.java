/*
 * Stand-in for Android's launcher, the host's part of the start: resolves the manifest's MAIN/LAUNCHER
 * activity, launches it under Robolectric and prints what the launch did.
 */
package com.gartavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only the first match is launched, whereas Android's launcher offers every MAIN/LAUNCHER
        // activity of a package as its own entry.
        ActivityInfo entry = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(entry.packageName, entry.name);
        System.out.println("Launching " + entry.name);
        ActivityController<? extends Activity> launch = null;
        try {
            launch = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), intent).setup();
        } catch (RuntimeException e) {
            StackTraceElement where = e.getStackTrace()[0];
            System.out.println("The launch stopped in " + where.getClassName() + "." + where.getMethodName() + ": " + e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println(next == null ? "No activity came next." : "Next activity: " + next.getComponent().getClassName());
        if (launch != null) System.out.println("Launcher activity finishing: " + launch.get().isFinishing());
    }
}
