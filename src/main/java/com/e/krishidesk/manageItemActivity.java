/*
 * Shows the signed-in user's items from the server and lets a row switch one item's active state.
 * refreshItems reads the user from the local users table, builds a twice URL-encoded JSON payload
 * and starts ItemLoadTask with an action key that depends on the mode. onPostExecute parses the
 * reply. The shared mode field decides both which request is sent and how the reply is applied:
 * mode 1 rebuilds items and the adapter, and mode 2 changes one row's active flag and relies on
 * that adapter. updateItemStatus stores the row position, its itemId and the requested state, then
 * switches to mode 2.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiConfig;
import api.BooleanUtils;
import api.ItemAdapter;
import api.ItemData;
import api.LogUtils;
import base.BaseActivity;
import util.UrlBuilder;
import ss.krishidesk.R;

public class manageItemActivity extends BaseActivity {

    /**
     * Local "erp_agri" database, opened in onCreate and used by refreshItems to read the signed-in
     * user.
     */
    public SQLiteDatabase db;
    /**
     * Filled from the users row on each request. If no row has status=1, these keep their earlier
     * values, which start as empty strings and 0.
     */
    public String apiKey = "", mobPin = "";
    public int userId = 0, userType = 0, itemId = 0;
    public ProgressDialog progressDialog = null;
    public ListView listView;
    public String merchantId = "";
    public Button backButton, addButton;
    /**
     * Backing list for the adapter. Positions given to updateItemStatus index into this list.
     */
    public ArrayList<ItemData> items;
    public ItemAdapter itemAdapter;
    // mode 1 loads the item list, mode 2 changes the active state of one item
    public int mode = 1, activeFlag = 1, position = 0;
    public String message = "";
    /**
     * The "itemlist" array from the last reply, or an empty array when the reply has none.
     */
    public JSONArray itemList = new JSONArray();

    @Override
    public void onBackPressed() {
        ActivityStack.clear();
        Intent intent;
        SharedPreferences preferencesStory = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencesStory.edit();
        String backpage = preferencesStory.getString("home", "");
        if ("home".equals(backpage)) {
            intent = new Intent(this, homePageActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_item);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        getDelegate().setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.manageitems);
        addButton = (Button) findViewById(R.id.btn_additem);
        backButton = (Button) findViewById(R.id.btn_back);
        Button up_price = findViewById(R.id.btn_updateprice);
        // This is the same database name the merchant picker opens.
        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        items = new ArrayList<ItemData>();

        up_price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(manageItemActivity.this, itemPriceActivity.class);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(manageItemActivity.this, addItemActivity.class);
                intent.putExtra("item_id", 0);
                startActivity(intent);
            }
        });

        // mode starts at 1, so the first call loads the list.
        refreshItems();
    }

    /**
     * The two mode checks run in order. Each branch sets mode to its own value, so one call sends
     * at most one request.
     */
    public void refreshItems() {
        Snackbar snackbar;
        String encodedData = "";
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetworkInfo;

        if (mode == 1) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // When offline, only a snackbar is shown. No dialog opens and the list stays as it
            // was.
            if (!BooleanUtils.unboxBoolean(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                snackbar = Snackbar.make(listView, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
                return;
            }
            JSONArray initArray = new JSONArray();
            // Only the first status=1 row is read.
            Cursor userdetails = db.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id FROM users WHERE status=1", null);
            if (userdetails.moveToFirst()) {
                userId = userdetails.getInt(0);
                apiKey = userdetails.getString(1);
                mobPin = userdetails.getString(2);
                userType = userdetails.getInt(3);
                merchantId = userdetails.getString(4);
            }
            userdetails.close();

            // Payload order is fixed: userId, apiKey, mobPin, userType, merchantId. For example,
            // 7, "k", "1", 2, "3" gives [7,"k","1",2,"3"], which encodes to
            // %5B7%2C%22k%22%2C%221%22%2C2%2C%223%22%5D.
            initArray.put(userId);
            initArray.put(apiKey);
            initArray.put(mobPin);
            initArray.put(userType);
            initArray.put(merchantId);
            /* URL-encode the inner JSONArray above */
            try {
                // If encoding fails here, encodedData stays empty and an empty "c" is still
                // sent.
                encodedData = URLEncoder.encode(initArray.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject jso = new JSONObject();
            try {
                jso.put("c", encodedData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The wrapper {"c":"%5B7..."} is encoded again, so each % from the first pass
                // becomes %25 and the braces become %7B and %7D.
                encodedData = URLEncoder.encode(jso.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encodedData = "";
            }
            // This dialog is dismissed in onPostExecute, whatever the result.
            progressDialog = ProgressDialog.show(this, "", "Loading...", true);
            String key = "dkKiwOTQEDbslwQhhErKTSO61T";
            mode = 1;
            // The action key goes in the query string. The payload is passed to the task
            // separately as its second parameter.
            String completeUrl = UrlBuilder.build(new ApiConfig().baseUrl, "?action=" + key);
            new ItemLoadTask().execute(completeUrl, encodedData);
        }

        if (mode == 2) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (BooleanUtils.unboxBoolean(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                JSONArray initArray = new JSONArray();
                Cursor userdetails = db.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id FROM users WHERE status=1", null);
                if (userdetails.moveToFirst()) {
                    userId = userdetails.getInt(0);
                    apiKey = userdetails.getString(1);
                    mobPin = userdetails.getString(2);
                    userType = userdetails.getInt(3);
                    merchantId = userdetails.getString(4);
                }
                userdetails.close();

                initArray.put(userId);
                initArray.put(apiKey);
                initArray.put(mobPin);
                initArray.put(userType);
                initArray.put(merchantId);
                // Mode 2 adds the item id and the requested state as the sixth and seventh
                // entries.
                initArray.put(itemId);
                initArray.put(activeFlag);
                /* URL-encode the inner JSONArray above */

                try {
                    encodedData = URLEncoder.encode(initArray.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject jso = new JSONObject();
                try {
                    jso.put("c", encodedData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedData = URLEncoder.encode(jso.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    encodedData = "";
                }
                progressDialog = ProgressDialog.show(this, "", "Loading...", true);
                String key = "TXDlhwGH52775wQJU2vgrZzFil";
                mode = 2;
                String completeUrl = UrlBuilder.build(new ApiConfig().baseUrl, "?action=" + key);
                new ItemLoadTask().execute(completeUrl, encodedData);
            } else {
                snackbar = Snackbar.make(listView, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
            }
        }
    }

    /**
     * position must be a valid index into items, or get throws before any request is sent. state
     * is sent as given and is copied onto the row only after a successful reply.
     */
    public void updateItemStatus(int position, int state) {
        this.position = position;
        this.itemId = this.items.get(position).itemId;
        activeFlag = state;
        mode = 2;
        refreshItems();
    }

    public class ItemLoadTask extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is the full URL and params[1] the encoded payload. The returned string is
            // handed to onPostExecute.
            return LogUtils.logWtfAndReturn(params[0], params[1], "stream");
        }


        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            // A null reply or the literal "0" is not parsed at all.
            if (result == null || "0".equals(result)) {
                Toast.makeText(manageItemActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject jsonObject = null;
                    JSONArray jsonArray = new JSONArray(result);
                    // An empty array returns early.
                    if (jsonArray.length() == 0) {
                        return;
                    }
                    try {
                        // Only the first array element is read. If it is not an object, jsonObject
                        // stays null, the next access throws, and the outer catch shows the
                        // failure toast.
                        jsonObject = jsonArray.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    if (jsonObject.has("m")) {
                        message = jsonObject.getString("m");
                    } else {
                        message = "";
                    }
                    // A reply without "s" throws here and ends in the failure toast.
                    Boolean success = jsonObject.getBoolean("s");
                    if (jsonObject.has("itemlist")) {
                        itemList = jsonObject.getJSONArray("itemlist");
                    } else {
                        itemList = new JSONArray();
                    }
                    if (success) {
                        // mode is read when the reply arrives, not when the request started.
                        if (mode == 1) {
                            // The list is rebuilt in place and a new adapter is attached on every
                            // successful load.
                            items.clear();

                            if (itemList.length() > 0) {
                                for (int i = 0; i < itemList.length(); i++) {
                                    JSONObject object = itemList.getJSONObject(i);
                                    // Each entry needs all four keys. A missing key throws
                                    // mid-loop, so items is left partly filled, no new adapter is
                                    // set, and the failure toast shows.
                                    int id = object.getInt("item_id");
                                    String name = object.getString("item_name");
                                    int isactive = object.getInt("astat");
                                    int is_selfitem = object.getInt("is_selfitem");
                                    items.add(new ItemData(id, name, isactive, is_selfitem));
                                }

                            }
                            itemAdapter = new ItemAdapter(manageItemActivity.this, items);
                            listView.setAdapter(itemAdapter);
                            itemAdapter.notifyDataSetChanged();

                        }
                        if (mode == 2) {
                            // Any activeFlag other than 1 is stored as 0 on the row.
                            if (activeFlag == 1) {
                                items.get(position).active = 1;

                            } else {
                                items.get(position).active = 0;

                            }

                            Toast.makeText(manageItemActivity.this, message, Toast.LENGTH_SHORT).show();
                            // itemAdapter must already exist from an earlier list load. Otherwise
                            // this throws and the catch shows the failure toast.
                            itemAdapter.notifyDataSetChanged();
                        }
                    } else {

                        // When "s" is false, the server's "m" text is shown in a dialog that
                        // cannot be cancelled. If "m" is missing, getString throws and the failure
                        // toast shows instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(manageItemActivity.this);
                        builder.setMessage(jsonObject.getString("m"));
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new ManageItemDialogListener(this));
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(manageItemActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as Back.
        onBackPressed();
        return true;
    }
}
