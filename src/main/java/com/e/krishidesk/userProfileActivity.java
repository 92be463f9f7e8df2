/*
 * Shows the active user's profile, fetched from the server, and keeps the raw field properties.
 * onCreate sets the edit button to open editUserProfileActivity. Then, when online, it reads the
 * active user's credentials from the local users table, URL-encodes them twice and runs
 * ProfileLoadTask with a progress dialog while the content layout is hidden. On a successful
 * reply, onPostExecute stores the "props" object in profileProps, calls populateField for each
 * entry of fieldNames to fill the matching TextView, and saves profileProps as a string in
 * SharedPreferences. Failures show the server's message in a dialog or a toast, and back and Up go
 * to the home or main screen.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.AgriDatabaseHelper;
import api.ApiConfig;
import api.AppPrefs;
import api.BooleanUtils;
import api.LogUtils;

import util.UrlBuilder;

public class userProfileActivity extends base.BaseActivity {
    public ImageView editButton;
    public LinearLayout contentLayout;
    public SQLiteDatabase db;
    /**
     * Maps each field name to the property object from the server's "props" reply, from which
     * populateField reads ft, p, r, ptid and cv. It is empty until the task succeeds.
     */
    public JSONObject profileProps = new JSONObject();
    /**
     * Each name is both a key into profileProps and the resource name of a TextView id, as the
     * R.id lookups in onCreate show. populateField depends on that match.
     */
    public String[] fieldNames = { "customer_name", "customer_gender", "customer_branch", "customer_email", "customer_address", "customer_district", "customer_state", "customer_taluk", "customer_pincode", "customer_location" };
    /**
     * Shown before the task runs and dismissed in onPostExecute. It stays null when offline.
     */
    public ProgressDialog progressDialog = null;
    public int userId = 0, userType = 0;
    /**
     * Filled from the users row with status=1 and sent in the request. The defaults are kept when
     * no such row exists.
     */
    public String merchantId = "", apiKey = "", mobPin = "", customerId = "";
    /**
     * Back clears ActivityStack and starts homePageActivity when the "home" entry in Pref_activity
     * equals "home", and MainActivity otherwise. It then finishes this screen without calling
     * super.
     */
    @Override
    public void onBackPressed() {
        ActivityStack.clear();
        SharedPreferences sharedPreferences;
        sharedPreferences = getApplicationContext().getSharedPreferences("Pref_activity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if ("home".equals(sharedPreferences.getString("home", ""))) {
            Intent intent = new Intent(userProfileActivity.this, homePageActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(userProfileActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
    /**
     * The ten TextViews found here are filled later by populateField through getIdentifier, not
     * through these locals.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editButton = (ImageView) findViewById(R.id.edit_type1);
        TextView nameTextView = (TextView) findViewById(R.id.customer_name);
        TextView genderTextView = (TextView) findViewById(R.id.customer_gender);
        TextView branchTextView = (TextView) findViewById(R.id.customer_branch);
        TextView emailTextView = (TextView) findViewById(R.id.customer_email);
        TextView addressTextView = (TextView) findViewById(R.id.customer_address);
        TextView stateTextView = (TextView) findViewById(R.id.customer_state);
        TextView talukTextView = (TextView) findViewById(R.id.customer_taluk);
        TextView districtTextView = (TextView) findViewById(R.id.customer_district);
        TextView pincodeTextView = (TextView) findViewById(R.id.customer_pincode);
        TextView locationTextView = (TextView) findViewById(R.id.customer_location);
        contentLayout =  findViewById(R.id.linear);
        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);

        // The edit screen starts on top of this one, which is not finished. This screen loads its
        // data from onCreate.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(userProfileActivity.this,editUserProfileActivity.class);
                startActivity(intent);
            }
        });

        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())){
            JSONObject postParameters = new JSONObject();
            JSONArray jarray = new JSONArray();
            String fullURL = "";
            // Columns by position: userid, apikey, mobpin, usertype, merchant_id, customer_id.
            // Only the first row with status=1 is read.
            Cursor userCursor = db.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id,customer_id FROM users WHERE status=1", null);
            if(userCursor.moveToFirst()){
                userId = userCursor.getInt(0);
                apiKey = userCursor.getString(1);
                mobPin = userCursor.getString(2);
                userType = userCursor.getInt(3);
                merchantId = userCursor.getString(4);
                customerId = userCursor.getString(5);
            }
            userCursor.close();
            // The credential array here holds six values in the order userId, apiKey, mobPin,
            // userType, customerId, merchantId, unlike the five-value array of the token request
            // screen.
            jarray.put(userId);
            jarray.put(apiKey);
            jarray.put(mobPin);
            jarray.put(userType);
            jarray.put(customerId);
            jarray.put(merchantId);
            String postC = "";
            try {
                // The array string is encoded here and the whole {"c": ...} object again below. A
                // % produced by the first pass is therefore sent as %25.
                postC = URLEncoder.encode(jarray.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                postParameters.put("c", postC);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonData = "";
            try {
                jsonData = URLEncoder.encode(postParameters.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Dismissed in onPostExecute once the request returns.
            progressDialog = ProgressDialog.show(this, "", "Loading...", true);
            ApiConfig apiConfig = new ApiConfig();
            String baseUrl = apiConfig.baseUrl;
            // ApiConfig's base URL is joined by UrlBuilder with a fixed action query. execute
            // hands the URL and the body to doInBackground as uri[0] and uri[1].
            fullURL = UrlBuilder.build(baseUrl, "?action=VBZb5W4hhphZYbYcAGeI6eKNGI");
            ProfileLoadTask profileLoadTask = new ProfileLoadTask();
            profileLoadTask.execute(fullURL,jsonData);
        }else{
            // When offline, the snackbar anchors to the edit button and no request is made. The
            // text views keep their layout text and the content stays visible.
            Snackbar snackbar = Snackbar.make(editButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }
    }

    /**
     * Sets one profile TextView from the activity's profileProps entry for fieldName, and always
     * returns true. The entry needs ft, p, r, ptid and cv. A missing entry or key throws
     * JSONException at the first absent read, which is caught here, so that view keeps its current
     * text. Values with ft 2 are turned into names through AgriDatabaseHelper using the activity's
     * db; other values are shown as given.
     */
    public static boolean populateField(userProfileActivity instance, String fieldName, String fieldValue) {
        try {
                JSONObject propData;
                if (instance.profileProps.has(fieldName)) {
                    propData = instance.profileProps.getJSONObject(fieldName);
                } else {
                    propData = new JSONObject();
                }
                // With no entry for the field, propData is empty and this read throws at once,
                // skipping the field.
                int fieldTypeId = propData.getInt("ft");
                // Although p and r do not change what is shown, a missing one still throws and
                // leaves the field unset.
                String fieldType = propData.getString("p");
                boolean required = propData.getBoolean("r");
                int propertyTypeId = propData.getInt("ptid");
                String currentValue = propData.getString("cv");
                new AppPrefs();
                if (AppPrefs.getFieldLabels().has(fieldName)) {
                    AppPrefs.getFieldLabels().getString(fieldName);
                }
                // The view is found by resource name at runtime, so each name in fieldNames must
                // match a layout id exactly. With no match, the lookup yields no view and setText
                // throws outside this catch, into the task's catch, which skips the remaining
                // fields.
                int resourceId = instance.getResources().getIdentifier(fieldName, "id", instance.getPackageName());
                // ft 2 with a ptid above 0 is looked up as a user-defined type of that ptid. ft 2
                // with ptid 0 is translated as a territory only for state, district and taluk,
                // passing 2, 3 and 4 respectively; for example, customer_state calls
                // getTerritoryName(db, cv, 2). Every other combination shows cv unchanged.
                if (fieldTypeId == 2 && propertyTypeId > 0) {
                    currentValue = new AgriDatabaseHelper(instance.getApplicationContext()).getUserDefinedTypeName(instance.db, currentValue, propertyTypeId);
                } else if (fieldTypeId == 2 && propertyTypeId == 0 && "customer_state".equals(fieldName)) {
                    currentValue = new AgriDatabaseHelper(instance.getApplicationContext()).getTerritoryName(instance.db, currentValue, 2);
                } else if (fieldTypeId == 2 && propertyTypeId == 0 && "customer_district".equals(fieldName)) {
                    currentValue = new AgriDatabaseHelper(instance.getApplicationContext()).getTerritoryName(instance.db, currentValue, 3);
                } else if (fieldTypeId == 2 && propertyTypeId == 0 && "customer_taluk".equals(fieldName)) {
                    currentValue = new AgriDatabaseHelper(instance.getApplicationContext()).getTerritoryName(instance.db, currentValue, 4);
                }
                TextView textView;
                textView = instance.findViewById(resourceId);
                textView.setText(currentValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Also true when the field was skipped, so callers cannot tell the two cases apart.
        return true;
    }
    /**
     * Loads the profile off the main thread. The layout is hidden from onPreExecute until
     * onPostExecute shows it again on every path.
     */
    public class ProfileLoadTask extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute(){
            super.onPreExecute();
            contentLayout.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... uri) {
            // Returns whatever LogUtils.logWtfAndReturn gives for the URL, the body and "stream".
            // A null or "0" reply counts as failure below.
            return LogUtils.logWtfAndReturn(uri[0],uri[1],"stream");
        }
        @Override
        public void onPostExecute(String responseStr) {
            contentLayout.setVisibility(View.VISIBLE);
            // Dismissed before parsing, so no error path leaves the dialog showing.
            progressDialog.dismiss();
            if(responseStr != null && !"0".equals(responseStr)){
                try {
                    // The expected reply is a JSON array whose first element has a boolean "s",
                    // plus "props" on success or "m" on failure. An empty array does nothing
                    // further. A non-object first element leaves reply null, and the following
                    // NullPointerException lands in the catch below.
                    JSONArray jsonarray = new JSONArray(responseStr);
                    if(jsonarray.length() != 0){
                        JSONObject reply = null;
                        try {
                            reply = jsonarray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(reply.getBoolean("s")){
                            // A reply without "props" leaves profileProps empty. Every
                            // populateField call then throws at ft, and all ten views keep their
                            // layout text.
                            profileProps = reply.has("props") ? reply.getJSONObject("props") : new JSONObject();
                            JSONArray accFlds = new JSONArray();
                            // These optional keys are guarded by has(). A present "org" that is
                            // not an array still throws, so the toast shows before any field is
                            // filled.
                            String mid = reply.has("mid") ? reply.getString("mid") : "";
                            if(reply.has("org")){
                                accFlds = reply.getJSONArray("org");
                            }
                            int uid = reply.has("uid") ? reply.getInt("uid") : 0;
                            String cid = reply.has("cid") ? reply.getString("cid") : "";
                            int i=0;
                            while(i<fieldNames.length){
                                // The field name is passed as both name and value. populateField
                                // takes the displayed text from profileProps, not from this
                                // argument.
                                populateField(userProfileActivity.this,fieldNames[i], fieldNames[i]);
                                i++;
                            }
                            SharedPreferences regPref;
                            // profileProps is saved as a JSON string under "propdetails" in the
                            // "propsdetails" preferences, and commit writes it synchronously. This
                            // is reached only if all ten fields completed without an uncaught
                            // exception.
                            regPref = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = regPref.edit();
                            editor.putString("propdetails", profileProps.toString());
                            editor.commit();
                            progressDialog.dismiss();

                        }else{
                            // When "s" is false, the server's "m" text appears in a dialog that
                            // only OK closes, and UserProfileDismissListener receives this task. A
                            // missing "m" throws into the toast catch.
                            AlertDialog.Builder builder = new AlertDialog.Builder(userProfileActivity.this);
                            String mess = reply.getString("m");
                            builder.setMessage(mess);
                            builder.setCancelable(false);
                            UserProfileDismissListener dismissListener = new UserProfileDismissListener(this);
                            String caption = "OK";
                            builder.setPositiveButton(caption, dismissListener);
                            AlertDialog dialog = builder.show();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors, missing keys and failed view lookups all end in this toast.
                    // Fields already filled stay filled.
                    e.printStackTrace();
                    Toast.makeText(userProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            }else{
                // A null or "0" reply gets only this toast; the content layout was already made
                // visible above.
                Context context = userProfileActivity.this;
                CharSequence text = "something went wrong try again..";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
    }

    /**
     * The Up arrow enabled in onCreate reuses the back navigation and reports the event as
     * handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

}
