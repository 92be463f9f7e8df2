/*
 * Reads the active user's credentials and app state from the local database, sends them to the
 * server in a background task, and turns the reply into system notifications. syncUserData has to
 * run first: it stores the context and opens db in fields that SyncResponseTask.onPostExecute
 * later uses, and every path through onPostExecute closes that handle. The request is a positional
 * JSON array that is URL-encoded, wrapped in an object under key "c", and then URL-encoded again.
 * Reply entries of type 1, 2 and 3 each post under their own fixed notification id, so a later
 * entry of the same type replaces an earlier one.
 */
package api;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.e.krishidesk.SplashScreenActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;
import androidx.core.app.NotificationCompat;

/**
 * A single instance holds one sync at a time: its fields keep the values read from the database,
 * plus the last notification handled, for the inner task to use.
 */
public class UserSyncManager{


    /**
     * These defaults are sent as they are when no user row has status=1.
     */
    public int userId = 0;
    public String apiKey = "";
    public String mobPin = "";
    public int userType = 0;
    public int customerId = 0;
    public int merchantId = 0;
    public int versionCode = 0;
    /**
     * Copied from configurations and echoed back to the server in the request.
     */
    public String masterDataFlag = "";
    public String packageName = "";
    /**
     * These three fields are overwritten for each reply entry, so after the loop they describe
     * only the last entry handled.
     */
    public String notificationTitle;
    public String notificationContent;
    public int notificationType;
    /**
     * Opened in syncUserData and closed by SyncResponseTask once the reply is handled.
     */
    public SQLiteDatabase db;
    public Context context;
    public UserSyncManager()
    {

    }
    /**
     * Reads the user and configuration rows, adds the version code and the foreground state,
     * builds the encoded body, and starts the network task. It returns before any reply arrives.
     */
    public void syncUserData(Context context)
    {
        // This must be set before createNotificationChannel2 runs, because that method reads this
        // field.
        this.context = context;
        // This handle stays open until the reply arrives and is closed in onPostExecute.
        db = context.openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        JSONArray data = new JSONArray();
        // On Android 8.0 and later, notifications posted to channel "2" are only shown if the
        // channel exists, so it is registered before any reply can arrive.
        createNotificationChannel2();
        // Only the first row with status=1 is used. The column order here matches the indexes 0 to
        // 5 read below.
        Cursor cursor = db.rawQuery("SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1",null);
        if(cursor.moveToFirst())
        {
            userId = cursor.getInt(0);
            apiKey = cursor.getString(1);
            mobPin = cursor.getString(2);
            merchantId = cursor.getInt(3);
            customerId = cursor.getInt(4);
            userType = cursor.getInt(5);
        }
        cursor.close();
        // Only the first configurations row is read; with no row the flag stays "".
        Cursor configCursor = db.rawQuery("SELECT masterdata_flag FROM configurations",null);
        if(configCursor.moveToFirst())
        {
            masterDataFlag = configCursor.getString(0);
        }
        configCursor.close();
        // Used to build the store link for type-1 notifications; it is a fixed value rather than
        // context.getPackageName().
        packageName = "ss.krishidesk";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;

        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            // If the package lookup fails, the server receives 0 as the version.
            versionCode = 0;
        }

        String token = "";
        String deviceId = DeviceUtils.getWlanMacAddress();
        // Sent as the last array element so the server can tell whether the app was in the
        // foreground when it synced.
        boolean actInBg =  isAppInBackground(context);
        try {
            token = URLEncoder.encode(deviceId,"UTF-8");
        }catch (UnsupportedEncodingException e){e.printStackTrace();}

