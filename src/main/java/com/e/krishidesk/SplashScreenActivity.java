/*
 * Launch screen that prepares the local SQLite database, wipes two preference files and then, when
 * a network is present, sends one sync request to the server. The request is a positional JSON
 * array built from the active user row, the configuration row, the app version code, the WLAN MAC,
 * a per-install UUID and any stored user interactions, URL-encoded twice. SyncTask posts it off
 * the main thread, and its onPostExecute rewrites the merchant, merchant meta, unit, user-defined
 * type, territory and configuration tables before navigateToHome picks the next screen by user
 * type. Without a network a connect panel is shown instead. Each launch also registers a repeating
 * broadcast alarm.
 */
package com.e.krishidesk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import androidx.appcompat.app.AppCompatDelegate;
import api.AgriDatabaseHelper;
import api.ApiClient;
import api.ApiConfig;
import api.BooleanUtils;
import api.DeviceUtils;
import util.UrlBuilder;

import ss.krishidesk.R;

public class SplashScreenActivity extends BaseActivity {
    /**
     * Location fields; onPostExecute fills them from the stored configuration row and writes them
     * back when it rebuilds that row.
     */
    public String pincode = "";
    public String state = "";
    public String district = "";
    public String taluk = "";
    public ProgressBar progressBar;
    public SQLiteDatabase database;

    public ImageView logo;
    public Button ConnectButton;
    public Button updateButton;
    public LinearLayout internet;
    public RelativeLayout update;
    /**
     * onCreate never reads usertype, so the request it builds carries the initial 0;
     * navigateToHome loads the real value.
     */
    public int userid = 0;
    public int usertype = 0;
    public String apikey = "";
    public String mobpin = "";
    public String hskey = "";
    /**
     * Sent as "0" and an empty lastsync when the configurations table has no row.
     */
    public String masterdata_flag = "0";
    public String lastsync = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Create the database schema, then release the helper
        SQLiteOpenHelper agriDatabaseHelper = new AgriDatabaseHelper(this);
        // Opening a helper for writing lets SQLiteOpenHelper create or upgrade its schema, which
        // the raw queries below expect to exist.
        agriDatabaseHelper.getWritableDatabase();
        agriDatabaseHelper.close();

        // This separate handle serves every query in this class, including those run in
        // SyncTask.onPostExecute.
        this.database = SplashScreenActivity.this.openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        SharedPreferences sharedpreferences = this.getSharedPreferences("MyPref", MODE_PRIVATE); //shared preferences with the key "MyPref"
        SharedPreferences homepage = this.getSharedPreferences("homepage", MODE_PRIVATE); //shared preferences with the key "homepage"
        SharedPreferences.Editor myPrefEditor = sharedpreferences.edit();
        SharedPreferences.Editor homepageEditor = homepage.edit();
        // Both preference files are emptied on every launch, before any other screen opens; apply
        // writes the empty state in the background.
        myPrefEditor.clear();
        homepageEditor.clear();
        myPrefEditor.apply();
        homepageEditor.apply();




        ConnectButton = (Button) findViewById(R.id.connect_internet);
        logo = (ImageView) findViewById(R.id.sc_logo);
        updateButton = (Button) findViewById(R.id.btn_update);
        internet = (LinearLayout) findViewById(R.id.internet_connection);
        update = (RelativeLayout) findViewById(R.id.update);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        Bundle bn = this.getIntent().getExtras();
        if (bn != null) {
            bn.getInt("notification");

        }

