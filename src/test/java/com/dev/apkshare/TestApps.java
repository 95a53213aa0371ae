/*
 * Creates fake installed apps for tests: each gets a real file of patterned bytes and a matching
 * PackageInfo registered with Robolectric's shadow package manager, so code reading sourceDir
 * finds a file of known size. Tests install first, then call await to drain the main looper until
 * a condition holds.
 */
package com.dev.apkshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Installs packages with real APK files in Robolectric's package manager, and waits for background work. */
final class TestApps {

    static PackageInfo install(File dir, String packageName, String label, boolean system, int apkBytes,
                               long firstInstallTime) throws IOException {
        File apk = new File(dir, packageName + ".apk");
        byte[] bytes = new byte[apkBytes];
        // The file is exactly apkBytes long, and zero gives an empty file; adding the name length
        // makes equal-sized packages with names of different length differ in content, e.g. a
        // three-character name gives bytes 3, 34, 65 and so on, with values wrapping past one
        // byte.
        for (int i = 0; i < apkBytes; i++) {
            bytes[i] = (byte) (i * 31 + packageName.length());
        }
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes);
        }
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = "2.0";
        packageInfo.versionCode = 7;
        packageInfo.firstInstallTime = firstInstallTime;
        packageInfo.lastUpdateTime = firstInstallTime;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packageInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
        packageInfo.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        packageInfo.applicationInfo.targetSdkVersion = 30;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        return packageInfo;
    }

    /** Runs the main looper until what an AsyncTask's background work leads to has happened. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check so results already posted count, then every 5 ms idles
        // again to deliver what the background thread posted, for at most ten seconds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition met in the last idle still passes.
        assertTrue("background work did not finish", done.getAsBoolean());
    }

    private TestApps() {
    }
}
