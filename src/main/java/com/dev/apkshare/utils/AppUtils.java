/*
 * Static helpers over the app's default SharedPreferences, which hold settings such as the theme
 * colours and the list order, plus APK size lookups. The size helpers ask the package manager for
 * the package's installed APK path, take that file's length and render it with formatSize's
 * truncating steps of 1024.
 */
package com.dev.apkshare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;

public class AppUtils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getPrefInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setPrefInt(Context context, String key, int value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a get right after the set already sees the new value.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Size in bytes of the installed APK file of the package.
     */
    public static long getApkSizeBytes(Context context, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed. File.length gives 0
        // for a missing file, so an APK that has vanished reads as 0 bytes.
        return new File(context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir).length();
    }

    /**
     * Size of the installed APK file of the package as text, e.g. "4 MB".
     */
    public static String getApkSize(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return formatSize(getApkSizeBytes(context, packageName));
    }

    public static String formatSize(long size){
        String suffix=null;
        // Each step divides by 1024 with truncation and only when strictly above 1024. For
        // example, 5000000 bytes gives 4882 KB and then "4 MB". Any size of 1024 or less keeps no
        // suffix and becomes "0 KB".
        if(size>1024){
            suffix="KB";
            size/=1024;
        }

        if(size>1024){
            suffix="MB";
            size/=1024;
        }

        // There is no step beyond GB, so larger sizes stay a count of GB.
        if(size>1024){
            suffix="GB";
            size/=1024;
        }

        String resultBuff="";
        if(suffix!=null){
            resultBuff=size+" "+suffix;
        }
        // "0 KB" is also the initial value of App details' size fields, which its stats observer
        // compares against.
        if(resultBuff.equals("")){
            resultBuff="0 KB";
        }

        return resultBuff;
    }
}
