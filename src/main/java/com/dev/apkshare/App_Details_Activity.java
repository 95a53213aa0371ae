/*
 * Shows the details of one installed package, whose name arrives in the "PACKAGE_NAME" extra, and
 * offers settings, store, uninstall, backup and share actions for it. onCreate applies the saved
 * theme, reads the APK size, starts an asynchronous size query and loads PackageInfo, then binds
 * the views and fills them. The size observer later overwrites the size texts from its own
 * callback. Backup copies the APK off the main thread in BackupTask, once the storage permission
 * is held or granted. The backupPending flag ties the "backup and uninstall" choice to the end of
 * that task, and an uninstall that returns RESULT_OK leaves the screen through onBackPressed.
 */
package com.dev.apkshare;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements View.OnClickListener so one onClick serves all five action containers. BackupPaths
 * supplies the STORAGE_PATH used as the root of the backup folder.
 */
public class App_Details_Activity extends AppCompatActivity implements View.OnClickListener,BackupPaths {
    /**
     * Matched in onActivityResult to recognise the result of the uninstall screen started by
     * uninstallApp.
     */
    private static final int REQUEST_UNINSTALL=100;

    private TextView packageNameText;
    private TextView versionText;
    private TextView applicationSizeText;
    private TextView dataSizeText;
    private TextView cacheSizeText;
    private TextView totalSizeText;
    private TextView targetSdkText;
    private TextView installDateText;
    private TextView updateDateText;


    private TextView permissionsText;
    private TextView servicesText;
    private TextView activitiesText;
    private TextView receiversText;

    /**
     * These formatted size strings start as "0 KB". PackageSizeObserver checks for that exact text
     * to decide whether the application size is still unknown.
     */
    private String applicationSize="0 KB";
    private String dataSize="0 KB";
    private String cacheSize="0 KB";
    private String totalSize="0 KB";
    /**
     * Code size in bytes, added to the data and cache bytes to get the total. It stays 0 if
     * neither onCreate nor the observer sets it.
     */
    private long codeSize=0;
    /**
     * Set by "backup and uninstall" and read when BackupTask ends. It is cleared when the task
     * ends or when the permission is denied.
     */
    private boolean backupPending=false;

    /**
     * Holds the activities, receivers and requested permissions. It stays null when the package
     * cannot be found, and onCreate then finishes.
     */
    private PackageInfo packageInfo;
    /**
     * Result of a second query that carries only services. It can be null on its own, and
     * showPackageDetails then shows the no-services text.
     */
    private PackageInfo packageInfoWithServices;

