/*
 * Shows the signed-in merchant's profile, fetched from the server, as read-only text. onCreate
 * reads the active user row from the local SQLite "users" table and URL-encodes those ids twice
 * into a post body. When the device is online it shows a progress dialog and starts
 * FetchProfileTask. The task parses the reply into the shared props object, replaces the
 * organisation id with its name and fills each view listed in fieldIds through populateField. It
 * then caches props in SharedPreferences. Back and up navigation both return to either the home
 * page or the main screen, depending on a stored preference.
 */
package com.e.krishidesk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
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

import base.BaseActivity;
import util.UrlBuilder;
import api.AgriDatabaseHelper;
import api.BooleanUtils;
import api.LogUtils;
import api.AppPrefs;
import api.ApiConfig;

public class merchantProfileActivity extends BaseActivity {

    public ImageView editIcon;
    /**
     * Created only on the online path in onCreate, just before the task starts, so onPostExecute
     * always finds it set.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Filled from the first users row with status=1; both stay 0 when no such row exists, and the
     * request is still sent with those values.
     */
    public int userId = 0, userType = 0;
    /**
     * An empty value after loading shows the add-GST button instead of the GSTIN text.
     */
    public String gstin = "";
    public Button gstAddButton;
    public ImageView contactEditButton;
    public ScrollView scrollView;
    public TextView gstinView;
    /**
     * Maps each field id to an object with keys ft, p, r, ptid and cv. It is replaced by the
     * server reply, then read by populateField and cached.
     */
    public JSONObject props = new JSONObject();
    public String merchantOrgId = "";

    /**
     * Opened in onCreate and used both there and by populateField for lookups that turn codes into
     * names.
     */
    public SQLiteDatabase db;

