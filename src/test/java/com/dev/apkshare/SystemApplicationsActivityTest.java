/*
 * Robolectric tests of the system-applications list: its order and search, the selection that
 * enables the bottom actions, and backup, share, uninstall and opening a row. installApps
 * registers three system packages and one user package and empties the backup folder. open starts
 * a fresh screen and waits until the progress bar is gone, which marks the list as loaded. The
 * helpers read rows by building them from the adapter, so results do not depend on which rows are
 * on screen.
 */
package com.dev.apkshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dev.apkshare.utils.AppUtils;
import com.dev.apkshare.utils.BackupPaths;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemApplicationsActivityTest {

    @Rule
    public TemporaryFolder apks = new TemporaryFolder();

    /**
     * installApps deletes the files in this folder, so the first copy of each app gets the plain
     * name.
     */
    private final File backupDir = new File(BackupPaths.STORAGE_PATH + "/apkSharerBackup");
    private SystemApplicationsActivity activity;
    private ListView listView;

    @Before
    public void installApps() throws Exception {
        // package manager order is by package name; app name and install date orders differ from it
        TestApps.install(apks.getRoot(), "com.example.alpha", "alpha Notes", true, 3000, 100);
        TestApps.install(apks.getRoot(), "com.example.zeta", "Zeta Clock", true, 5000, 300);
        TestApps.install(apks.getRoot(), "org.sample.beta", "Beta Maps", true, 1500, 200);
        // This package is installed with false, so it is not a system app. The list leaves it out,
        // which is why the search hint counts 3.
        TestApps.install(apks.getRoot(), "com.user.app", "User App", false, 1500, 400);
        // listFiles returns null when the folder does not exist, which the loop's null check
        // allows for.
        File[] old = backupDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(SystemApplicationsActivity.class).setup().get();
        final View progressBar = activity.findViewById(R.id.progressBar1);
        // Loading runs in the background, and the progress bar goes GONE once the list is filled.
        TestApps.await(() -> progressBar.getVisibility() == View.GONE);
        listView = activity.findViewById(R.id.listView1);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row from its current data, so rows that
        // are off screen can be read too.
        return listView.getAdapter().getView(position, null, listView);
    }

    private String[] packages() {
        String[] names = new String[listView.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(i).findViewById(R.id.TextViewPackageName)).getText().toString();
        }
        return names;
    }

    private void select(int... positions) {
        for (int position : positions) {
            // The row is not attached to the list, so these clicks take effect only through the
            // checkbox listener's change to the selection. Clicking the same row twice unselects
            // it.
            row(position).findViewById(R.id.checkBox1).performClick();
        }
    }

    @Test
    public void listsSystemAppsWithTheirDetailsInTheSavedOrder() throws Exception {
        open();
        assertEquals("Search from 3 apps", ((EditText) activity.findViewById(R.id.editText1)).getHint().toString());
        assertArrayEquals(new String[]{"com.example.alpha", "com.example.zeta", "org.sample.beta"}, packages());
        View first = row(0);
        assertEquals("alpha Notes", ((TextView) first.findViewById(R.id.textViewAppName)).getText().toString());
        assertEquals("2 KB", ((TextView) first.findViewById(R.id.TextViewMemory)).getText().toString());
        assertNotNull(((ImageView) first.findViewById(R.id.imageViewAppIcon)).getDrawable());

        AppUtils.setPrefString(activity, "pref_ordered_by", activity.getString(R.string.by_app_name));
        // Each reopen reads the newly saved pref_ordered_by value.
        open();
        // App name order ignores case: "alpha Notes" comes first, although a case-sensitive
        // comparison would put it after "Beta Maps" and "Zeta Clock".
        assertArrayEquals(new String[]{"com.example.alpha", "org.sample.beta", "com.example.zeta"}, packages());

        AppUtils.setPrefString(activity, "pref_ordered_by", activity.getString(R.string.by_installation_date));
        open();
        // Installation date order here is zeta, beta, alpha, with the highest last install
        // argument first.
        assertArrayEquals(new String[]{"com.example.zeta", "org.sample.beta", "com.example.alpha"}, packages());
    }

    @Test
    public void searchMatchesLabelOrPackageNameAndWidensAgain() throws Exception {
        open();
        EditText search = activity.findViewById(R.id.editText1);
        // Search ignores case and matches the app name, while "org.sam" below matches only a
        // package name.
        search.setText("ZETA");
        assertArrayEquals(new String[]{"com.example.zeta"}, packages());
        search.setText("org.sam");
        assertArrayEquals(new String[]{"org.sample.beta"}, packages());
        // Clearing the text brings all three rows back.
        search.setText("");
        assertEquals(3, packages().length);
    }

    @Test
    public void selectionEnablesAndTintsTheActions() throws Exception {
        open();
        int disabled = ContextCompat.getColor(activity, R.color.colorDisabled);
        int selected = ContextCompat.getColor(activity, R.color.colorPrimary);
        // With nothing selected, the actions are disabled and their labels and icons use
        // colorDisabled.
        assertFalse(activity.findViewById(R.id.LinearBackup).isEnabled());
        assertEquals(disabled, ((TextView) activity.findViewById(R.id.textViewShare)).getCurrentTextColor());

        select(1);
        assertTrue(activity.findViewById(R.id.LinearUninstall).isEnabled());
        assertTrue(activity.findViewById(R.id.LinearShare).isEnabled());
        assertEquals(selected, ((TextView) activity.findViewById(R.id.textViewBackup)).getCurrentTextColor());
        // In the selected state the icons are tinted with an SRC_ATOP filter in colorPrimary, and
        // the labels use the same colour.
        assertEquals(new PorterDuffColorFilter(selected, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) activity.findViewById(R.id.imageViewUninstall)).getColorFilter());
        assertTrue(((CheckBox) row(1).findViewById(R.id.checkBox1)).isChecked());

        // Clicking the same checkbox again clears the only selection, so every action goes back to
        // disabled.
        select(1);
        assertFalse(activity.findViewById(R.id.LinearShare).isEnabled());
        assertEquals(disabled, ((TextView) activity.findViewById(R.id.textViewUninstall)).getCurrentTextColor());
    }

    @Test
    public void backupCopiesSelectedApksWithoutOverwriting() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        for (int run = 0; run < 2; run++) {
            // Backup clears the selection, as the disabled button shows, so rows 0 and 1 are
            // picked again on every run.
            select(0, 1);
            activity.findViewById(R.id.LinearBackup).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            // The progress dialog closes when copying ends, and a new dialog is then the latest
            // one and is showing.
            TestApps.await(() -> !progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.findViewById(R.id.LinearBackup).isEnabled());
        }
        File apk = new File(apks.getRoot(), "com.example.zeta.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(backupDir, "Zeta Clock.apk").toPath()));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(backupDir, "Zeta Clock(0).apk").toPath()));
        assertTrue(new File(backupDir, "alpha Notes(0).apk").exists());
        // Two apps over two runs give four files, because each second copy gets a (0) suffix
        // rather than overwriting the first.
        assertEquals(4, backupDir.list().length);
    }

    @Test
    public void aFailedCopyIsReportedInsteadOfSuccess() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        select(0, 1);
        // Deleting zeta's APK makes one of the two copies fail.
        new File(apks.getRoot(), "com.example.zeta.apk").delete();
        activity.findViewById(R.id.LinearBackup).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestApps.await(() -> !progress.isShowing());
        // No dialog followed the progress dialog, so the failure is reported only by the toast
        // counting failed files. The other app is still copied.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("1 APK files could not be copied", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(backupDir, "alpha Notes.apk").exists());
    }

    @Test
    public void refusedStoragePermissionCopiesNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        select(0);
        activity.findViewById(R.id.LinearBackup).performClick();
        // Request code 2 is the backup's permission request, and the denial is fed in directly.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Apk Share needs WRITE_EXTERNAL_STORAGE permission to copy apk files", ShadowToast.getTextOfLatestToast());
        String[] copied = backupDir.list();
        // list returns null if the folder was never created, so either null or an empty list
        // counts as nothing copied.
        assertTrue(copied == null || copied.length == 0);
    }

    @Test
    public void shareSendsOneChooserWithEverySelectedApk() throws Exception {
        open();
        // In default order, rows 0 and 2 are alpha and beta.
        select(0, 2);
        activity.findViewById(R.id.LinearShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> expected = new ArrayList<>();
        expected.add(Uri.fromFile(new File(apks.getRoot(), "com.example.alpha.apk")));
        expected.add(Uri.fromFile(new File(apks.getRoot(), "org.sample.beta.apk")));
        // The streams are file URIs at the install paths, in row order, all sent in one
        // ACTION_SEND_MULTIPLE inside a chooser.
        assertEquals(expected, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void uninstallAsksOncePerSelectedPackage() throws Exception {
        open();
        select(1, 2);
        activity.findViewById(R.id.LinearUninstall).performClick();
        // the shadow hands back the most recent start first
        Intent second = shadowOf(activity).getNextStartedActivity();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, first.getAction());
        assertEquals("package:com.example.zeta", first.getDataString());
        assertEquals(Intent.ACTION_DELETE, second.getAction());
        assertEquals("package:org.sample.beta", second.getDataString());
        // Two selected packages start exactly two delete intents, in row order: zeta, then beta.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappingARowOpensItsDetails() throws Exception {
        open();
        // Idling lets the list lay out its rows, so getChildAt and the row bounds are set.
        shadowOf(Looper.getMainLooper()).idle();
        View second = listView.getChildAt(1);
        int x = second.getWidth() / 2;
        int y = second.getTop() + second.getHeight() / 2;
        // A down and an up at the centre of the second visible row make a real tap through the
        // list's touch handling.
        listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock lets the list's delayed click handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(App_Details_Activity.class.getName(), details.getComponent().getClassName());
        // In default order, row 1 is zeta, whose package name is passed under PACKAGE_NAME.
        assertEquals("com.example.zeta", details.getStringExtra("PACKAGE_NAME"));
    }
}
