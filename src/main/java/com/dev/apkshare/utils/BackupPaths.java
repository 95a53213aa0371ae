package com.dev.apkshare.utils;

import android.os.Environment;

/**
 * Where the screens that copy APK files write their backups.
 */
public interface BackupPaths {
    // the root of the external storage; backups go into its apkSharerBackup folder
    String STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
