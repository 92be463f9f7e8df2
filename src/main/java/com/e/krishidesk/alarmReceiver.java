/*
 * On each broadcast, copies the app's erp_agri SQLite database into a timestamped file under a
 * Krishidesk folder in the app's internal files directory. Then, if a network is connected or
 * connecting and no foreground process lists this package, it asks UserSyncManager to sync user
 * data. The backup and the sync sit in separate try blocks, so a failed copy still lets the sync
 * step run. The received context is kept in a field for the second step.
 */
package com.e.krishidesk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import api.UserSyncManager;

public class alarmReceiver extends BroadcastReceiver {
    public alarmReceiver(){

        Log.d("g","Alarm BR called\n");
    }

    /**
     * Set on each receive that gets past the network check; true when no foreground process
     * includes this app's package.
     */
    public boolean appInBackground = false;
    public Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;

        try {
            File data = Environment.getDataDirectory();

           // Lives inside the app's internal files directory; if mkdirs fails, canWrite returns
           // false for the missing folder and the backup is skipped.
           File dirpath= new File(context.getFilesDir(),"Krishidesk");
            if(!dirpath.exists()){
                dirpath.mkdirs();
            }

            // Copy the local database to a timestamped backup file
            if (dirpath.canWrite()) {
                // yyyyMMddHHmmss gives 14 digits, so names sort by time; two receives in the same
                // second give the same name, and the later copy overwrites the earlier one.
                String backupDBPath = "db_"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".db";
                // The "erp_agri" database that the activities open with openOrCreateDatabase, where
                // the system keeps it for this app and user.
                File currentDB = context.getDatabasePath("erp_agri");
                File backupDB = new File(dirpath, backupDBPath);
                if (currentDB.exists()) {
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                        // Copies src.size() bytes to position 0 of the new file;
                        // try-with-resources closes both channels even if the copy throws.
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            Log.d("s",String.valueOf(e.getMessage()));
        }

        Log.d("gggg1","Alarm BR called"+"\n");

        try {
            ConnectivityManager cm =(ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            Boolean isOnline = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (isOnline){

                Log.d("gggg","Alarm BR called2"+"\n");
                Context appContext = this.context;

                // The app counts as in the background unless one of its packages runs in the foreground
                boolean isInBackground = true;
                try {

                    ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                    // getRunningAppProcesses can return null, in which case the loop is skipped
                    // and the app stays treated as in the background.
                    if (runningProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                for (String activeProcess : processInfo.pkgList) {
                                    if (activeProcess.equals(appContext.getPackageName())) {
                                        isInBackground = false;
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {
                }
                appInBackground = isInBackground;

                Log.d("hhhhkkk",""+appInBackground);
                // Syncing runs only while the app is not in the foreground.
                if (appInBackground){
                    if(isOnline){

                        new UserSyncManager().syncUserData(context);
                    }
                }
            } else {
                return;
            }

        }catch (Exception e){
            e.printStackTrace();
        }



        // Reached after the sync step or a caught exception, but not when offline, because that
        // branch returns first.
        Log.d("gggg","Alarm BR called3"+"\n");



    }
}
