/*
 * Lists the device's system apps (those with FLAG_SYSTEM set) in a searchable list with
 * checkboxes, and lets the user uninstall, share or copy the checked ones. LoadAppsTask reads and
 * sorts the installed apps off the main thread and hands the result to allApps. The search box
 * filters allApps into visibleApps, and the adapter shows visibleApps. Each checkbox updates
 * selectedPackages and selectedApps together, and updateButtonStates enables the three action
 * buttons only while something is checked. Backup first checks the storage permission, then
 * CopyApkTask copies each selected APK into the backup folder and clears the selection when it
 * finishes.
 */
package com.dev.apkshare;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dev.apkshare.utils.AppUtils;
import com.dev.apkshare.utils.BackupPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SystemApplicationsActivity extends AppCompatActivity implements View.OnClickListener, BackupPaths {
    /**
     * Tests only the FLAG_SYSTEM bit of the flags mask; other bits in the mask do not affect the
     * result.
     */
    private boolean isSystemApp(ApplicationInfo ai) {
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Maps the stored color number 0 to 23 onto one of 24 themes, with 0 used when nothing is
     * stored. A number outside that range matches no branch, so setTheme is not called and the
     * manifest theme stays. onCreate calls this before setContentView so the views inflate with
     * the chosen theme.
     */
    private void applyTheme() {
        int colorNumber = AppUtils.getPrefInt(this, "selected_app_color_number", 0);
        if (colorNumber == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (colorNumber == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (colorNumber == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (colorNumber == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (colorNumber == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (colorNumber == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (colorNumber == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (colorNumber == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (colorNumber == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (colorNumber == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (colorNumber == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (colorNumber == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (colorNumber == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (colorNumber == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (colorNumber == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (colorNumber == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (colorNumber == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (colorNumber == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (colorNumber == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (colorNumber == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (colorNumber == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (colorNumber == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (colorNumber == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (colorNumber == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }

    /**
     * Shown only when failedCount is zero after a copy; the OK button just closes the dialog.
     */
    private void showBackupSuccessDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.successfully_backup_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Copies the APK of each selected app into the backup folder on a worker thread and reports
     * progress as a percentage of the batch's total size. An IOException on one file is counted
     * and the loop moves on, so one unreadable file does not stop the rest.
     */
    private class CopyApkTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Sum of the selected APK sizes in whole KiB. Each file length is divided by 1024 in long
         * arithmetic before it is added, so a 3000-byte file adds 2.
         */
        double totalSizeKb;
        /**
         * Running byte count across the whole batch, never reset between files, so the percentage
         * covers all files together.
         */
        double copiedBytes;
        /**
         * 1-based index of the file being copied. The worker thread writes it and onProgressUpdate
         * reads it for the dialog message.
         */
        int copyIndex = 1;
        ProgressDialog progressDialog;
        /**
         * Counts buffer reads. Progress is published once every 1000 reads, which is at most about
         * 1000 KiB, so the main thread is not flooded with updates.
         */
        int publishCounter = 0;
        /**
         * Number of files whose copy threw an IOException; onPostExecute uses it to choose between
         * the error toast and the success dialog.
         */
        int failedCount = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SystemApplicationsActivity.this);
            progressDialog.setMessage("Copying " + selectedPackages.size() + " APK files");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Integer... params) {

            copiedBytes = 0;

            // The first pass only totals the sizes, so the second pass can turn copied bytes into
            // a percentage of the whole batch.
            for (int i=0; i < selectedApps.size(); i++){
                File apkFile = new File( selectedApps.get(i).publicSourceDir);
                totalSizeKb += apkFile.length() / 1024;
            }

            for (int i=0; i < selectedApps.size(); i++){
                copyIndex = i+1;   // for progress dialog text

                File srcFile = new File(selectedApps.get(i).publicSourceDir);
                // A "/" in the label would lead the file out of the backup folder.
                String appName = getPackageManager().getApplicationLabel(selectedApps.get(i)).toString().replace("/", "_");
                File destFile = new File(STORAGE_PATH + "/apkSharerBackup/" + appName + ".apk");

                // pick the first free "name(n).apk", starting at n = 0
                if (destFile.exists()){
                    int index=0;
                    // Example: if Maps.apk and Maps(0).apk both exist, the loop first tries
                    // Maps(0).apk, finds it taken, and settles on Maps(1).apk.
                    while (destFile.exists()){
                        destFile = new File(STORAGE_PATH + "/apkSharerBackup/"+appName+"(" + index + ")" + ".apk");
                        index++;
                    }
                }

                // try-with-resources closes both streams whether the copy ends normally or throws,
                // and any IOException lands in the catch below.
                try (InputStream in = new FileInputStream(srcFile);
                     OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        // onProgressUpdate divides the bytes by 1024 to compare them with totalSizeKb.
                        copiedBytes += len;
                        out.write(buf, 0, len);
                        publishCounter++;
                        if(publishCounter>=1000){
                            publishProgress((int) copiedBytes);
                            publishCounter = 0;
                        }
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                    failedCount++;
                }

            }

            return "Task Completed.";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Runs on the main thread and shows which file is in progress, using the copyIndex
            // last written by the worker.
            progressDialog.setMessage("Copying " + copyIndex + " out of " + selectedPackages.size() + " APK files");

            // Converts copied bytes to KiB and divides by one hundredth of the total. Example:
            // 5,120,000 bytes with totalSizeKb 10,000 gives 5000 / 100 = 50.0, which the next line
            // cuts to "50".
            String percentage = String.valueOf(values[0]/1024.0/(totalSizeKb/100.0));
            percentage = percentage.substring(0, percentage.indexOf("."));  // chop off digits after point
            progressDialog.setProgress(Integer.parseInt(percentage));

        }

        @Override
        protected void onPostExecute(String result) {
            if (uninstallAfterCopy){
                uninstallSelectedApps();
            }
            // Fresh empty lists drop the whole selection. Notifying the adapter redraws every row
            // unchecked, and updateButtonStates then disables the buttons.
            selectedPackages = new ArrayList<>();
            selectedApps = new ArrayList<>();
            adapter.notifyDataSetChanged();
            updateButtonStates();
            uninstallAfterCopy = false;
            progressDialog.dismiss();
            if (failedCount > 0) {
                Toast.makeText(SystemApplicationsActivity.this, failedCount + " APK files could not be copied", Toast.LENGTH_LONG).show();
            }
            else {
                showBackupSuccessDialog();
            }
        }
    }

    /**
     * Orders apps by first install time, oldest first; LoadAppsTask wraps it in reverseOrder to
     * get newest first. If either package cannot be looked up, the pair compares as equal.
     */
    private class InstallTimeComparator implements Comparator<ApplicationInfo> {
        private final PackageManager packageManager;
        InstallTimeComparator(PackageManager packageManager) { this.packageManager = packageManager; }
        @Override
        public int compare(ApplicationInfo o1, ApplicationInfo o2) {
            long l1; long l2;

            try {
                // Each comparison makes two PackageManager lookups, so sorting n apps makes on the
                // order of n log n lookups. This runs on the worker thread.
                l1 = packageManager.getPackageInfo(o1.packageName, 0).firstInstallTime;
                l2 = packageManager.getPackageInfo(o2.packageName, 0).firstInstallTime;
            }
            catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); return 0; }

            // An explicit three-way comparison avoids casting the difference of two long times to
            // int, which could overflow.
            if (l1 < l2) return -1;
            else if (l1 == l2) return 0;
            else return 1;
        }
    }

    /**
     * Loads every installed app, sorts the list by the stored order preference, and keeps only the
     * system apps.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void>{

        // Filled in the background and handed to the screen in onPostExecute, so the search never
        // reads a list that is still being filled.
        List<ApplicationInfo> systemApps = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The adapter is detached while the lists are replaced and loaded in the background.
            // It is attached again in onPostExecute.
            listView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
            // Resetting both lists here means a search typed during loading filters an empty list
            // and changes nothing on screen.
            allApps = new ArrayList<>();
            visibleApps = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> installedApps =  packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // Sorting comes before filtering, so systemApps keeps the chosen order. Any other
            // stored value, such as the by_none default, leaves the order PackageManager returned.
            if (orderedBy.equals(getString(R.string.by_app_name))){
                Collections.sort(installedApps, new ApplicationInfo.DisplayNameComparator(packageManager));
            }
            else if (orderedBy.equals(getString(R.string.by_installation_date))){
                Collections.sort(installedApps, Collections.reverseOrder(new InstallTimeComparator(packageManager)));
            }

            for (int i=0; i < installedApps.size(); i++){
                if (isSystemApp(installedApps.get(i))){
                    systemApps.add(installedApps.get(i));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            allApps = systemApps;
            // visibleApps is a separate copy, so the search can replace it without changing
            // allApps.
            visibleApps = new ArrayList<>(systemApps);
            listView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // The hint shows how many system apps were loaded, for example "Search from 42 apps".
            searchEditText.setHint("Search from " + visibleApps.size() + " apps");
            super.onPostExecute(result);
        }
    }

    /**
     * Must run before updateButtonStates, which colors these icons and labels.
     */
    private void bindViews(){
        uninstallIcon = findViewById(R.id.imageViewUninstall);
        shareIcon = findViewById(R.id.imageViewShare);
        backupIcon = findViewById(R.id.imageViewBackup);
        uninstallLabel = findViewById(R.id.textViewUninstall);
        backupLabel = findViewById(R.id.textViewBackup);
        shareLabel = findViewById(R.id.textViewShare);
    }

    /**
     * Shows visibleApps. Every position indexes into that list, so a position stays valid only
     * until the search builds a new list. getItem and getItemId return fixed values; clicks use
     * the position instead.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return visibleApps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the ListView has no recycled view to reuse. A reused
            // row carries its ViewHolder in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(SystemApplicationsActivity.this).inflate(
                        R.layout.activity_main_list_items, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

                holder.appIconView = convertView.findViewById(R.id.imageViewAppIcon);
                holder.appNameView = convertView.findViewById(R.id.textViewAppName);
                holder.packageNameView = convertView.findViewById(R.id.TextViewPackageName);
                holder.memoryView = convertView.findViewById(R.id.TextViewMemory);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);
                // The position is stored on the checkbox and read back when it is clicked, so a
                // recycled row acts on the app it is currently showing.
                holder.checkBox.setTag(position);

                // The checked state comes from the package name, not the position, so a selected
                // app stays checked when filtering moves it to another row.
                if (selectedPackages.contains(visibleApps.get(position).packageName)){
                    holder.checkBox.setChecked(true);
                }
                else {
                    holder.checkBox.setChecked(false);
                }

                holder.appIconView.setImageDrawable(visibleApps.get(position).loadIcon(getPackageManager()));
                holder.appNameView.setText(getPackageManager().getApplicationLabel(visibleApps.get(position)));
                holder.packageNameView.setText(visibleApps.get(position).packageName);

                try {
                    // If the package lookup throws NameNotFoundException, the size text is left
                    // unchanged.
                    holder.memoryView.setText(AppUtils.getApkSize(SystemApplicationsActivity.this, visibleApps.get(position).packageName));
                }
                catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        String packageName = visibleApps.get(pos).packageName;
                        // The package name and its ApplicationInfo are added or removed together,
                        // keeping the two selection lists in step.
                        if (selectedPackages.indexOf(packageName) != -1){
                            selectedPackages.remove(packageName);
                            selectedApps.remove(visibleApps.get(pos));
                        }
                        else {
                            selectedPackages.add(packageName);
                            selectedApps.add(visibleApps.get(pos));
                        }
                        updateButtonStates();
                    }
                });

                return convertView;
        }

        class ViewHolder{
            ImageView appIconView;
            TextView appNameView;
            TextView packageNameView;
            TextView memoryView;
            CheckBox checkBox;
        }
    };

    /**
     * Sends all selected APKs in one ACTION_SEND_MULTIPLE intent, with file Uris pointing at each
     * app's installed publicSourceDir rather than at any backup copy. The chooser lets the user
     * pick the receiving app.
     */
    private void shareSelectedApks(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("application/vnd.android.package-archive");

        ArrayList<Uri> apkUris = new ArrayList<>();
        for (int i=0; i<selectedApps.size(); i++){
            apkUris.add(Uri.fromFile(new File(selectedApps.get(i).publicSourceDir)));
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, apkUris);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Starts one ACTION_DELETE intent per selected package, and the system shows its own uninstall
     * prompt for each. The selection lists are not changed here.
     */
    private void uninstallSelectedApps(){
        for (int i=0; i < selectedPackages.size(); i++) {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:"+selectedPackages.get(i)));
            startActivity(intent);
        }
    }

    /**
     * The buttons are enabled and colored with selectedColor only while at least one app is
     * selected; otherwise they are disabled and greyed.
     */
    private void updateButtonStates(){
        if (selectedPackages.size() > 0){
            backupIcon.setColorFilter(selectedColor);
            shareIcon.setColorFilter(selectedColor);
            uninstallIcon.setColorFilter(selectedColor);
            uninstallLabel.setTextColor(selectedColor);
            backupLabel.setTextColor(selectedColor);
            shareLabel.setTextColor(selectedColor);
            uninstallButton.setEnabled(true);
            backupButton.setEnabled(true);
            shareButton.setEnabled(true);
        }
        else{
            backupIcon.setColorFilter(disabledColor);
            shareIcon.setColorFilter(disabledColor);
            uninstallIcon.setColorFilter(disabledColor);
            uninstallLabel.setTextColor(disabledColor);
            backupLabel.setTextColor(disabledColor);
            shareLabel.setTextColor(disabledColor);
            uninstallButton.setEnabled(false);
            backupButton.setEnabled(false);
            shareButton.setEnabled(false);
        }
    }

    /**
     * Without the write permission, this only requests it with code 2, and
     * onRequestPermissionsResult starts the copy if it is granted. With the permission, the folder
     * is created and the copy starts at once. THREAD_POOL_EXECUTOR runs the task on the shared
     * pool rather than the default serial executor.
     */
    private void backupApks(){
        if (ContextCompat.checkSelfPermission(SystemApplicationsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SystemApplicationsActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
        else {

            createBackupDirectory();
            new CopyApkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * mkdirs also creates any missing parent folders. Its result is not checked, so if the folder
     * cannot be made, the error appears later as failed copies in CopyApkTask.
     */
    private void createBackupDirectory(){
        File backupDir = new File( STORAGE_PATH + "/apkSharerBackup");
        if (!backupDir.exists()){
            backupDir.mkdirs();
        }
    }

    /**
     * allApps holds every loaded system app, and visibleApps holds the subset that matches the
     * current search text.
     */
    private List<ApplicationInfo> allApps = new ArrayList<>();
    private List<ApplicationInfo> visibleApps = new ArrayList<>();
    /**
     * selectedPackages and selectedApps describe the same selection. The package names drive the
     * checkbox state and uninstall intents, and the ApplicationInfo objects supply the APK paths
     * and labels.
     */
    private ArrayList<String> selectedPackages = new ArrayList<>();
    private ArrayList<ApplicationInfo> selectedApps = new ArrayList<>();
    private ListView listView;
    private ProgressBar progressBar;
    private EditText searchEditText;
    /**
     * Read once in onCreate, so a changed preference only takes effect when the activity is
     * created again.
     */
    private String orderedBy;

    private ImageView uninstallIcon;
    private ImageView shareIcon;
    private ImageView backupIcon;

    private TextView uninstallLabel;
    private TextView backupLabel;
    private TextView shareLabel;

    private RelativeLayout uninstallButton;
    private RelativeLayout backupButton;
    private RelativeLayout shareButton;

    private boolean uninstallAfterCopy = false;

    /**
     * selectedColor comes from a stored preference, with colorPrimary as the default;
     * disabledColor is always the colorDisabled resource.
     */
    private int selectedColor;
    private int disabledColor;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.onActivityFinished();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 2 matches the request made in backupApks. grantResults can be empty if the request
        // was interrupted, so the length is checked before reading it.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                createBackupDirectory();
                new CopyApkTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Toast.makeText(SystemApplicationsActivity.this,
                        getString(R.string.app_name)+" needs WRITE_EXTERNAL_STORAGE permission to copy apk files",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * appInfoButton is also registered with this listener, but no case matches it, so its clicks
     * do nothing here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.LinearUninstall: uninstallSelectedApps(); break;
            case R.id.LinearShare: shareSelectedApks(); break;
            case R.id.LinearBackup: backupApks(); break;
        }
    }

    /**
     * The order matters. applyTheme runs before setContentView, and listView and progressBar are
     * assigned before LoadAppsTask starts, because executeOnExecutor calls onPreExecute right away
     * on this thread and it uses both views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme();
        setContentView(R.layout.activity_system_applications);
        new ActivityHelper(this);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.system_applications));

        listView = findViewById(R.id.listView1);
        progressBar = findViewById(R.id.progressBar1);
        searchEditText = findViewById(R.id.editText1);

        // Falls back to the by_none string, which matches neither sort branch in LoadAppsTask.
        orderedBy = AppUtils.getPrefString(this, "pref_ordered_by", getString(R.string.by_none));

        bindViews();

        RelativeLayout appInfoButton = findViewById(R.id.LinearAppInfo);
        uninstallButton = findViewById(R.id.LinearUninstall);
        backupButton = findViewById(R.id.LinearBackup);
        shareButton = findViewById(R.id.LinearShare);

        appInfoButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);
        backupButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        selectedColor = AppUtils.getPrefInt(this, "selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));
        disabledColor = ContextCompat.getColor(this, R.color.colorDisabled);

        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Nothing is selected yet, so this greys out and disables the three action buttons.
        updateButtonStates();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String typedText = searchEditText.getText().toString();
                // Each keystroke builds a new list from allApps. The match is a case-insensitive
                // substring of either the label or the package name, and empty text matches every
                // app because contains("") is true.
                visibleApps = new ArrayList<>();

                for (ApplicationInfo app: allApps){
                    String appName = String.valueOf(getPackageManager().getApplicationLabel(app));
                    String pkgName = app.packageName;
                    if (appName.toLowerCase().contains(typedText.toLowerCase())
                            || pkgName.toLowerCase().contains(typedText.toLowerCase()) ){
                        visibleApps.add(app);
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Opens the details screen for the tapped row's package. The position is read against the
        // current visibleApps list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SystemApplicationsActivity.this, App_Details_Activity.class);
                intent.putExtra("PACKAGE_NAME", visibleApps.get(position).packageName);
                startActivity(intent);
            }
        });

    }
}