    /**
     * With the permission already held, the copy starts at once. Otherwise the result for request
     * code 11 arrives in onRequestPermissionsResult, which either starts the copy or clears
     * backupPending. THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead
     * of queueing it on the serial executor.
     */
    private void backupApk() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            ActivityCompat.requestPermissions(App_Details_Activity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},11);
        }
    }


    /**
     * Looks up getPackageSizeInfo(String, IPackageStatsObserver) by reflection on the runtime
     * class of the PackageManager and invokes it. The sizes come back later in
     * PackageSizeObserver, not as a return value. Any reflection failure is only printed, so the
     * size fields keep what onCreate set.
     */
    private void loadPackageSize(String packageName) {
        PackageManager packageManager=getPackageManager();
        Method getPackageSizeInfoMethod;
        try {
            getPackageSizeInfoMethod=packageManager.getClass().getMethod("getPackageSizeInfo",String.class, IPackageStatsObserver.class);
            getPackageSizeInfoMethod.invoke(packageManager,packageName,new PackageSizeObserver());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout.
     */
    private void bindViews(){
        packageNameText = findViewById(R.id.textViewPackageName);
        versionText = findViewById(R.id.textViewVersion);
        applicationSizeText = findViewById(R.id.textViewApplication);
        dataSizeText = findViewById(R.id.textViewData);
        cacheSizeText = findViewById(R.id.textViewCache);
        totalSizeText = findViewById(R.id.textViewTotal);
        targetSdkText = findViewById(R.id.textViewTargetSDK);
        installDateText = findViewById(R.id.textViewInstallationDate);
        updateDateText = findViewById(R.id.textViewUpdatedDate);


        permissionsText = findViewById(R.id.LinearLayoutPermissions);
        servicesText = findViewById(R.id.LinearLayoutServices);
        activitiesText = findViewById(R.id.LinearLayoutActivities);
        receiversText = findViewById(R.id.LinearLayoutReceiver);

        ImageView settingsIcon = findViewById(R.id.ImageViewSettings);
        ImageView playstoreIcon = findViewById(R.id.ImageViewPlayStore);
        ImageView uninstallIcon = findViewById(R.id.ImageViewUninstall);
        ImageView backupIcon = findViewById(R.id.ImageViewBackup);
        ImageView shareIcon = findViewById(R.id.ImageViewShare);

        TextView settingsText = findViewById(R.id.TextViewSettings);
        TextView playstoreText = findViewById(R.id.TextViewPlayStore);
        TextView uninstallText = findViewById(R.id.TextViewUninstall);
        TextView backupText = findViewById(R.id.TextViewBackup);
        TextView shareText = findViewById(R.id.TextViewShare);

        RelativeLayout settingsContainer = findViewById(R.id.LinearSettings);
        RelativeLayout playstoreContainer = findViewById(R.id.LinearPlayStore);
        RelativeLayout uninstallContainer = findViewById(R.id.LinearUninstall);
        RelativeLayout backupContainer = findViewById(R.id.LinearBackup);
        RelativeLayout shareContainer = findViewById(R.id.LinearShare);

        settingsContainer.setOnClickListener(this);
        playstoreContainer.setOnClickListener(this);
        uninstallContainer.setOnClickListener(this);
        backupContainer.setOnClickListener(this);
        shareContainer.setOnClickListener(this);

        // The saved colour tints the five action icons and their labels, with colorPrimary passed
        // as the fallback argument.
        int selectedColor = AppUtils.getPrefInt(App_Details_Activity.this,"selected_app_color", ContextCompat.getColor(App_Details_Activity.this, R.color.colorPrimary));

        settingsIcon.setColorFilter(selectedColor);
        playstoreIcon.setColorFilter(selectedColor);
        backupIcon.setColorFilter(selectedColor);
        shareIcon.setColorFilter(selectedColor);
        uninstallIcon.setColorFilter(selectedColor);

        settingsText.setTextColor(selectedColor);
        playstoreText.setTextColor(selectedColor);
        uninstallText.setTextColor(selectedColor);
        backupText.setTextColor(selectedColor);
        shareText.setTextColor(selectedColor);

    }
    /**
     * Needs a non-null packageInfo and bound views. The size lines first show what onCreate found,
     * and PackageSizeObserver replaces them later.
     */
    private void showPackageDetails(){
        packageNameText.setText(packageInfo.packageName);
        versionText.setText(packageInfo.versionName+" ("+packageInfo.versionCode+")");
        applicationSizeText.setText(getString(R.string.application)+" "+ applicationSize);
        dataSizeText.setText(getString(R.string.data)+" "+ dataSize);
        cacheSizeText.setText(getString(R.string.cache)+" "+ cacheSize);
        totalSizeText.setText(getString(R.string.total)+" "+ totalSize);
        targetSdkText.setText(String.valueOf(packageInfo.applicationInfo.targetSdkVersion));
        installDateText.setText(formatDate(packageInfo.firstInstallTime));
        updateDateText.setText(formatDate(packageInfo.lastUpdateTime));

        // Each list below is built the same way: items are joined as "- A\n- B", a null array
        // gives the matching "not found" text, and an empty array leaves the view blank. For
        // example, permissions ["A","B"] give "- A\n- B".
        String permissionsString="";
        String[] requestedPermissions=packageInfo.requestedPermissions;
        if(requestedPermissions!=null){
            for(int i=0;i<requestedPermissions.length;i++){
                if(i==0){
                    permissionsString="- "+requestedPermissions[i];
                }else{
                    permissionsString=permissionsString+"\n- "+requestedPermissions[i];
                }

            }

            permissionsText.setText(permissionsString);
        }else{
            permissionsText.setText(getString(R.string.no_permissions_found));
        }

        // Both checks are needed because services come from the separate query, which may not have
        // run or may have returned no services.
        if(packageInfoWithServices!=null && packageInfoWithServices.services!=null) {
            String servicesString = "";
            ServiceInfo[] servicesInfo =packageInfoWithServices.services;
            for(int i=0;i<servicesInfo.length;i++){
                if(i==0){
                    servicesString="- "+servicesInfo[i].name;
                }else{
                    servicesString=servicesString+"\n- "+servicesInfo[i].name;
                }

            }
            servicesText.setText(servicesString);
        }else{
            servicesText.setText(getString(R.string.no_services_found));
        }

        String activitiesString="";
        ActivityInfo[] activityInfo = packageInfo.activities;
        if(activityInfo!=null){
            for(int i=0;i<activityInfo.length;i++){
                if(i==0){
                    activitiesString="- "+activityInfo[i].name;
                }else{
                    activitiesString=activitiesString+"\n- "+activityInfo[i].name;
                }

            }
            activitiesText.setText(activitiesString);
        }else{
            activitiesText.setText(getString(R.string.no_activities_found));
        }

        String receiversString="";
        ActivityInfo[] receiversInfo = packageInfo.receivers;
        if(receiversInfo!=null){
            for(int i=0;i<receiversInfo.length;i++){
                if(i==0){
                    receiversString="- "+receiversInfo[i].name;
                }else{
                    receiversString=receiversString+"\n- "+receiversInfo[i].name;
                }

            }
            receiversText.setText(receiversString);
        }else{
            receiversText.setText(getString(R.string.no_receivers_found));
        }



    }

    /**
     * Maps a saved colour number from 0 to 23 to a style, with 0 going to the unsuffixed
     * AppThemeForAll. Any other number sets no theme, so the activity keeps the one it started
     * with. setTheme only affects views inflated afterwards, so this must run before
     * setContentView.
     */
    private void applyThemeColor() {
        int color= AppUtils.getPrefInt(this,"selected_app_color_number",0);
        if(color==0){
            setTheme(R.style.AppThemeForAll);
        }
        if(color==1){
            setTheme(R.style.AppThemeForAll1);
        }
        if(color==2){
            setTheme(R.style.AppThemeForAll2);
        }
        if(color==3){
            setTheme(R.style.AppThemeForAll3);
        }
        if(color==4){
            setTheme(R.style.AppThemeForAll4);
        }if(color==5){
            setTheme(R.style.AppThemeForAll5);
        }if(color==6){
            setTheme(R.style.AppThemeForAll6);
        }
        if(color==7){
            setTheme(R.style.AppThemeForAll7);
        }
        if(color==8){
            setTheme(R.style.AppThemeForAll8);
        }
        if(color==9){
            setTheme(R.style.AppThemeForAll9);
        }
        if(color==10){
            setTheme(R.style.AppThemeForAll10);
        }
        if(color==11){
            setTheme(R.style.AppThemeForAll11);
        }if(color==12){
            setTheme(R.style.AppThemeForAll12);
        }
        if(color==13){
            setTheme(R.style.AppThemeForAll13);
        }
        if(color==14){
            setTheme(R.style.AppThemeForAll14);
        }
        if(color==15){
            setTheme(R.style.AppThemeForAll15);
        }


        if(color==16){
            setTheme(R.style.AppThemeForAll16);
        }if(color==17){
            setTheme(R.style.AppThemeForAll17);
        }
        if(color==18){
            setTheme(R.style.AppThemeForAll18);
        }
        if(color==19){
            setTheme(R.style.AppThemeForAll19);
        }
        if(color==20){
            setTheme(R.style.AppThemeForAll20);
        }if(color==21){
            setTheme(R.style.AppThemeForAll21);
        }
        if(color==22){
            setTheme(R.style.AppThemeForAll22);
        }
        if(color==23){
            setTheme(R.style.AppThemeForAll23);
        }

    }

    private void openAppSettings(String packageName){
        final int apiLevel= Build.VERSION.SDK_INT;
        Intent intent=new Intent();
        // From Gingerbread the public app-details settings action is used. Older releases open the
        // settings class directly, and the name of the extra depends on whether the level is Froyo.
        if(apiLevel>=Build.VERSION_CODES.GINGERBREAD){
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:"+packageName));
        }else {
            final String packageNameExtra=apiLevel==Build.VERSION_CODES.FROYO?"pkg":"com.android.settings.ApplicationPkgName";

            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(packageNameExtra,packageName);
        }
        startActivity(intent);
    }

    /**
     * The OK button has an empty listener because an AlertDialog closes itself when one of its
     * buttons is pressed.
     */
    private void showBackupSuccessDialog() {
        new AlertDialog.Builder(App_Details_Activity.this)
                .setMessage(getString(R.string.successfully_backup_apk))
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Tries the market: URI for the store app first. When no activity handles it, the
     * ActivityNotFoundException falls back to the web address of the same listing.
     */
    private void openPlayStore(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageInfo.packageName)));
        }catch (ActivityNotFoundException e){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageInfo.packageName)));
        }
    }
    /**
     * Sends the installed APK itself, read from publicSourceDir, as a file: URI with the APK MIME
     * type. The chooser lets the user pick the receiving app.
     */
    private void shareApk() {
        File file = new File(packageInfo.applicationInfo.publicSourceDir);
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/vnd.android.package-archive");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Offers three choices. Neutral starts a backup and leaves the uninstall to
     * BackupTask.onPostExecute, after a successful copy. Negative only closes the dialog. Positive
     * uninstalls at once, without a copy.
     */
    private void showUninstallDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.uninstall_application));
        dialog.setMessage(getString(R.string.uninstall_application_description));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL ,getString(R.string.backup_and_uninstall), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                // Set before backupApk so the flag is already in place when the task's
                // onPostExecute reads it.
                backupPending=true;
                backupApk();
                dialog.dismiss();
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.uninstall), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                uninstallApp();
            }
        });
        dialog.show();
    }

    /**
     * EXTRA_RETURN_RESULT asks the uninstall screen to return a result code, which
     * onActivityResult checks under REQUEST_UNINSTALL.
     */
    private void uninstallApp() {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:"+packageInfo.packageName));
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        startActivityForResult(intent, REQUEST_UNINSTALL);
    }

    /**
     * Uses the 12-hour hh field and English day and month names, in the device's default time
     * zone. A new formatter is built on each call, so no SimpleDateFormat instance is shared.
     */
    public String formatDate(long timeStamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd yyyy hh:mm", Locale.ENGLISH);
        return dateFormat.format(new Date(timeStamp));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed uninstall leaves this screen, since the package it shows is then gone.
        // A cancelled or failed uninstall keeps the screen open.
        if(requestCode==REQUEST_UNINSTALL && resultCode==RESULT_OK){
            onBackPressed();
        }
    }

    /**
     * super finishes this activity as usual. ActivityHelper is then notified and MainActivity is
     * started explicitly, so leaving by Back or after an uninstall returns to MainActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.onActivityFinished();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * The ids match the five containers registered in bindViews; any other id does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.LinearSettings:
                openAppSettings(packageInfo.packageName);
                break;
            case R.id.LinearPlayStore:
                openPlayStore();
                break;

            case R.id.LinearUninstall:
                showUninstallDialog();
                break;
            case R.id.LinearBackup:
                backupApk();
                break;
            case R.id.LinearShare:
                shareApk();
                break;
        }
    }

    /**
     * Receives the result of the reflective getPackageSizeInfo call. It writes the outer
     * activity's size fields, then posts the text updates with runOnUiThread, so the views change
     * on the main thread whichever thread delivers this callback.
     */
    private class PackageSizeObserver extends IPackageStatsObserver.Stub {

        @Override
        public void onGetStatsCompleted(final PackageStats stats, boolean succeeded) throws RemoteException {
            // A package that could not be measured, such as one no longer installed, keeps the
            // sizes it has.
            if(!succeeded)
                return;

            Log.w("Package Name",""+stats.packageName);

            // The application size found in onCreate is kept. Only when that lookup produced
            // nothing does the observer's codeSize fill in both the text and the byte count.
            if(applicationSize.equals("0 KB")){
                App_Details_Activity.this.applicationSize=AppUtils.formatSize(stats.codeSize);
                App_Details_Activity.this.codeSize=stats.codeSize;
            }

            // Internal and external cache are shown as one figure; for example, a cacheSize of
            // 300000 plus an externalCacheSize of 100000 gives 400000 bytes.
            long cacheSize=stats.cacheSize+stats.externalCacheSize;

            // For example, a dataSize of 2000000, a cache of 400000 and a codeSize of 5000000 give
            // 7400000 bytes, which formatSize turns into the total text.
            long totalSize=stats.dataSize+cacheSize+App_Details_Activity.this.codeSize;

            App_Details_Activity.this.dataSize=AppUtils.formatSize(stats.dataSize);
            App_Details_Activity.this.cacheSize=AppUtils.formatSize(cacheSize);
            App_Details_Activity.this.totalSize=AppUtils.formatSize(totalSize);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    applicationSizeText.setText(getString(R.string.application)+" "+ applicationSize);
                    dataSizeText.setText(getString(R.string.data)+" "+ dataSize);
                    // The outer-qualified names are needed here because the local cacheSize and
                    // totalSize longs shadow the String fields of the same names.
                    cacheSizeText.setText(getString(R.string.cache)+" "+ App_Details_Activity.this.cacheSize);
                    totalSizeText.setText(getString(R.string.total)+" "+ App_Details_Activity.this.totalSize);
                }
            });

        }
    }


    /**
     * Copies the APK in 1024-byte reads and reports progress in a horizontal dialog. When the copy
     * succeeds it shows the success dialog, after first starting the uninstall if one is pending;
     * when it fails it only says so.
     */
    private class BackupTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Counts the reads since the last progress report and goes back to 0 after each report.
         */
        int progressCounter=0;
        ProgressDialog progressDialog;
        /**
         * copiedBytes is written in doInBackground and read in onProgressUpdate on the main
         * thread. totalBytes is the length of the source file.
         */
        long copiedBytes;
        long totalBytes;

        @Override
        protected String doInBackground(Integer... integers) {
            File inFile=new File(packageInfo.applicationInfo.publicSourceDir);
            // A "/" in the label would lead the file out of the backup folder.
            String appName=getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString().replace("/","_");
            File outFile = new File(BackupPaths.STORAGE_PATH +"/apkSharerBackup/"+appName+".apk");
            // Creates the backup folder if it is missing, so FileOutputStream can open a file
            // inside it.
            outFile.getParentFile().mkdirs();
            copiedBytes=0;
            totalBytes=inFile.length();

            // Never overwrites an existing backup. When "Name.apk" exists, it tries "Name(0).apk",
            // then "Name(1).apk" and so on until a free name is found.
            if(outFile.exists()){
                int counter=0;
                do{
                    outFile = new File(BackupPaths.STORAGE_PATH +"/apkSharerBackup/"+appName+"("+counter+")"+".apk");
                    counter++;
                }while (outFile.exists());
            }
            // try-with-resources closes both streams whether the copy ends normally or by
            // IOException.
            try (InputStream in = new FileInputStream(inFile);
                 OutputStream out = new FileOutputStream(outFile)) {

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop, and each pass writes
                // exactly the bytes that were read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    copiedBytes+=len;
                    progressCounter++;
                    // Progress is reported every 1000 reads, which is about every 1024000 bytes
                    // when the reads are full, so the main thread gets few updates. The last
                    // partial stretch is never reported, but the dialog is dismissed at the end
                    // anyway.
                    if(progressCounter>=1000) {
                        publishProgress((int) copiedBytes);
                        progressCounter=0;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // null is the failure signal that onPostExecute turns into the toast.
                return null;
            }
            return "Task Completed.";
        }

        @Override
        protected void onPostExecute(String result) {
            // The flag set by "backup and uninstall" makes the uninstall start only after the copy
            // has succeeded. It is cleared here so a later plain backup does not uninstall.
            if(backupPending && result!=null)
                uninstallApp();
            backupPending=false;
            progressDialog.dismiss();
            if(result!=null)
                showBackupSuccessDialog();
            else
                Toast.makeText(App_Details_Activity.this,"Could not copy the apk file",Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // For example, 1024000 bytes copied of 4096000 gives 25.0, so the string is "25.0" and
            // the dialog shows 25.
            String percentage=String.valueOf(values[0]*100.0F/(int)totalBytes);
            // The percentage is a float; only the part before the decimal point is used.
            progressDialog.setProgress(Integer.parseInt(percentage.substring(0,percentage.indexOf("."))));
        }

        @Override
        protected void onPreExecute() {
            // Created on the main thread before doInBackground starts. It is not cancelable, so
            // onPostExecute is the only place that closes it.
            progressDialog = new ProgressDialog(App_Details_Activity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMessage("Copying...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so the chosen style applies to the inflated layout.
        applyThemeColor();
        setContentView(R.layout.activity_app_details);
        // ActivityHelper is built with this activity, and onBackPressed later calls its
        // onActivityFinished.
        new ActivityHelper(this);


        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        Bundle extras=getIntent().getExtras();
        if(extras!=null){
            String packageName=extras.getString("PACKAGE_NAME");

            try {
                // Both sizes come from AppUtils before the observer query starts. A
                // NameNotFoundException leaves the default values in place.
                applicationSize=AppUtils.getApkSize(this,packageName);
                codeSize=AppUtils.getApkSizeBytes(this,packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Keeps the field non-null, because PackageSizeObserver calls equals on
            // applicationSize.
            if(applicationSize==null)
                applicationSize="0 KB";
            // Started before the views are bound; its result arrives asynchronously through
            // PackageSizeObserver.
            loadPackageSize(packageName);

            try {
                // Activities, receivers and permissions come from one call, and services from a
                // second. If the first call throws, the second never runs and both fields stay
                // null.
                packageInfo = getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
                packageInfoWithServices = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // With no package name, or a package uninstalled since it was listed, there is nothing to show.
        if(packageInfo==null){
            finish();
            return;
        }
        setTitle(getPackageManager().getApplicationLabel(packageInfo.applicationInfo));
        bindViews();
        showPackageDetails();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes the activity, without the MainActivity start that
        // onBackPressed adds.
        if(item.getItemId()==android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 11 is the request code passed to requestPermissions in backupApk.
        if(requestCode==11){
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                new BackupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                // A denial clears the flag so that a later plain backup does not start an
                // uninstall.
                backupPending=false;
                Toast.makeText(this,getString(R.string.app_name)+" needs WRITE_EXTERNAL_STORAGE permission to copy apk files",Toast.LENGTH_LONG).show();
            }
        }    }
}