        // Slots are positional: 0 userId, 1 apiKey, 2 mobPin, 3 userType, 4 customerId, 5
        // merchantId, 6 an empty string, 7 masterDataFlag, 8 versionCode, 9 actInBg. Reordering
        // these calls changes what each slot carries.
        try {
            data.put(userId);
            data.put(apiKey);
            data.put(mobPin);
            data.put(userType);
            data.put(customerId);
            data.put(merchantId);
            data.put("");
            data.put(masterDataFlag);
            data.put(versionCode);
            data.put(actInBg);
            String encodedData = "";
            try {
                // The payload is encoded twice, here and again below; for example, a space becomes
                // "+" in the first pass and "%2B" in the second. If encoding fails, an empty
                // string is sent in its place.
                encodedData = URLEncoder.encode(data.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject requestObject = new JSONObject();
            requestObject.put("c", encodedData);
            String requestBody = "";
            try {
                requestBody = URLEncoder.encode(requestObject.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ApiConfig apiConfig = new ApiConfig();
            String devUrl = apiConfig.baseUrl;
            String subUrl = "Ys2XWJeJT87xyNhXYYqhLCEMyn";
            // The action value is passed exactly as given as the query parameter.
            String url = devUrl + "?action=" + subUrl;
            // execute runs doInBackground on a worker thread and then onPostExecute on the main
            // thread, where the notifications and the toast are shown.
            new SyncResponseTask().execute(url,requestBody);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Registers channel id "2", the id every builder in the task uses. Registering an existing id
     * again does not create a second channel.
     */
    public final void createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("2", name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    // True unless a foreground process lists this app's package
    private boolean isAppInBackground(final Context context) {
          // A NullPointerException anywhere in the check is treated as the app being in the
          // background.
          try {
              ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
              List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
              boolean isInBackground = true;
              // A null process list leaves the result true.
              if (runningProcesses != null) {
                  for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                      if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                          for (String activeProcess : processInfo.pkgList) {
                              if (activeProcess.equals(context.getPackageName())) {
                                  isInBackground = false;

                              }
                          }
                      }
                  }
              }
              return isInBackground;
          }catch (NullPointerException e)
          {
              return true;
          }
    }

    // Posts the sync request and shows the notifications listed in the reply
    public class SyncResponseTask extends AsyncTask<String,Void,String> {
        @Override
        public String doInBackground(String ... params) {
            String reply = "";
            String url;
            String body;
            url = params[0];
            body = params[1];
            Log.d("nw","Connecting");
            reply = new ApiClient().post(url, body);
            return reply;
        }

        @Override
        public void onPostExecute(String result) {

            JSONObject replyObject;
            JSONArray replyArray;
            // A null or "0" reply counts as a failed sync.
            if (result != null && !"0".equals(result)) {
                try {
                    // The reply must be a JSON array, and only its first object is read; an empty
                    // array shows nothing but still reaches the finally block.
                    replyArray = new JSONArray(result);
                    if ((replyArray.length()==0)) {

                    }else {
                            replyObject = replyArray.getJSONObject(0);
                            // getBoolean throws when "s" is missing, and the catch below ends
                            // handling; false skips every notification.
                            boolean status = replyObject.getBoolean("s");
                            if (status) {
                                JSONArray ndetails = new JSONArray();
                                // A reply without "ndetails" leaves an empty array, so the loop
                                // does nothing.
                                if(replyObject.has("ndetails")) {
                                     ndetails = replyObject.getJSONArray("ndetails");
                                }
                                if(replyObject.has("logout")) {
                                    boolean logout = replyObject.getBoolean("logout");
                                }
                                if(ndetails.length()>0){
                                    for(int j=0;j<ndetails.length();j++) {
                                        JSONObject currentDetail = ndetails.getJSONObject(j);
                                        // A missing title, content or type throws JSONException,
                                        // which stops the loop and skips the remaining entries.
                                        notificationTitle = currentDetail.getString("title");
                                        notificationContent = currentDetail.getString("content");
                                        notificationType = currentDetail.getInt("type");
                                        if (notificationType == 1) {
                                            Intent storeIntent = null;
                                            try {
                                                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                                            } catch (android.content.ActivityNotFoundException e) {
                                                storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                            }

                                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                            stackBuilder.addParentStack(SplashScreenActivity.class);
                                            stackBuilder.addNextIntent(storeIntent);
                                            // Request code 0 with FLAG_UPDATE_CURRENT reuses a
                                            // matching existing PendingIntent and refreshes its
                                            // extras instead of adding a new one.
                                            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                                            int smallIcon = R.drawable.ic_baseline_system_update_24;
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2");
                                            builder.setContentTitle(notificationTitle);
                                            builder.setContentText(notificationContent);
                                            builder.setTicker("");
                                            builder.setSmallIcon(smallIcon);
                                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.modifyimg);
                                            builder.setLargeIcon(bitmap);
                                            builder.setContentIntent(pendingIntent);
                                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                            bigTextStyle.bigText("Tap for more option...");
                                            builder.setStyle(bigTextStyle);
                                            builder.setAutoCancel(true);
                                            Notification notification = builder.build();
                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.
                                                    NOTIFICATION_SERVICE);
                                            // Each type-1 entry posts under id 10, so only the
                                            // latest update prompt stays visible.
                                            int notificationTag = 10;
                                            notificationManager.notify(notificationTag, notification);
                                        }
                                        if (notificationType == 2) {
                                            int smallIcon = R.drawable.ic_baseline_price_change_24;
                                            // Type 2 opens SplashScreenActivity with the extra
                                            // "notification" set to the string "1".
                                            Intent intent = new Intent(context, SplashScreenActivity.class);
                                            intent.putExtra("notification", "1");
                                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                            stackBuilder.addParentStack(SplashScreenActivity.class);
                                            stackBuilder.addNextIntent(intent);
                                            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2");
                                            builder.setContentTitle(notificationTitle);
                                            builder.setContentText(notificationContent);
                                            builder.setTicker("");
                                            builder.setSmallIcon(smallIcon);
                                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.modifyimg);
                                            builder.setLargeIcon(bitmap);
                                            builder.setContentIntent(pendingIntent);
                                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                            bigTextStyle.bigText("Tap for more option...");
                                            builder.setStyle(bigTextStyle);
                                            builder.setAutoCancel(true);

                                            Notification notification = builder.build();
                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.
                                                    NOTIFICATION_SERVICE);
                                            // Id 0 is shared by every type-2 entry, so each one
                                            // replaces the one before it.
                                            int notificationTag = 0;
                                            notificationManager.notify(notificationTag, notification);
                                        }
                                        if (notificationType == 3) {
                                            int smallIcon = R.drawable.ic_baseline_price_check_24;
                                            Intent intent = new Intent(context, SplashScreenActivity.class);
                                            // Here the extra is put as the int 1, not the string
                                            // "1" used for type 2.
                                            intent.putExtra("notification", 1);
                                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                            // Unlike types 1 and 2, no parent stack from the
                                            // manifest is added before the target intent.
                                            stackBuilder.addNextIntent(intent);
                                            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "2");
                                            builder.setContentTitle(notificationTitle);
                                            builder.setContentText(notificationContent);
                                            builder.setTicker("");
                                            builder.setSmallIcon(smallIcon);
                                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.modifyimg);
                                            builder.setLargeIcon(bitmap);
                                            builder.setContentIntent(pendingIntent);
                                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                            bigTextStyle.bigText("Tap for more option...");
                                            builder.setStyle(bigTextStyle);
                                            builder.setAutoCancel(true);

                                            Notification notification = builder.build();
                                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.
                                                    NOTIFICATION_SERVICE);
                                            // Type-3 entries share id 999, so they replace each
                                            // other but stay separate from types 1 and 2.
                                            int notificationTag = 999;
                                            notificationManager.notify(notificationTag, notification);
                                        }

                                    }
                                }
                                // The channel is registered again after the entries are handled;
                                // this does not change the notifications already posted.
                                createNotificationChannel2();
                            }
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // The finally block closes the shared handle whether parsing succeeded,
                        // found nothing, or threw.
                        db.close();
                    }
            }
            else
                {
                    // This branch lies outside the try, so it closes the handle itself; the toast
                    // uses the application context because the task may outlive the caller.
                    Toast.makeText(context.getApplicationContext(), "something went wrong try again..", Toast.LENGTH_SHORT).show();
                    db.close();
                }
            }
        }
}
