/*
 * Registers two file backup helpers with Android's backup service: the game save file
 * saveState.json under the key GameState, and a file named NSUserDefaults under a key of the same
 * name.
 */
package com.gartavio.common;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;

public class GartavioBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        BackupHelper store = new FileBackupHelper(this, new String[] {
        	"saveState.json"
        });
        
        BackupHelper defaults = new FileBackupHelper(this, new String[] {
        	"NSUserDefaults"
        });
        
        addHelper("GameState", store);
        addHelper("NSUserDefaults", defaults);
    }
}
