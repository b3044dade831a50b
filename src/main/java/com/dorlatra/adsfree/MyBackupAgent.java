package com.dorlatra.adsfree;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    public static final String PREFS_BACKUP_KEY = "hostname";

    // The name of the SharedPreferences file
    public static final String PREFS = "user_preferences";

    /**
     * This backs up the whole "user_preferences" file, so a restore brings back the stored host
     * id.
     */
    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, PREFS));
    }

}
