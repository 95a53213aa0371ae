/*
 * Robolectric tests of the app-details screen, driven through a fake package manager. installApp
 * registers a system package with permissions and components and empties the backup folder, so
 * copy names start fresh. open then starts the screen for a package name, and the tests read its
 * text views, click its rows and inspect the intents, dialogs and toasts that result. Background
 * copies and size lookups are either awaited or run by hand, and the main looper is idled where
 * the screen posts work.
 */
package com.dev.apkshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dev.apkshare.utils.BackupPaths;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {

    /**
     * Bytes in one megabyte, used to build package stats that formatSize turns into whole MB.
     */
    private static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    /**
     * The JVM default zone is global, so it is saved here and put back after each test.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    /**
     * This is the folder the screen copies into. installApp empties and removes it, so every test
     * starts with no backups.
     */
    private final File backupDir = new File(BackupPaths.STORAGE_PATH + "/apkSharerBackup");
    private PackageManager packageManager;
    private App_Details_Activity activity;

    @Before
    public void installApp() throws Exception {
        // Dates are formatted in the default zone, so setting UTC fixes the asserted install and
        // update strings.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo maps = TestApps.install(apks.getRoot(), "org.sample.maps", "Maps", true, 3000, 1420427220000L);
        maps.lastUpdateTime = 1457968140000L;
        maps.requestedPermissions = new String[]{"android.permission.INTERNET", "android.permission.CAMERA"};
        maps.activities = new ActivityInfo[]{component(new ActivityInfo(), maps, "org.sample.maps.MapActivity"),
                component(new ActivityInfo(), maps, "org.sample.maps.SearchActivity")};
        maps.receivers = new ActivityInfo[]{component(new ActivityInfo(), maps, "org.sample.maps.BootReceiver")};
        maps.services = new ServiceInfo[]{component(new ServiceInfo(), maps, "org.sample.maps.SyncService")};
        // Installs the edited PackageInfo so the package manager hands out the extra fields set
        // above.
        shadowOf(packageManager).installPackage(maps);
        // A copy made by an earlier run would leave files here. Deleting them keeps the expected
        // names Maps.apk and Maps(0).apk correct.
        if (backupDir.exists()) {
            for (File old : backupDir.listFiles()) {
                old.delete();
            }
            backupDir.delete();
        }
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Gives a component the name, package and application info the screen reads, and returns it so
     * arrays can be built inline.
     */
    private static <T extends android.content.pm.ComponentInfo> T component(T info, PackageInfo app, String name) {
        info.name = name;
        info.packageName = app.packageName;
        info.applicationInfo = app.applicationInfo;
        return info;
    }

    private void open(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), App_Details_Activity.class);
        // The screen takes its package from the PACKAGE_NAME extra, and setup runs it through
        // create, start and resume.
        intent.putExtra("PACKAGE_NAME", packageName);
        activity = Robolectric.buildActivity(App_Details_Activity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a button of the latest alert dialog, then idles the main looper so that anything the
     * click posted has run before the test looks.
     */
    private AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsThePackageDetails() {
        open("org.sample.maps");
        assertEquals("Maps", activity.getTitle().toString());
        assertEquals("org.sample.maps", text(R.id.textViewPackageName));
        assertEquals("2.0 (7)", text(R.id.textViewVersion));
        assertEquals("Application: 2 KB", text(R.id.textViewApplication));
        assertEquals("30", text(R.id.textViewTargetSDK));
        assertEquals("Mon, Jan 05 2015 03:07", text(R.id.textViewInstallationDate));
        assertEquals("Mon, Mar 14 2016 03:09", text(R.id.textViewUpdatedDate));
        // Each list is rendered as one "- " line per entry, joined by newlines, in array order.
        assertEquals("- android.permission.INTERNET\n- android.permission.CAMERA", text(R.id.LinearLayoutPermissions));
        assertEquals("- org.sample.maps.SyncService", text(R.id.LinearLayoutServices));
        assertEquals("- org.sample.maps.MapActivity\n- org.sample.maps.SearchActivity", text(R.id.LinearLayoutActivities));
        assertEquals("- org.sample.maps.BootReceiver", text(R.id.LinearLayoutReceiver));
    }

    @Test
    public void sizesComeFromTheApkThenFromThePackageStats() throws Exception {
        PackageInfo tiny = TestApps.install(apks.getRoot(), "org.sample.tiny", "Tiny", true, 1000, 0);
        // Every package gets stats of 10 MB data, 1 + 1 MB cache and 30 MB code.
        for (PackageInfo app : new PackageInfo[]{tiny, packageManager.getPackageInfo("org.sample.maps", 0)}) {
            PackageStats stats = new PackageStats(app.packageName);
            stats.dataSize = 10 * MB;
            stats.cacheSize = MB;
            stats.externalCacheSize = MB;
            stats.codeSize = 30 * MB;
            shadowOf(packageManager).addPackage(app, stats);
        }

        // an APK of 1 KB or less reads "0 KB", so the code size of the stats stands in for it
        open("org.sample.tiny");
        // The total starts at the "0 KB" fallback of formatSize, so a changed value means the
        // stats have arrived.
        TestApps.await(() -> !text(R.id.textViewTotal).equals("Total: 0 KB"));
        assertEquals("Application: 30 MB", text(R.id.textViewApplication));
        assertEquals("Data: 10 MB", text(R.id.textViewData));
        // Cache adds cacheSize and externalCacheSize: 1 MB + 1 MB = 2 MB.
        assertEquals("Cache: 2 MB", text(R.id.textViewCache));
        // The total is 10 + 2 + 30 MB = 42 MB, with the code size standing in for the APK.
        assertEquals("Total: 42 MB", text(R.id.textViewTotal));

        open("org.sample.maps");
        TestApps.await(() -> !text(R.id.textViewTotal).equals("Total: 0 KB"));
        assertEquals("Application: 2 KB", text(R.id.textViewApplication));
        // Here the 2 KB APK size is used instead of the 30 MB code size, so the total is 10 MB + 2
        // MB plus a few KB. formatSize truncates that to 12 MB.
        assertEquals("Total: 12 MB", text(R.id.textViewTotal));
    }

    @Test
    public void aPackageWithNoComponentsSaysNoneFound() throws Exception {
        TestApps.install(apks.getRoot(), "org.sample.bare", "Bare", true, 10, 0);
        open("org.sample.bare");
        // A package with none of these lists shows a "No ... found" line in each section.
        assertEquals("No permissions found", text(R.id.LinearLayoutPermissions));
        assertEquals("No services found", text(R.id.LinearLayoutServices));
        assertEquals("No activities found", text(R.id.LinearLayoutActivities));
        assertEquals("No receivers found", text(R.id.LinearLayoutReceiver));
    }

    @Test
    public void settingsRowOpensTheSystemAppDetails() {
        open("org.sample.maps");
        activity.findViewById(R.id.LinearSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings row opens the system's details page for this package through a package:
        // URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:org.sample.maps", intent.getDataString());
    }

    @Test
    public void playStoreRowFallsBackToTheWebPage() {
        open("org.sample.maps");
        activity.findViewById(R.id.LinearPlayStore).performClick();
        // Without activity checks the shadow starts any intent, so the store's market URI is used.
        assertEquals("market://details?id=org.sample.maps", shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=org.sample.maps"));
        shadowOf(packageManager).addResolveInfoForIntent(web, new ResolveInfo());
        // From here on, intents with no handler fail to start. The market URI has none but the web
        // page now has one, so the screen falls back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.LinearPlayStore).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backupCopiesTheApkIntoANewFolderWithoutOverwriting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("org.sample.maps");
        // There are two runs: the first writes Maps.apk, and the second finds that file and writes
        // Maps(0).apk instead of overwriting it.
        for (int run = 0; run < 2; run++) {
            activity.findViewById(R.id.LinearBackup).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog closes when the copy ends, and an alert dialog is then showing.
            TestApps.await(() -> !progress.isShowing());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        byte[] apk = Files.readAllBytes(new File(apks.getRoot(), "org.sample.maps.apk").toPath());
        assertArrayEquals(apk, Files.readAllBytes(new File(backupDir, "Maps.apk").toPath()));
        assertArrayEquals(apk, Files.readAllBytes(new File(backupDir, "Maps(0).apk").toPath()));
    }

    @Test
    public void refusedStoragePermissionShowsTheToast() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("org.sample.maps");
        activity.findViewById(R.id.LinearBackup).performClick();
        // Backup asks for storage permission with request code 11, and the test answers with a
        // denial directly.
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Apk Share needs WRITE_EXTERNAL_STORAGE permission to copy apk files", ShadowToast.getTextOfLatestToast());
        // Nothing was created, since installApp had removed the folder beforehand.
        assertFalse(backupDir.exists());
    }

    @Test
    public void shareRowSendsTheApk() {
        open("org.sample.maps");
        activity.findViewById(R.id.LinearShare).performClick();
        // The started intent is a chooser wrapping an ACTION_SEND whose stream is the APK file at
        // its install path.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(apks.getRoot(), "org.sample.maps.apk")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void uninstallDialogUninstallsAndLeavesOnSuccess() {
        open("org.sample.maps");
        activity.findViewById(R.id.LinearUninstall).performClick();
        // The positive button of the uninstall dialog starts the delete intent right away.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:org.sample.maps", uninstall.getDataString());
        // EXTRA_RETURN_RESULT makes the uninstaller report back, and that result is how the screen
        // learns the outcome.
        assertTrue(uninstall.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        // An OK result finishes the screen and starts the main screen.
        shadowOf(activity).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupAndUninstallUninstallsOnlyAfterTheCopy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("org.sample.maps");
        activity.findViewById(R.id.LinearUninstall).performClick();
        // the copy waits here until the test runs it
        List<Runnable> copy = new ArrayList<>();
        // overrideExecutor makes the AsyncTask hand its work to this list instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(copy::add);
        // The neutral button backs up first. Until the copy runs, only the progress dialog shows
        // and no delete has started.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        copy.get(0).run();
        // Idling delivers the copy's completion on the main thread, which then starts the delete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(backupDir, "Maps.apk").exists());
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());

        // cancel starts nothing
        activity.findViewById(R.id.LinearUninstall).performClick();
        assertFalse(press(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedCopyIsReportedAndUninstallsNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("org.sample.maps");
        // Removing the APK makes the copy fail.
        new File(apks.getRoot(), "org.sample.maps.apk").delete();
        activity.findViewById(R.id.LinearUninstall).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        // Waits for whichever outcome appears, a toast or a showing alert, so the asserts below
        // can tell them apart.
        TestApps.await(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Could not copy the apk file", ShadowToast.getTextOfLatestToast());
        // The latest alert is still the closed uninstall dialog, so no alert followed the failure
        // and no delete was started.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aPackageNoLongerInstalledClosesTheScreen() {
        // No package of this name is installed. Idling runs the work the screen posts, after which
        // the screen is finishing.
        open("org.sample.gone");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyReturnsToMainAndUpOnlyFinishes() {
        open("org.sample.maps");
        // Up finishes the screen without starting any other screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        open("org.sample.maps");
        // A full back press, key down then key up, finishes the screen, sets fade_in as the enter
        // animation as ActivityHelper.onActivityFinished does, and starts the main screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(android.R.anim.fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
