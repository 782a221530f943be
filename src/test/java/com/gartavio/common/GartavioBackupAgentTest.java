/*
 * Checks that the backup agent named in the manifest registers two file helpers, one for the
 * game's save file and one for the defaults file. It reads the helpers' private fields through
 * reflection.
 */
package com.gartavio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GartavioBackupAgentTest {
    /**
     * getDeclaredField searches only the object's own class, so the field must be declared there
     * and not inherited.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void manifestAgentBacksUpStateAndDefaults() throws Exception {
        String name = RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName;
        BackupAgentHelper agent = Robolectric.setupBackupAgent(Class.forName(name).asSubclass(BackupAgentHelper.class));

        // mHelpers is the dispatcher's private map from helper key to helper.
        Map<?, ?> helpers = (Map<?, ?>) field(agent.getDispatcher(), "mHelpers");
        assertEquals("[GameState, NSUserDefaults]", helpers.keySet().toString());
        assertArrayEquals(new String[] { "saveState.json" }, (String[]) field((FileBackupHelper) helpers.get("GameState"), "mFiles"));
        assertArrayEquals(new String[] { "NSUserDefaults" }, (String[]) field((FileBackupHelper) helpers.get("NSUserDefaults"), "mFiles"));
    }
}