        // Tries the Play Store app URI first and falls back to the web page when no app can handle
        // it; the splash screen finishes either way.
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ss.krishidesk"));
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException anfe) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ss.krishidesk"));
                    startActivity(intent);
                }
                finish();
            }
        });

        //check whether device has internet connection
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null without a network, and a connection still being set up
        // also counts as online.
        Boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (BooleanUtils.unboxBoolean(isConnected)) {
            JSONArray array = new JSONArray();

            // Only the first active user row is read; with no active user the defaults (0 and
            // empty strings) are sent.
            Cursor c = this.database.rawQuery("SELECT userid,apikey, mobpin, hskey,displayname FROM users WHERE status=1", null);

            if (c.moveToFirst()) {
                userid = c.getInt(0);
                apikey = c.getString(1);
                mobpin = c.getString(2);
                hskey = c.getString(3);
            }

            c.close();

            //configurations
            Cursor cg = this.database.rawQuery("SELECT masterdata_flag,lastsync FROM configurations", null);

            // Only the first configuration row is read; onPostExecute keeps this table at a single
            // row by deleting it before reinserting.
            if (cg.moveToFirst()) {
                masterdata_flag = cg.getString(0);
                lastsync = cg.getString(1);
            }

            cg.close();


            //get version code
            int version = 0;
            try {
                // Stays 0 if the package lookup fails.
                version = SplashScreenActivity.this.getPackageManager()
                        .getPackageInfo(SplashScreenActivity.this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String mac = DeviceUtils.getWlanMacAddress();
            try {
                // The MAC is URL-encoded here and again with the whole array below, so its special
                // characters end up encoded more than once.
                mac = URLEncoder.encode(mac, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }


            //device UUID, created once and stored
            String deviceUuid;
            new AgriDatabaseHelper(SplashScreenActivity.this);
            // Reading and conditionally inserting under the class lock keeps any other code that
            // locks AgriDatabaseHelper.class from creating a second UUID between the read and the
            // insert.
            synchronized (AgriDatabaseHelper.class) {
                Cursor cur = this.database.rawQuery("select uuid from generalconfigurations1", null);
                if (cur.moveToFirst()) {
                    deviceUuid = cur.getString(cur.getColumnIndex("uuid"));
                } else {
                    deviceUuid = null;
                }
                cur.close();
                if (deviceUuid == null) {
                    deviceUuid = UUID.randomUUID().toString();
                    // randomUUID text holds only hex digits and hyphens, so plain concatenation
                    // inside quotes forms a valid literal.
                    this.database.execSQL("insert into generalconfigurations1 (uuid) values ('" + deviceUuid + "')");
                }
            }

            JSONArray userinteractions = new JSONArray();

            // Columns are read by position, so the first four columns of userinteractions must be
            // three integers and one text value in this order.
            Cursor uiq = this.database.rawQuery("SELECT *  FROM userinteractions", null);

            if (uiq.getCount() != 0) {
                while (uiq.moveToNext()) {
                    JSONObject interaction = new JSONObject();

                    try {
                        interaction.put("u", uiq.getInt(0));
                        interaction.put("b", uiq.getInt(1));
                        interaction.put("at", uiq.getInt(2));
                        interaction.put("t", uiq.getString(3));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A JSONException still leaves the partly filled object in the list.
                    userinteractions.put(interaction);
                }
            }

            uiq.close();


            // The server reads this array by position: 0 userid, 1 apikey, 2 mobpin, 3 usertype, 4
            // hskey, 5 masterdata_flag, 6 lastsync, 7 version, 8 mac, 9 UUID, 10 interactions.
            // Reordering these lines changes the request format.
            array.put(userid);
            array.put(apikey);
            array.put(mobpin);
            array.put(usertype);
            array.put(hskey);
            array.put(masterdata_flag);
            array.put(lastsync);
            array.put(version);
            array.put(mac);
            array.put(deviceUuid);
            array.put(userinteractions);


            String encodedArray = "";
            String encodedPayload = "";
            try {
                // The array is URL-encoded, wrapped as "c" in an object, and the whole object is
                // encoded again; a space becomes "+" in the first pass and "%2B" in the second.
                encodedArray = URLEncoder.encode(array.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject finalValue = new JSONObject();
            try {
                finalValue.put("c", encodedArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodedPayload = URLEncoder.encode(finalValue.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The action string is appended unchanged to the configured base URL.
            String url = UrlBuilder.build(new ApiConfig().baseUrl, "?action=aAHjg82ls4ixzw7oGm4GN2vukc");
            // The URL and payload arrive in doInBackground as params[0] and params[1].
            new SyncTask().execute(url, encodedPayload);
        } else {
            // No request is sent, so in this class navigateToHome is never reached on this launch.
            logo.setVisibility(View.GONE); //if no internet connection then splash logo is hidden
            internet.setVisibility(View.VISIBLE);
        }

        //click to settings page
        ConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system wireless settings screen; on return the splash screen does not
                // retry the connection itself.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                SplashScreenActivity.this.startActivity(intent);
            }
        });

        int sdk = Build.VERSION.SDK_INT;

        //schedule the alarm receiver
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intentAlarm = new Intent(this, alarmReceiver.class);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across launches, and
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        long initWaitTime = new ApiConfig().alarmDelay;
        long intervalWaitTime = new ApiConfig().alarmInterval;
        long designatedTime = calendar.getTimeInMillis() + initWaitTime;
        // First delivery is alarmDelay ms from now, then roughly every alarmInterval ms; RTC
        // alarms do not wake a sleeping device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, designatedTime, intervalWaitTime, alarmPendingIntent);

        if (sdk < Build.VERSION_CODES.M) {
            // Before API 23 an exact, device-waking alarm is requested for the same first time
            // with the same PendingIntent.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, designatedTime, alarmPendingIntent);
        } else if (sdk >= Build.VERSION_CODES.M) {
            // Re-registers the same PendingIntent with the same values, which replaces the alarm
            // set above with an identical one.
            alarmManager.setInexactRepeating(AlarmManager.RTC, designatedTime, intervalWaitTime, alarmPendingIntent);
        }
    }

    public void navigateToHome() {
        Bundle bundle = getIntent().getExtras();
        int start_pg = 0;
        int subs = 0;
        if (bundle != null) {
            start_pg = bundle.getInt("s");
            subs = bundle.getInt("c");
        }


        // If no active user exists, usertype keeps its earlier value, 0 on a first run, and the
        // homePageActivity branch is taken.
        Cursor c = this.database.rawQuery("SELECT userid,usertype FROM users where status=1", null);

        if (c.moveToFirst()) {
            userid = c.getInt(0);
            usertype = c.getInt(1);
        }
        c.close();

        // Only usertype 2 opens MainActivity; every other value opens homePageActivity.
        Intent homeIntent = (usertype==2)?new Intent(this, MainActivity.class):new Intent(SplashScreenActivity.this, homePageActivity.class);
        startActivity(homeIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing removes the splash screen from the back stack, so Back from home does not
        // return here.
        finish();


    }

    // Inserts all rows at once; if nothing was inserted, splits the rows in halves and retries each half
    public final void insertRowsBisect(List<String> rows, String table) {
        // Each row must already be a parenthesised value tuple in the table's column order; an
        // empty list returns at once.
        int size = rows.size();
        if (size == 0)
            return;
        // Save initial size
        int initialCount = AgriDatabaseHelper.getInstance(this).countRows(this.database, table);
        try {
            StringBuilder q = new StringBuilder("INSERT INTO " + table + " VALUES ");
            q.append(TextUtils.join(",", rows));
            String query = q.toString();
            // A multi-row INSERT is one SQLite statement, so one bad tuple makes the whole batch
            // insert nothing, and a statement too large for SQLite fails the same way.
            this.database.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: 8 rows with one bad row fail as a batch, split 4 and 4; the good half goes in
        // with one statement, the bad half splits 2 and 2, then 1 and 1, leaving 7 rows inserted
        // after 7 statements and the bad row dropped without notice.
        if (AgriDatabaseHelper.getInstance(this).countRows(this.database, table) == initialCount) {
            if (size == 1)
                return;
            // subList returns views of the caller's list, so the list must not be changed while
            // recursion runs.
            List<String> lh = rows.subList(0, size / 2);
            List<String> rh = rows.subList(size / 2, size);
            insertRowsBisect(lh, table);
            insertRowsBisect(rh, table);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so every database write in onPostExecute happens on the UI thread.
     */
    public class SyncTask extends AsyncTask<String, Object, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SplashScreenActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            String result = "0";

            String url = params[0];
            String payload = params[1];

            Log.d("nw", "Connecting");
            ApiClient apiClient = new ApiClient();
            // onPostExecute treats a null result or the text "0" as a failed request.
            result = apiClient.post(url, payload);
            Log.wtf("stream", result);

            return result;
        }

        @Override
        public void onPostExecute(String response) {
            if (response != null && !response.equals("0")) {
                try {
                    // The response must be a JSON array whose first element is an object; anything
                    // else ends in the JSONException branch and the error toast.
                    JSONArray array = new JSONArray(response);
                    SplashScreenActivity.this.progressBar.setVisibility(View.INVISIBLE);

                    if (array.length() != 0) {
                        JSONObject responseObj = array.getJSONObject(0);
                        // "s" is required: getBoolean throws when it is missing, which leads to
                        // the catch branch below. The optional flags default to false when absent.
                        Boolean success = responseObj.getBoolean("s");
                        Boolean logout = responseObj.has("logout") && responseObj.getBoolean("logout");
                        Boolean updateRequired = responseObj.has("bool") && responseObj.getBoolean("bool");

                        //app update
                        if (updateRequired) {
                            SplashScreenActivity.this.update.setVisibility(View.VISIBLE);
                            //get reference to the progress bar and hide it
                            final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progress);
                            mProgressBar.setVisibility(View.GONE);
                        } else if (success) {
                            String sync = responseObj.has("lastsync") ? responseObj.getString("lastsync") : "";
                            // sqlEscapeString wraps the value in single quotes and doubles any
                            // inner quote, so O'Neil becomes 'O''Neil'.
                            SplashScreenActivity.this.database.execSQL("update users set lastsync=" + DatabaseUtils.sqlEscapeString(sync) + " WHERE status=1");

                            //user defined types
                            JSONArray userDefinedTypes = responseObj.has("udtypes") ? responseObj.getJSONArray("udtypes") : new JSONArray();

                            //measurementunits
                            JSONArray mes_units = responseObj.has("munits") ? responseObj.getJSONArray("munits") : new JSONArray();

                            //delete the received merchant ids, then insert those whose status is 1 or 4 or whose flag is 1

                            //merchant details
                            JSONArray merchant = responseObj.has("merchant") ? responseObj.getJSONArray("merchant") : new JSONArray();

                            //merchant meta data
                            JSONArray merchant_meta = responseObj.has("merchantmeta") ? responseObj.getJSONArray("merchantmeta") : new JSONArray();

                            //variable for the list of merchant ids
                            ArrayList<String> merchantIds = new ArrayList<>();

                            //insert new merchants
                            if (merchant.length() > 0) {
                                List<String> merchantRows = new ArrayList<>();
                                SplashScreenActivity.this.database.beginTransaction();

                                for (int i = 0; i < merchant.length(); i++) {
                                    JSONObject merchantJson = merchant.getJSONObject(i);

                                    // Every received id is collected, even for merchants not
                                    // reinserted, so such a merchant is only deleted: mid 7 with
                                    // mstatus 2 and mflag 0 is removed locally and not added back.
                                    merchantIds.add(merchantJson.getInt("mid") + "");

                                    if(merchantJson.getInt("mstatus")==1 || merchantJson.getInt("mstatus")==4 || merchantJson.getInt("mflag")==1){

                                        StringBuilder row = new StringBuilder();

                                        row.append("(");
                                        // Values are positional and must match the merchants
                                        // column order; integers are sent as quoted literals and
                                        // left to SQLite's column affinity.
                                        row.append(TextUtils.join(",", new String[]{
                                                "'" + merchantJson.getInt("mid") + "'",
                                                "'" + merchantJson.getInt("mcat") + "'",
                                                DatabaseUtils.sqlEscapeString(merchantJson.getString("mcode")),
                                                "'" + merchantJson.getInt("oid") + "'",
                                                "'" + merchantJson.getInt("mstate") + "'",
                                                "'" + merchantJson.getInt("mdist") + "'",
                                                "'" + merchantJson.getInt("mtal") + "'",
                                                DatabaseUtils.sqlEscapeString(merchantJson.getString("mpin")),
                                                "'" + merchantJson.getInt("mstatus") + "'"
                                        }));
                                        row.append(")");
                                        merchantRows.add(row.toString());
                                    }
                                }

                                //delete existing merchants and merchant meta data with merchantIds values
                                if (merchantIds.size() > 0) {
                                    // Ids come from getInt, so the IN list contains only numbers
                                    // and commas.
                                    String list = TextUtils.join(", ", merchantIds);
                                    SplashScreenActivity.this.database.execSQL("delete from merchants where merchant_id in (" + list + ") ");
                                    // Meta rows for these merchants are deleted here, before the
                                    // merchantmeta block below inserts the received meta rows.
                                    SplashScreenActivity.this.database.execSQL("delete from merchantmeta where rel_fieldid in (" + list + ") ");
                                }

                                //insert merchant data
                                insertRowsBisect(merchantRows, "merchants");
                                SplashScreenActivity.this.database.setTransactionSuccessful();
                                SplashScreenActivity.this.database.endTransaction();
                            }

                            //insert merchant meta data
                            if (merchant_meta.length() > 0) {
                                List<String> insertMeta = new ArrayList<>();
                                SplashScreenActivity.this.database.beginTransaction();
                                for (int i = 0; i < merchant_meta.length(); i++) {
                                    JSONObject metaJson = merchant_meta.getJSONObject(i);
                                    StringBuilder row = new StringBuilder();
                                    row.append("(");
                                    row.append(TextUtils.join(",", new String[]{
                                            "'" + metaJson.getInt("meta_id") + "'",
                                            "'" + metaJson.getInt("rfid") + "'",
                                            "'" + metaJson.getInt("rpid") + "'",
                                            DatabaseUtils.sqlEscapeString(metaJson.getString("pval"))
                                    }));
                                    row.append(")");

                                    insertMeta.add(row.toString());
                                }
                                // Without a merchant array no meta rows are deleted first, so
                                // these inserts are added to the existing merchantmeta rows.
                                insertRowsBisect(insertMeta, "merchantmeta");
                                SplashScreenActivity.this.database.setTransactionSuccessful();
                                SplashScreenActivity.this.database.endTransaction();
                            }

                            //insert measurement units
                            if (mes_units.length() > 0) {
                                // The delete runs before beginTransaction, so it commits on its
                                // own even if every row then fails; an empty units array leaves
                                // the old rows in place.
                                SplashScreenActivity.this.database.execSQL("delete from measurementunits");
                                List<String> measurrows = new ArrayList<>();
                                SplashScreenActivity.this.database.beginTransaction();

                                for (int i = 0; i < mes_units.length(); i++) {
                                    JSONObject mesunt = mes_units.getJSONObject(i);
                                    StringBuilder row = new StringBuilder();
                                    row.append("(");
                                    row.append(TextUtils.join(",", new String[]{
                                            "'" + mesunt.getInt("id") + "'",
                                            DatabaseUtils.sqlEscapeString(mesunt.getString("unit_name")),
                                            "'" + mesunt.getInt("unit_type") + "'",
                                            DatabaseUtils.sqlEscapeString(mesunt.getString("unit_symbol")),
                                            DatabaseUtils.sqlEscapeString(mesunt.getString("unit_alias")),
                                            "'" + mesunt.getInt("dec_position") + "'",
                                            DatabaseUtils.sqlEscapeString(mesunt.getString("conversion_value")),
                                            "'" + mesunt.getInt("std_unit") + "'",
                                            "'" + mesunt.getInt("parent_id") + "'"
                                    }));
                                    row.append(")");
                                    measurrows.add(row.toString());
                                }
                                insertRowsBisect(measurrows, "measurementunits");
                                SplashScreenActivity.this.database.setTransactionSuccessful();
                                SplashScreenActivity.this.database.endTransaction();
                            }

                            if (userDefinedTypes.length() > 0) {
                                // As with units, old rows are cleared outside the transaction and
                                // only when the response carries at least one row.
                                SplashScreenActivity.this.database.execSQL("delete from userdefinedtypes");
                                List<String> usr_def_rows = new ArrayList<>();
                                SplashScreenActivity.this.database.beginTransaction();

                                for (int i = 0; i < userDefinedTypes.length(); i++) {
                                    JSONObject caste = userDefinedTypes.getJSONObject(i);
                                    StringBuilder row = new StringBuilder();
                                    row.append("(");
                                    row.append(TextUtils.join(",", new String[]{
                                            "'" + caste.getInt("i") + "'",
                                            DatabaseUtils.sqlEscapeString(caste.getString("d")),
                                            DatabaseUtils.sqlEscapeString(caste.getString("dkn")),
                                            DatabaseUtils.sqlEscapeString(caste.getString("c")),
                                            "'" + caste.getInt("p") + "'",
                                            DatabaseUtils.sqlEscapeString(caste.getString("r")),
                                            DatabaseUtils.sqlEscapeString(caste.getString("o"))
                                    }));
                                    row.append(")");
                                    usr_def_rows.add(row.toString());
                                }
                                insertRowsBisect(usr_def_rows, "userdefinedtypes");
                                SplashScreenActivity.this.database.setTransactionSuccessful();
                                SplashScreenActivity.this.database.endTransaction();
                            }

                            //territory details


                            JSONArray territory = responseObj.has("teritorries") ? responseObj.getJSONArray("teritorries") : new JSONArray();

                            if (territory.length() > 0) {
                                SplashScreenActivity.this.database.execSQL("delete from territorydetails");
                                List<String> territoryrows = new ArrayList<>();
                                SplashScreenActivity.this.database.beginTransaction();

                                for (int i = 0; i < territory.length(); i++) {
                                    JSONObject territoryJson = territory.getJSONObject(i);
                                    StringBuilder row = new StringBuilder();
                                    row.append("(");
                                    row.append(TextUtils.join(",", new String[]{
                                            "'" + territoryJson.getInt("id") + "'",
                                            "'" + territoryJson.getInt("tid") + "'",
                                            "'" + territoryJson.getInt("pid") + "'",
                                            DatabaseUtils.sqlEscapeString(territoryJson.getString("tname")),
                                            DatabaseUtils.sqlEscapeString(territoryJson.getString("tc")),
                                            DatabaseUtils.sqlEscapeString(territoryJson.getString("pc"))
                                    }));
                                    row.append(")");
                                    territoryrows.add(row.toString());
                                }
                                insertRowsBisect(territoryrows, "territorydetails");
                                SplashScreenActivity.this.database.setTransactionSuccessful();
                                SplashScreenActivity.this.database.endTransaction();
                            }


                            // The response's "mflag" survives only when configurations has no row,
                            // because a stored row overwrites it below.
                            String mdata_flag = responseObj.has("mflag") ? responseObj.getString("mflag") : "0";

                            // keep the stored configuration values
                            Cursor configCursor = SplashScreenActivity.this.database.rawQuery("SELECT masterdata_flag,lastsync,pincode,state," +
                                    "district,taluk FROM configurations", null);
                            if (configCursor.moveToFirst()) {
                                mdata_flag = configCursor.getString(0);
                                SplashScreenActivity.this.lastsync = configCursor.getString(1);
                                SplashScreenActivity.this.pincode = configCursor.getString(2);
                                SplashScreenActivity.this.state = configCursor.getString(3);
                                SplashScreenActivity.this.district = configCursor.getString(4);
                                SplashScreenActivity.this.taluk = configCursor.getString(5);
                            }
                            configCursor.close();

                            // Configurations is cleared and rebuilt as one row holding the new
                            // lastsync and the preserved location values.
                            SplashScreenActivity.this.database.execSQL("delete from configurations");
                            SplashScreenActivity.this.database.execSQL("INSERT INTO configurations VALUES(" + DatabaseUtils.sqlEscapeString(String.valueOf(mdata_flag)) + "," + DatabaseUtils.sqlEscapeString(sync) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(SplashScreenActivity.this.state)) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(SplashScreenActivity.this.district)) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(SplashScreenActivity.this.taluk)) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(SplashScreenActivity.this.pincode)) + ");");
                            // The stored interactions were sent in this request, so they are
                            // cleared only after a successful response.
                            SplashScreenActivity.this.database.execSQL("delete from userinteractions ");
                            SplashScreenActivity.this.navigateToHome();
                        } else {
                            // A declined request shows the server's "m" text in a dialog that
                            // cannot be cancelled; OK only closes it and the user stays on the
                            // splash screen.
                            AlertDialog.Builder alert = new AlertDialog.Builder(SplashScreenActivity.this);
                            alert.setMessage(responseObj.getString("m"));
                            alert.setCancelable(false);
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alert.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A row that breaks off its insert loop leaves that transaction open.
                    if (SplashScreenActivity.this.database.inTransaction()) {
                        SplashScreenActivity.this.database.endTransaction();
                    }
                    // The user stays on the splash screen; no navigation happens after a parse
                    // failure.
                    Toast.makeText(SplashScreenActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached for a null or "0" result from doInBackground; the progress bar stays
                // visible.
                Toast.makeText(SplashScreenActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