    @Override
    public void onBackPressed() {
        ActivityStack.clear();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "Pref_activity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing key reads as "", so only the exact value "home" leads to homePageActivity;
        // anything else opens MainActivity, and this screen is finished either way.
        String hometask = prefs.getString("home", "");

        Intent intent;
        if ("home".equals(hometask)) {
            intent = new Intent(merchantProfileActivity.this,
                    homePageActivity.class);
        } else {
            intent = new Intent(merchantProfileActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_profile);

        // Pairs with onSupportNavigateUp below, so the up arrow follows the same routing as the
        // back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);

        editIcon = (ImageView) findViewById(R.id.edit_type1);

        TextView orgId = (TextView) findViewById(R.id.merchant_orgid);
        TextView orgName = (TextView) findViewById(R.id.merchant_orgname);
        TextView category = (TextView) findViewById(R.id.merchant_category);
        TextView branchName = (TextView) findViewById(R.id.merchant_branchname);
        TextView contactName = (TextView) findViewById(R.id.merchant_contactname);
        TextView mobile = (TextView) findViewById(R.id.merchant_mobile);
        TextView offPhone = (TextView) findViewById(R.id.merchant_offphone);
        TextView email = (TextView) findViewById(R.id.merchant_email);
        TextView address = (TextView) findViewById(R.id.merchant_address);
        TextView state = (TextView) findViewById(R.id.merchant_state);
        TextView district = (TextView) findViewById(R.id.merchant_district);
        TextView taluk = (TextView) findViewById(R.id.merchant_taluk);
        TextView pincode = (TextView) findViewById(R.id.merchant_pincode);
        TextView location = (TextView) findViewById(R.id.merchant_location);
        gstinView = (TextView) findViewById(R.id.merchant_gstin);
        editIcon = (ImageView) findViewById(R.id.edit_type1);
        contactEditButton = (ImageView) findViewById(R.id.edit_type2);
        gstAddButton =  (Button) findViewById(R.id.add_gst);
        scrollView = (ScrollView) findViewById(R.id.scrollView2);

        // Both edit controls open the same editor screen; the "flag" extra ("contact" or "gst")
        // selects which section it edits.
        contactEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(merchantProfileActivity.this,
                        editMerchantProfileActivity.class);
                intent.putExtra("flag", "contact");
                startActivity(intent);
            }
        });

        gstAddButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(merchantProfileActivity.this,
                        editMerchantProfileActivity.class);
                intent.putExtra("flag", "gst");
                startActivity(intent);
            }
        });


        boolean isOnline = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network counts as offline. In that case no request is made, no dialog
        // appears and every field keeps its layout default.
        isOnline = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        if (!BooleanUtils.unboxBoolean(isOnline)) {
            Snackbar snackbar = Snackbar.make(editIcon,"You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        } else {
            JSONArray getUserIds = new JSONArray();
            // Only the first matching row is read; extra rows with status=1 are ignored.
            Cursor cursor = db.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id,customer_id FROM users WHERE status=1", null);

            if (cursor.moveToFirst()) {
                userId = cursor.getInt(0);
                apiKey = cursor.getString(1);
                mobPin = cursor.getString(2);
                userType = cursor.getInt(3);
                merchantOrgId = cursor.getString(4);
                customerId = cursor.getString(5);
            }
            cursor.close();

            // The put order fixes each value's position in the array; it swaps the last two
            // relative to the SELECT (customer before merchant), so keep it exactly as is.
            getUserIds.put(userId);
            getUserIds.put(apiKey);
            getUserIds.put(mobPin);
            getUserIds.put(userType);
            getUserIds.put(customerId);
            getUserIds.put(merchantOrgId);

            // Encode it in url.
            String encodedUserIds = "";
            try {
                // UTF-8 is a charset every Java platform must support, so this catch does not fire
                // in practice.
                encodedUserIds = URLEncoder.encode(getUserIds.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject postJson = new JSONObject();
            try {
                postJson.put("c", encodedUserIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Encode it in url.
            String postData = "";
            try {
                // This is the second encoding pass: every '%' from the first pass becomes "%25".
                // For example, a comma becomes "%2C" inside "c" and "%252C" in postData.
                postData = URLEncoder.encode(postJson.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            progressDialog = ProgressDialog.show(merchantProfileActivity.this,
                    "", "Loading...", true);

            // The action query string is passed through unchanged.
            String url = UrlBuilder.build(new ApiConfig().baseUrl, "?action=VBZb5W4hhphZYbYcAGeI6eKNGI");

            // doInBackground reads the URL from params[0] and the encoded body from params[1].
            new FetchProfileTask().execute(new String[]{url, postData});
        }
    }

    /**
     * Declared as an inner (non-static) class so its callbacks can reach the activity's views and
     * fields.
     */
    public class FetchProfileTask extends AsyncTask<String, Void, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Kept hidden while loading; onPostExecute shows it again whatever the outcome.
            scrollView.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(final String... params) {
            // Whatever string this call returns goes unchanged to onPostExecute.
            return LogUtils.logWtfAndReturn(params[0], params[1], "stream");
        }

        @Override
        public void onPostExecute(String result) {
            scrollView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

            // A null reply and the literal "0" are both treated as failure.
            if (result == null || "0".equals(result)) {
                Toast.makeText(merchantProfileActivity.this,
                        "something went wrong try again..", Toast.LENGTH_SHORT).show();
            } else {

                try {
                    // Expects an array whose first element is an object with boolean "s". On
                    // success, "props" and "org" feed the display, and each optional key falls
                    // back to an empty value when absent.
                    JSONArray getProfileArray = new JSONArray(result);

                    if (getProfileArray.length() != 0) {

                        JSONObject profileObject = null;

                        try {
                            profileObject = getProfileArray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A missing "s" throws JSONException, which the outer catch turns into the
                        // error toast.
                        if (profileObject.getBoolean("s")) {

                            props = profileObject.has("props") ? profileObject.getJSONObject("props") : new JSONObject();
                            String merchantId = profileObject.has("mid") ? profileObject.getString("mid") : "";
                            JSONArray orgDdata = profileObject.has("org") ? profileObject.getJSONArray("org") : new JSONArray();
                            int userid = profileObject.has("uid") ? profileObject.getInt("uid") : 0;
                            String customerid = profileObject.has("cid") ? profileObject.getString("cid") : "";

                            // Both reads share one try. If "merchant_orgid" is missing, the GSTIN
                            // read is skipped and gstin stays "", so the add button shows. The
                            // same happens when only "merchant_gstin" is absent.
                            try {
                                orgId = props.getJSONObject("merchant_orgid").getInt("cv");
                                gstin = props.getJSONObject("merchant_gstin").getString("cv");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if ("".equals(gstin)) {
                                gstAddButton.setVisibility(View.VISIBLE);
                                gstinView.setVisibility(View.GONE);
                            } else {
                                gstAddButton.setVisibility(View.GONE);
                                gstinView.setVisibility(View.VISIBLE);
                            }

                            // Each org entry whose oid equals orgId overwrites
                            // props.merchant_orgname.cv with its oname. For example, with orgId 12
                            // and org [{oid:5,oname:"A"},{oid:12,oname:"B"}], cv becomes "B"; the
                            // last match wins, and a malformed entry skips only itself.
                            if(orgDdata.length() > 0) {
                                for (int i = 0; i < orgDdata.length(); i++) {
                                    JSONObject orgDObj = null;
                                    try {
                                        orgDObj = orgDdata.getJSONObject(i);
                                        String entryOrgName = orgDObj.getString("oname");
                                        int entryOrgId = orgDObj.getInt("oid");

                                        if (entryOrgId == orgId) {
                                            JSONObject orgObj = props.getJSONObject("merchant_orgname");
                                            orgObj.put("cv", entryOrgName);
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Each entry is passed as both arguments. This must run after the
                            // org-name substitution so the name, not the id, is displayed.
                            for (int i = 0; i < fieldIds.length; i++) {
                                String fieldName = fieldIds[i];
                                populateField(merchantProfileActivity.this, fieldName, fieldIds[i]);
                            }


                            // Save the loaded profile properties
                            SharedPreferences prefs = getApplicationContext().
                                    getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // populateField works on local copies of cv, so the cached props keep
                            // the substituted org name but the raw type and territory codes.
                            editor.putString("propdetails", props.toString());
                            editor.commit();

                        } else {
                            // The server's "m" text is shown in a dialog that cannot be cancelled;
                            // the empty listener leaves OK to just close it.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(merchantProfileActivity.this);

                            String message = profileObject.getString("m");

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                            }
                        };


                        dialogBuilder.setMessage(message);
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton("OK",
                                dialogClickListener);

                        dialogBuilder.show();

                    }
                }
            } catch (Exception e) {
                   e.printStackTrace();
                   Toast.makeText(merchantProfileActivity.this,
                           "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    public JSONArray orgArray = new JSONArray();
    /**
     * Set from props.merchant_orgid.cv during loading and used to match entries in the org list.
     */
    public int orgId = 0;
    /**
     * These instance fields are set up at construction whatever their position in the class, so
     * onCreate can assign them before the task runs.
     */
    public String apiKey = "";
    public String mobPin = "";
    public String customerId = "";

    /**
     * Each entry serves as the key in props, as the key in AppPrefs field labels and as the layout
     * view id resolved by name. Adding a field therefore needs a view with the same id name.
     */
    public String[] fieldIds = {"merchant_orgid","merchant_orgname","merchant_category", "merchant_branchname",
            "merchant_contactname","merchant_mobile",
            "merchant_offphone", "merchant_email", "merchant_address", "merchant_state", "merchant_district",
            "merchant_taluk", "merchant_pincode", "merchant_location", "merchant_gstin" };

    /**
     * A field absent from props becomes an empty object. The first getInt then throws, the
     * exception is caught and that view keeps its text. The result is true in every case.
     */
    public static boolean populateField (merchantProfileActivity activity, String id, String fieldName) {

        try {

            JSONObject jsonObject;

            if (activity.props.has(id)){
                jsonObject = activity.props.getJSONObject(id);
            } else {
                jsonObject = new JSONObject();
            }

            // All five keys must be present; a missing one aborts this field only.
            int ft = jsonObject.getInt("ft");
            String p = jsonObject.getString("p");
            boolean r = jsonObject.getBoolean("r");
            int ptid = jsonObject.getInt("ptid");
            String cv = jsonObject.getString("cv");
            String label;

            new AppPrefs();
            if (AppPrefs.getFieldLabels().has(id)) {
                label = AppPrefs.getFieldLabels().getString(id);
            }

            // Resolves the view at runtime from the field's name rather than from a compile-time
            // R.id constant.
            int resId=activity.getResources().getIdentifier(id, "id", activity.getPackageName());


            // Only values with ft 2 are translated. ptid above 0 means the helper supplies a type
            // name; ptid 0 on state, district or taluk means a territory name, with 2, 3 or 4 as
            // the last argument. For example, merchant_district with cv "17" calls
            // getTerritoryName(db, "17", 3). Every other field shows cv as received.
            if(ft == 2 && ptid > 0){// usertype
                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(activity.getApplicationContext());
                cv = agriDatabaseHelper.getUserDefinedTypeName(activity.db, cv, ptid);
            } else if(ft ==2 && ptid == 0 && "merchant_state".equals(id)){// state
                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(activity.getApplicationContext());
                cv = agriDatabaseHelper.getTerritoryName(activity.db, cv, 2);
            } else if(ft ==2 && ptid == 0 && "merchant_district".equals(id)){// district
                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(activity.getApplicationContext());
                cv = agriDatabaseHelper.getTerritoryName(activity.db, cv, 3);
            } else if(ft ==2 && ptid == 0 && "merchant_taluk".equals(id)){// taluk
                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(activity.getApplicationContext());
                cv = agriDatabaseHelper.getTerritoryName(activity.db, cv, 4);
            }

            TextView tv = activity.findViewById(resId);
            tv.setText(cv);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the activity adds no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every item, including home, is left to the superclass; the up arrow is handled in
        // onSupportNavigateUp.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reuses the back-key routing so both exits land on the same screen.
        onBackPressed();
        return true;
    }
}
