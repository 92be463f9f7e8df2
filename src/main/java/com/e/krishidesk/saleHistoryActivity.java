/*
 * Shows the active user's sale history as a list built from a server reply and the local erp_agri
 * database. onCreate first loads status codes and descriptions from userdefinedtypes into two JSON
 * maps. Then, only when a network is active, it reads the user row, sends its details in a doubly
 * URL-encoded request and starts SaleLoadTask. The task's onPostExecute turns each sale into a
 * SaleHistoryItem, using getTokenLabel over those maps for the status and getMerchantBranch for a
 * local branch lookup, and fills the ListView. Back and up navigation both leave through
 * onBackPressed, which picks the next screen from a stored preference.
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
import android.widget.LinearLayout;
import android.widget.ListView;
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
import api.SaleHistoryAdapter;
import api.SaleHistoryItem;
import base.BaseActivity;
import util.UrlBuilder;

public class saleHistoryActivity extends BaseActivity {
    public ListView saleListView;
    public List<SaleHistoryItem> saleItems;
    public LinearLayout noDataView;
    public SaleHistoryAdapter saleAdapter;
    public ProgressDialog progressDialog=null;
    /**
     * Filled from the first users row with status=1; with no such row they keep 0 and "" and those
     * defaults are sent.
     */
    public int userId = 0,userType=0;
    public String apiKey="",mobilePin="";
    public JSONArray saleArray = new JSONArray();
    /**
     * Keyed "r_" plus rel_typeid: tokenCodes holds udt_code and tokenDescriptions holds udt_desc.
     * getTokenLabel reads them, so they must be filled before a reply is parsed, which onCreate
     * does before starting the task.
     */
    public JSONObject tokenCodes = new JSONObject(),tokenDescriptions = new JSONObject();
    public SQLiteDatabase database;
    public int customerId=0;

    @Override
    public void onBackPressed()
    {
        // The "home" entry of the Pref_activity preferences picks the next screen: exactly "home"
        // opens homePageActivity, and any other or missing value opens MainActivity. finish then
        // removes this screen.
        ActivityStack.clear();
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("Pref_activity",getApplicationContext().MODE_PRIVATE);
        SharedPreferences.Editor edit = mPrefs.edit();
        if("home".equals(mPrefs.getString("home", ""))){
            startActivity(new Intent(saleHistoryActivity.this, homePageActivity.class));
        } else {
            startActivity(new Intent(saleHistoryActivity.this, MainActivity.class));
        }
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sale_history);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database = openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

        saleListView = (ListView) findViewById(R.id.salehistorylist);
        saleItems = new ArrayList<>();
        noDataView = (LinearLayout)findViewById(R.id.no_data);
        // Columns come back in select order (0 rel_typeid, 1 udt_desc, 2 par_typeid, 3 udt_code),
        // and the indexes below rely on it.
        Cursor rTypes = database.rawQuery("SELECT rel_typeid,udt_desc,par_typeid,udt_code FROM userdefinedtypes where par_typeid=3", null);
        if (rTypes.getCount() != 0) {
            while (rTypes.moveToNext()) {
                try {
                    if (rTypes.getInt(2) == 3) {
                        tokenCodes.put("r_" + rTypes.getString(0), rTypes.getString(3));
                        tokenDescriptions.put("r_" + rTypes.getString(0), rTypes.getString(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        rTypes.close();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline. Offline, no request is sent, no progress dialog
        // appears and the list stays empty.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!BooleanUtils.unboxBoolean(isConnected)) {

            Snackbar snackbar = Snackbar
                    .make(saleListView, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        } else {
            JSONArray otherDetails = new JSONArray();
            Cursor usersCursor = database.rawQuery("SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1", null);
            if (usersCursor.moveToFirst()) {
                userId = usersCursor.getInt(0);
                apiKey = usersCursor.getString(1);
                mobilePin = usersCursor.getString(2);
                customerId = usersCursor.getInt(4);
                userType = usersCursor.getInt(5);
            }
            usersCursor.close();
            // The order of puts fixes the array the server receives: userid, apikey, mobpin,
            // usertype, customer id, then the constant 2.
            int tokenStatus = 2;
            otherDetails.put(userId);
            otherDetails.put(apiKey);
            otherDetails.put(mobilePin);
            otherDetails.put(userType);
            otherDetails.put(customerId);
            otherDetails.put(tokenStatus);
            String request = "";
            try {
                // Encoded twice: the array text is URL-encoded and stored under "c", then the
                // whole object is encoded again. For example, [12,"k","p",2,7,2] becomes
                // %5B12%2C%22k%22... inside {"c":...}, and the second pass turns each % into %25.
                request = URLEncoder.encode(otherDetails.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject sendingData = new JSONObject();
            try {
                sendingData.put("c", request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String sData = "";
            try {
                sData = URLEncoder.encode(sendingData.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Dismissed first thing in onPostExecute, whatever the reply.
            progressDialog = ProgressDialog.show(saleHistoryActivity.this, "", "Loading...", true);
            ApiConfig config = new ApiConfig();
            String saleUrl = UrlBuilder.build(config.baseUrl, "?action=IqZnjX4upm4L3VQZqYA2moE32j");
            new SaleLoadTask().execute(saleUrl, sData);
        }
    }

    /**
     * doInBackground expects params[0] to be the URL and params[1] the encoded body, as passed in
     * onCreate. onPostExecute runs on the main thread.
     */
    public class SaleLoadTask extends AsyncTask<String, String, Object> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(String... params) {
            String link = params[0];
            String data = params[1];
            // The reply is whatever LogUtils.logWtfAndReturn gives for the link, the body and
            // "stream".
            return LogUtils.logWtfAndReturn(link,data,"stream");
        }

        @Override
        public void onPostExecute(Object result) {
            progressDialog.dismiss();
            // Any other reply must be a JSON array whose first element is an object with a boolean
            // "s". Parse errors and missing keys land in the catch below, which only prints the
            // trace, so the user sees no message. An empty array likewise shows nothing.
            if(result == null || result.equals("0")){
                Toast.makeText(saleHistoryActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONArray saleArrays = new JSONArray(result.toString());
                    if(saleArrays.length() != 0){
                        JSONObject saleObject = null;
                        try {
                            saleObject = saleArrays.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean  isSuccess = saleObject.getBoolean("s");
                        if (isSuccess) {
                            // A success reply without "salelist" counts as an empty list.
                            saleArray = (saleObject.has("salelist"))?saleObject.getJSONArray("salelist"):new JSONArray();
                            if (saleArray.length() > 0) {
                                for (int i = 0; i < saleArray.length(); i++) {
                                    JSONObject sale = saleArray.getJSONObject(i);

                                    int itemId = sale.getInt("item_id");
                                    int tokenId = sale.getInt("token_id");
                                    String tokenCode = sale.getString("token_code");
                                    String tokenDate = (sale.has("token_requestdate"))?sale.getString("token_requestdate"):sale.getString("token_date");
                                    // The same token_status is looked up twice, once for the
                                    // description and once for the code. An unknown status yields
                                    // "Not Yet Added" for both.
                                    String rStatus = getTokenLabel(sale.getString("token_status"), 3, "desc");
                                    String rStatusCode = getTokenLabel(sale.getString("token_status"), 3, "code");
                                    String itemName = sale.getString("item_name");
                                    String itemUnit = sale.getString("unit_name");
                                    String branchName = getMerchantBranch(sale.getInt("merchant_id"));
                                    String apxQty = sale.getString("apx_qty");
                                    String actQty = sale.getString("act_qty");
                                    String actPrice = sale.getString("act_price");
                                    String actSale = sale.getString("act_sale");
                                    // Plain concatenation: act_qty "10", unit_name "kg" and
                                    // act_price "25" give "10kg*25".
                                    String qtyInfo = actQty+itemUnit +"*"+actPrice;
                                    saleItems.add(new SaleHistoryItem(itemId,itemName, tokenDate, qtyInfo, actSale,branchName, rStatus, tokenCode,itemUnit,rStatusCode));
                                }
                            }

                            // The adapter is attached even when no rows were added, and only then
                            // is the no-data view made visible.
                            saleAdapter = new SaleHistoryAdapter(saleHistoryActivity.this, saleItems);
                            saleListView.setAdapter(saleAdapter);
                            saleAdapter.notifyDataSetChanged();

                            if(saleItems.size() == 0){
                                noDataView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // When "s" is false, the server message "m" appears in a dialog that
                            // only its OK button, handled by SaleAlertOkListener, can close.
                            androidx.appcompat.app.AlertDialog.Builder msgAlert = new androidx.appcompat.app.AlertDialog.Builder(saleHistoryActivity.this);
                            msgAlert.setMessage(saleObject.getString("m"));
                            msgAlert.setCancelable(false);
                            msgAlert.setPositiveButton("OK", new SaleAlertOkListener(SaleLoadTask.this));
                            msgAlert.show();
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow reuses onBackPressed, so both paths choose the same next screen.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns the code when fType is "code" and the description for any other fType. The code map
     * is read only when typePid is 3; otherwise the code stays "". Example: tid "5" looks up key
     * "r_5", and if it is absent the result is "Not Yet Added".
     */
    public String getTokenLabel(String tid, int typePid, String fType){
        String rLabel = "Not Yet Added";
        String rCode = "";
        try {
            if(typePid == 3) {
                if (tokenCodes.has("r_" + tid)) {
                    rCode = tokenCodes.getString("r_" + tid);
                } else {
                    rCode = "Not Yet Added";
                }
            }

            if(tokenDescriptions.has("r_"+tid)) {
                rLabel = tokenDescriptions.getString("r_" + tid);
            } else {
                rLabel = "Not Yet Added";
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if("code".equals(fType)) {
            return rCode;
        } else {
            return rLabel;
        }
    }
    public String getMerchantBranch(int merchantId){

        // Pivots the merchant's merchantmeta rows into one row, with each max(case ...) turning
        // one rel_propid into a column and '-' standing in for rows of other ids. Only column 1,
        // mcm_branchname, is used. As an aggregate without GROUP BY, the query returns a single
        // row even for an unknown merchant, whose columns are then NULL.
        Cursor crs = database.rawQuery("select mc.merchant_id,max(case when mcm.rel_propid=5 then mcm.prop_value else '-' end) mcm_branchname,max(case when mcm.rel_propid=4 then mcm.prop_value else '-' end) mcm_contactname,max(case when mcm.rel_propid=6 then mcm.prop_value else '-' end) mcm_mobile,max(case when mcm.rel_propid=7 then mcm.prop_value else '-' end) mcm_phone  from merchants mc left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid where mc.merchant_id='"+merchantId+"'",null);

        String branchName = "";
        if(crs.getCount() != 0) {
            while (crs.moveToNext()) {
                branchName = crs.getString(1);
            }
        }
        crs.close();
        return branchName;
    }
}
