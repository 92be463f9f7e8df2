/*
 * Shows the active user's token requests, fetched from the server. onCreate first copies the local
 * status types with parent type 3 into two JSON lookup maps. Then, when a network is available, it
 * reads the active user's credentials from the local users table, URL-encodes them twice as the
 * request body and runs TokenRequestTask with a progress dialog showing. The task's onPostExecute
 * parses the reply, maps each token's status through resolveStatus using those maps, and binds the
 * TokenRequestItem list to the ListView; otherwise it shows the empty view, a server message
 * dialog or a toast. Back and the Up arrow both go to the home or main screen that a saved
 * preference selects.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.ApiConfig;
import api.BooleanUtils;
import api.LogUtils;
import api.TokenRequestAdapter;
import api.TokenRequestItem;
import api.TokenRequestItemClickListener;

import util.UrlBuilder;

public class tokenRequestActivity extends base.BaseActivity {
     /**
      * These hold the credentials of the users row with status=1, copied in onCreate and sent in
      * the request. They stay 0 and "" when no such row exists.
      */
     public int userId = 0, userType = 0;
     public String apiKey = "", mobPin = "", merchantId = "";
     /**
      * Shown just before the task starts and dismissed in onPostExecute. It stays null when
      * offline, because the task is then never started.
      */
     public ProgressDialog progressDialog = null;
     /**
      * Created empty in onCreate and filled only by onPostExecute, which never clears it.
      */
     public List<TokenRequestItem> tokenList;
     /**
      * Opened in onCreate and closed in onDestroy. Here it serves only the two startup queries.
      */
     public SQLiteDatabase db;
     /**
      * Replaced by the server's "salelist" array on success, or by an empty array when that key is
      * absent.
      */
     public JSONArray saleList = new JSONArray();
     public TokenRequestAdapter adapter;
     public ListView tokenListView;
     public TextView emptyView;
    /**
     * Both maps use the key "r_" plus rel_typeid and are filled together in onCreate. A row with
     * rel_typeid 7 gives typeCodes "r_7" mapped to its udt_code and typeDescriptions "r_7" mapped
     * to its udt_desc.
     */
    public JSONObject typeCodes = new JSONObject();
    public JSONObject typeDescriptions = new JSONObject();
    /**
     * Replaces the default back action: super is not called, ActivityStack.clear() runs and a new
     * home or main screen starts. This activity itself is not finished here.
     */
    @Override
    public void onBackPressed() {
        ActivityStack.clear();
        SharedPreferences sharedPreferences;
        sharedPreferences = getApplicationContext().getSharedPreferences("Pref_activity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The Pref_activity value under "home" picks the target. Any other value, including a
        // missing key, leads to MainActivity.
        if ("home".equals(sharedPreferences.getString("home", ""))) {
            Intent intent = new Intent(tokenRequestActivity.this, homePageActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(tokenRequestActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
    /**
     * The status maps must be filled before the task starts, because onPostExecute reads them
     * through resolveStatus. When offline, nothing is requested and the list stays empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_request);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        tokenListView = (ListView) findViewById(R.id.tokenrequestlist);
        emptyView = (TextView) findViewById(R.id.empty_token);
        tokenList = new ArrayList<>();

        // Columns are read by position: 0 rel_typeid, 1 udt_desc, 2 par_typeid, 3 udt_code.
        // Reordering the SELECT changes what lands in each map.
        Cursor udtCursor = db.rawQuery("SELECT rel_typeid,udt_desc,par_typeid,udt_code FROM userdefinedtypes where par_typeid=3", null);
        if (udtCursor.getCount() != 0) {
            while (udtCursor.moveToNext()) {
                try {
                    if (udtCursor.getInt(2) == 3) {
                        typeCodes.put("r_" + udtCursor.getString(0), udtCursor.getString(3));
                        typeDescriptions.put("r_" + udtCursor.getString(0), udtCursor.getString(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        udtCursor.close();
        // A network that is still connecting counts as online. With no active network,
        // getActiveNetworkInfo returns null and the offline snackbar is shown.
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())){
            JSONObject postParameters = new JSONObject();
            JSONArray loginJSONArray = new JSONArray();
            String fullURL = "";
            // Only the first row with status=1 is read. If none exists, the fields keep their
            // defaults and those defaults are still sent.
            Cursor usersCursor = db.rawQuery("SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1", null);
            if(usersCursor.moveToFirst()){
                userId = usersCursor.getInt(0);
                apiKey = usersCursor.getString(1);
                mobPin = usersCursor.getString(2);
                merchantId = usersCursor.getString(3);
                userType = usersCursor.getInt(5);
            }
            usersCursor.close();
            loginJSONArray.put(userId);
            loginJSONArray.put(apiKey);
            loginJSONArray.put(mobPin);
            loginJSONArray.put(userType);
            loginJSONArray.put(merchantId);
            String postC = "";
            try {
                // The array is URL-encoded here and again inside the wrapper object below. A quote
                // in the array therefore becomes %22 after the first pass and %2522 in the body
                // that is sent.
                postC = URLEncoder.encode(loginJSONArray.toString(), "UTF-8");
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
            // The dialog is indeterminate and can be cancelled. onPostExecute dismisses it on
            // every path while this screen is alive.
            progressDialog = ProgressDialog.show(this, "", "Loading...", true);
            ApiConfig apiConfig = new ApiConfig();
            // The request URL is ApiConfig's base URL joined by UrlBuilder with this fixed action
            // query.
            fullURL = UrlBuilder.build(apiConfig.baseUrl, "?action=IqZnjX4upm4L3VQZqYA2moE32j_2");
            // execute passes the URL as uri[0] and the encoded body as uri[1] to doInBackground.
            new TokenRequestTask().execute(fullURL,jsonData);
        }else{
            // When offline, the snackbar anchors to the list view, no task runs and no progress
            // dialog is created.
            Snackbar snackbar = Snackbar.make(tokenListView, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }
    }
    /**
     * Closes the database opened in onCreate. The task's callbacks do not touch it, so a late
     * reply does not need it.
     */
    @Override
    public void onDestroy() {
        db.close();
        super.onDestroy();
    }
    /**
     * The Up arrow enabled in onCreate lands here and reuses the back navigation. Returning true
     * marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    /**
     * Runs the request off the main thread and builds the list from the reply. As an inner class,
     * it reads and writes the activity's fields directly.
     */
    public class TokenRequestTask extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... uri) {
            // Returns whatever LogUtils.logWtfAndReturn gives for the URL, the body and "stream".
            // onPostExecute treats null and "0" as failure.
            return LogUtils.logWtfAndReturn(uri[0],uri[1],"stream");
        }
        /**
         * The expected reply is a JSON array whose first element is an object with a boolean "s".
         * It carries "salelist" when "s" is true and a message "m" when it is false.
         */
        @Override
        public void onPostExecute(String responseStr) {
            // A screen destroyed meanwhile (e.g. rotated) has lost its dialog window; its new
            // instance sends its own request.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismiss();
            if(responseStr != null && !"0".equals(responseStr)){
                try {
                    JSONArray jsonarray = new JSONArray(responseStr);
                    // An empty array ends quietly: no adapter is set, the empty view is untouched
                    // and no message appears.
                    if(jsonarray.length() != 0){
                        JSONObject json = null;
                        try {
                            // If element 0 is not an object, json stays null. The next
                            // line then throws, and the outer catch shows the failure toast.
                            json = jsonarray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(json.getBoolean("s")){
                            // Each sale item must have every key read below. One missing key
                            // throws into the outer catch before the adapter is set, so none of
                            // the tokens appear, not even those already added.
                            saleList = json.has("salelist") ? json.getJSONArray("salelist") : new JSONArray();
                            if(saleList.length() > 0){
                                for(int i=0;i<saleList.length();i++){
                                    JSONObject saleItem = saleList.getJSONObject(i);
                                    int custId = saleItem.getInt("customer_id");
                                    int tokenId = saleItem.getInt("token_id");
                                    String tokenCode = saleItem.getString("token_code");
                                    String requestDate = saleItem.getString("token_requestdate");
                                    String requestTime = saleItem.getString("token_requesttime");
                                    // The same token_status is looked up twice under parent type
                                    // 3, once for the description and once for the code. An
                                    // unknown status yields "Not Yet Added" for both.
                                    String statusDesc = resolveStatus(saleItem.getString("token_status"), 3, "desc");
                                    String statusCode = resolveStatus(saleItem.getString("token_status"), 3, "code");
                                    String custName = saleItem.getString("customer_name");
                                    String custMobile = saleItem.getString("customer_mobile");
                                    int itemCount = saleItem.getInt("item_count");
                                    String dateTime = requestDate + " " + requestTime;
                                    tokenList.add(new TokenRequestItem(custId, tokenId, itemCount, custName, custMobile, tokenCode, statusDesc, requestDate, requestTime, dateTime, statusCode));
                                }
                            }else{
                                // An empty or missing salelist shows the empty view and hides the
                                // list. The adapter below is still set, with the empty list.
                                emptyView.setVisibility(View.VISIBLE);
                                tokenListView.setVisibility(View.GONE);
                            }
                            adapter = new TokenRequestAdapter(tokenRequestActivity.this, tokenList);
                            tokenListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            tokenListView.setOnItemClickListener(new TokenRequestItemClickListener(tokenRequestActivity.this));
                            progressDialog.dismiss();
                        }else{
                            // When "s" is false, the server's "m" text appears in a dialog that
                            // only its OK button closes. Here this is the task, which is what
                            // TokenRequestErrorListener's constructor takes.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(tokenRequestActivity.this);
                            String message = json.getString("m");
                            builder.setMessage(message);
                            builder.setCancelable(false);
                            TokenRequestErrorListener customListener = new TokenRequestErrorListener(this);
                            builder.setPositiveButton("OK", customListener);
                            builder.show();
                        }
                    }
                } catch (Exception e) {
                    // Any parse error or missing key above, including a null first element, ends
                    // in the same toast as a failed reply.
                    e.printStackTrace();
                    Toast.makeText(tokenRequestActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            }else{
                Context context = tokenRequestActivity.this;
                CharSequence text = "something went wrong try again..";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        }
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

    /**
     * Translates a status id into its code or description using the maps filled in onCreate. A
     * code is looked up only when pid is 3; for any other pid the code stays "". A description is
     * looked up whatever pid is, and falls back to "Not Yet Added". Mode "code" returns the code
     * and any other mode returns the description: status "7" with r_7 present and mode "desc"
     * returns r_7's udt_desc.
     */
    public String resolveStatus(String rel_typeid, int pid, String mode){
        String udt_code = "";
        String udt_desc = "Not Yet Added";
        try {
            if(pid == 3){
                if(typeCodes.has("r_" + rel_typeid)){
                    udt_code = typeCodes.getString("r_" + rel_typeid);
                } else {
                    udt_code = "Not Yet Added";
                }
            }
            if(typeDescriptions.has("r_" + rel_typeid)){
                udt_desc = typeDescriptions.getString("r_" + rel_typeid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "code".equals(mode) ? udt_code : udt_desc;
    }
}
