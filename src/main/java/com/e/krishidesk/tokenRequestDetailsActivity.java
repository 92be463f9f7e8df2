/*
 * Shows one token request for a merchant and lets them accept, reject or confirm it through a
 * remote service. onCreate reads the customer and token ids from the "MyToken" preferences, caches
 * status labels and codes from the local userdefinedtypes table, then calls loadTokenDetails to
 * fetch the token. Every request goes through TokenRequestTask, and the shared mode field tells
 * onPostExecute which reply it is handling: 1 fills the header, item list and footer, 2 redraws
 * after accept or reject, and 3 returns to the token list after confirm. applyStatusView switches
 * buttons, editable fields and log lines by status, and updateTotals recomputes the footer sums
 * from the item lists held in fields.
 */
package com.e.krishidesk;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AgriDatabaseHelper;
import api.ApiConfig;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.LogUtils;
import api.SnackbarUtils;
import api.TokenRequestDetailAdapter;
import api.TokenRequestDetailItem;
import base.BaseActivity;
import ss.krishidesk.R;
import util.UrlBuilder;

public class tokenRequestDetailsActivity extends BaseActivity {
    public TextView tokenCodeView;
    public ListView tokenDetailList;
    public View footerView;
    public TextView customerNameView;
    public TextView genderView;
    public TextView mobileView;
    public TextView customerAddressView;
    public TextView tokenRemarksView;
    public TextView requestDateLabel;
    public TextView requestTimeLabel;
    public Spinner requestTimeSpinner;
    public EditText requestDateInput;
    public Button acceptButton,rejectButton,confirmButton;
    public SQLiteDatabase database;
    public int merchantId = 0;
    public TextView tokenStatusView;
    public TextView merchantRemarkView;
    public TextView merchantRemarkLabel;
    public TextView totalActualQtyView,totalExpectedQtyView,totalAmountView,logView,logsTitleView;
    /**
     * Set by ProgressDialog.show just before each TokenRequestTask starts, and dismissed first
     * thing in onPostExecute, so no task may be started without showing it first.
     */
    public ProgressDialog progressDialog = null;
    public TokenRequestDetailAdapter itemAdapter;
    /**
     * Created once in onCreate and appended to by each successful mode 1 reply, in server order;
     * index i here lines up with index i of actualPrices, actualQuantities and itemDetailsJson.
     */
    public List<TokenRequestDetailItem> tokenItems;
    public String message,requestDate,actualPrice,actualQty;
    /**
     * Lists of strings recreated on each mode 1 reply and handed to the adapter; the confirm
     * handler and updateTotals read them by the same index as tokenItems, and an empty string
     * means no value entered.
     */
    public List actualPrices,actualQuantities;
    /**
     * Selects both the request loadTokenDetails builds and the branch onPostExecute takes: 1
     * fetch, 2 accept or reject, 3 confirm. It is read when the reply arrives, so a new request
     * started before an earlier one returns changes how that earlier reply is handled.
     */
    public int mode = 1;
    public int customerId,tokenId;
    /**
     * userId and userType are refreshed from the active users row on each request, and tokenStatus
     * keeps the last token_status from a mode 1 reply.
     */
    public int userId = 0,userType = 0,tokenStatus = 0;
    public String apiKey = "",mobPin = "";
    /**
     * Shared by the date dialog and its listener, so reopening the picker starts at the date
     * chosen last.
     */
    public Calendar calendar = Calendar.getInstance();
    /**
     * 2 when the accept button started the current request and 3 for reject; it is sent to the
     * server and, on success, used as the new status for applyStatusView and the adapter.
     */
    public int actionType = 0;
    public String statusDescription = "",statusColor;
    /**
     * The last tokendetails, itemdetails and confirmdetails arrays from the server; each is
     * replaced by an empty array when the reply lacks that key.
     */
    public JSONArray tokenDetailsJson = new JSONArray(),itemDetailsJson = new JSONArray(),confirmDetailsJson = new JSONArray();
    /**
     * Both maps are keyed "r_" plus rel_typeid. codeMap holds udt_code and descriptionMap holds
     * udt_desc.
     */
    public JSONObject itemJson = new JSONObject(),descriptionMap = new JSONObject(),codeMap = new JSONObject();
    /**
     * Rebuilt on each confirm click, holding one object per item with ctitem_id, ctitem_actqty and
     * ctitem_actprice.
     */
    public JSONArray itemsArray = new JSONArray();
    /**
     * Back opens tokenRequestActivity afresh and finishes this screen, instead of returning to
     * whatever was below it on the stack.
     */
    @Override
    public void onBackPressed() {
        ActivityStack.clear();
        Intent intent  = new Intent(tokenRequestDetailsActivity.this, tokenRequestActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_request_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The users and userdefinedtypes tables read below must already exist in this database.
        database = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);

        // The header and footer are inflated without a parent and added to the ListView further
        // down, so they scroll with the item rows and their widgets are found through headerView
        // and footerView rather than the activity.
        LayoutInflater headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = headerInflater.inflate(R.layout.tokenrequestheader, null, false);
        LayoutInflater footerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = footerInflater.inflate(R.layout.tokenrequestfooter, null, false);
        // header
        tokenCodeView = headerView.findViewById(R.id.token_code);
        customerNameView = headerView.findViewById(R.id.customer_name);
        genderView = headerView.findViewById(R.id.customer_gender);
        mobileView = headerView.findViewById(R.id.customer_mobile);
        customerAddressView = headerView.findViewById(R.id.customer_address);
        tokenRemarksView = headerView.findViewById(R.id.token_remarks);
        requestDateInput = headerView.findViewById(R.id.token_requestdate);
        requestTimeSpinner = headerView.findViewById(R.id.token_requesttime);
        requestDateLabel = headerView.findViewById(R.id.token_requestdate_label);
        requestTimeLabel = headerView.findViewById(R.id.token_requesttime_label);
        //footer
        rejectButton = footerView.findViewById(R.id.btn_reject);
        acceptButton = footerView.findViewById(R.id.btn_accept);
        confirmButton = footerView.findViewById(R.id.btn_confirm);
        // The status label is looked up in the header, though it sits among the footer lookups.
        tokenStatusView = headerView.findViewById(R.id.token_status);
        merchantRemarkView = footerView.findViewById(R.id.merchant_remark);
        merchantRemarkLabel = footerView.findViewById(R.id.merchant_remark_label);
        totalActualQtyView = footerView.findViewById(R.id.total_act_qty);
        totalExpectedQtyView = footerView.findViewById(R.id.total_expt_qty);
        totalAmountView  = footerView.findViewById(R.id.total_amount);
        logView = footerView.findViewById(R.id.log1);
        logsTitleView = footerView.findViewById(R.id.logs_title);

        tokenDetailList = findViewById(R.id.tokenrequestdetaillist);

        // Only the confirm button goes through ClickDispatcher; accept and reject use the
        // listeners below, and both of those end in loadTokenDetails.
        confirmButton.setOnClickListener(new ClickDispatcher(this));
        tokenDetailList.addHeaderView(headerView);
        tokenDetailList.addFooterView(footerView);
        // Missing keys leave customerId and tokenId at 0, and that 0 is what the fetch request
        // then sends.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyToken", Context.MODE_PRIVATE);
        if(prefs!=null) {
            customerId = prefs.getInt("customer_id", 0);
            tokenId = prefs.getInt("token_id", 0);
        }
        tokenItems = new ArrayList<>();
        // Writes the picked day into calendar and shows it as dd/MM/yyyy with US locale digits;
        // the accept and reject requests later send this text as the date.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                requestDateInput.setText(sdf.format(calendar.getTime()));
            }

        };

        requestDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(tokenRequestDetailsActivity.this, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // The minimum is the current moment, so the picker offers no day before today.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        // Accept and reject differ only in actionType; mode 2 makes loadTokenDetails send the
        // accept or reject request instead of the fetch.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 2;
                actionType = 2;
                loadTokenDetails();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 2;
                actionType = 3;
                loadTokenDetails();
            }
        });

        // Builds the status lookup maps before the first fetch, because lookupLabel reads them
        // when the reply is shown. The par_typeid check in the loop repeats the WHERE clause, so
        // every returned row is kept.
        Cursor c = database.rawQuery("SELECT rel_typeid,udt_desc,par_typeid,udt_code FROM userdefinedtypes where par_typeid=3",null);
        if (c.getCount() != 0) {
            while (c.moveToNext())
            {
                try {
                    if(c.getInt(2)==3) {
                        codeMap.put("r_" + c.getString(0), c.getString(3));
                        descriptionMap.put("r_"+ c.getString(0), c.getString(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        // mode is still 1 here, so this is the initial fetch of the token.
        loadTokenDetails();
    }

    /**
     * Returns true without inflating anything, so the action bar shows no menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every item is passed on to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * The up arrow behaves exactly like back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Acts only on the confirm button; any other view does nothing. It checks the actual values of
     * every item, sends them with the merchant remark, and sets mode to 3 so the reply opens the
     * token list.
     */
    public void onClick(View view) {

        if((view==confirmButton)){
            ConnectivityManager manager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // When offline the snackbar is shown and nothing is sent; the button stays enabled.
            if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                SnackbarUtils.showSnackbar(confirmButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                confirmButton.setEnabled(true);
                return;
            }
            // Items are walked in itemDetailsJson order and matched to actualQuantities and
            // actualPrices by index, so those lists must be at least as long as itemdetails.
            if(itemDetailsJson.length()>0){
                itemsArray = new JSONArray();
                for (int i = 0; i<itemDetailsJson.length(); i++){
                    itemJson = new JSONObject();
                    try {
                        JSONObject object  = itemDetailsJson.getJSONObject(i);
                        int ctitemId = object.getInt("ctitem_id");
                        itemJson.put("ctitem_id",ctitemId);
                        itemJson.put("ctitem_actqty",actualQuantities.get(i).toString());
                        itemJson.put("ctitem_actprice",actualPrices.get(i).toString());
                        itemsArray.put(itemJson);

                        actualPrice = actualPrices.get(i).toString();
                        actualQty = actualQuantities.get(i).toString();

                        // Each item is appended to itemsArray before these checks, so stopping
                        // here leaves a partial array, which the next click rebuilds from scratch.
                        // Price is checked before quantity, so with both empty only the price
                        // message shows.
                        if("".equals(actualPrice)) {

                            Snackbar snack = Snackbar.make(view, "Please enter the Actual Price          ", Snackbar.LENGTH_LONG);
                            snack.setAction("Action", null);
                            snack.show();
                            return;
                        }
                        if("".equals(actualQty)) {
                            Snackbar snack = Snackbar.make(view, "Please enter the Actual Quantity          ", Snackbar.LENGTH_LONG);
                            snack.setAction("Action", null);
                            snack.show();
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            String merchantRemark = merchantRemarkView.getText().toString();

            JSONArray icall = new JSONArray();
            // Only the first active user row is used; with none, the key and pin go out empty
            // while userId and merchantId keep whatever earlier requests stored.
            String sql = "SELECT userid,apikey,mobpin,merchant_id FROM users WHERE status=1";
            Cursor cursor = database.rawQuery(sql, null);
            String userApiKey;
            String userMobPin;
            if(cursor.moveToFirst()) {
                userId = cursor.getInt(0);
                userApiKey = cursor.getString(1);
                userMobPin = cursor.getString(2);
                merchantId = cursor.getInt(3);
            } else {
                userApiKey = "";
                userMobPin = "";
            }
            cursor.close();
            // Disabled before sending, so a second tap cannot start another confirm while this one
            // runs.
            confirmButton.setEnabled(false);
            progressDialog = ProgressDialog.show(tokenRequestDetailsActivity.this, "", "Loading...", true);
            // The server reads these by position: user id, key, pin, user type, merchant id, token
            // id, remark, then the item array. userType is not re-read here; it keeps the value
            // the last loadTokenDetails call stored.
            icall.put(userId);
            icall.put(userApiKey);
            icall.put(userMobPin);
            icall.put(userType);
            icall.put(merchantId);
            icall.put(tokenId);
            icall.put(merchantRemark);
            icall.put(itemsArray);

            // The array text is URL-encoded, wrapped as the value of "c" in a JSON object, and
            // that object is URL-encoded again; param is the doubly encoded text. An encoding
            // failure leaves the matching string empty.
            String c = "";
            try {
                c = URLEncoder.encode(icall.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject hiddenKey = new JSONObject();
            try {
                hiddenKey.put("c", c);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String param = "";
            try {
                param = URLEncoder.encode(hiddenKey.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Set before the task starts so onPostExecute takes the confirm branch.
            mode = 3;

            ApiConfig config = new ApiConfig();
            // The three requests share the base URL and differ in the action value; this one
            // carries the confirm payload.
            String url = UrlBuilder.build(config.baseUrl, "?action=IqZnjX4upm4L3VQZqYA2moE32j_5");
            new TokenRequestTask().execute(new String[]{url,param});
        }
    }

    /**
     * Builds and sends the request chosen by mode: in mode 1 it fetches the token, in mode 2 it
     * sends the accept or reject held in actionType, and in any other mode it does nothing. Paths
     * that stop early, when offline or when a reject has no remark, show no progress dialog.
     */
    public void loadTokenDetails(){
        JSONArray icall;
        Snackbar snack;
        if(mode==1) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                snack = Snackbar.make(tokenDetailList, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snack.setAction("Action", null);
                snack.show();
                return;
            }
            icall = new JSONArray();
            // Only the first active users row is read; with none, the earlier field values are
            // sent. The fetch sends user id, key, pin, user type, customer id and token id, in
            // that order.
            String sql = "SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1";
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                userId = cursor.getInt(0);
                apiKey = cursor.getString(1);
                mobPin = cursor.getString(2);
                userType = cursor.getInt(5);
            }
            cursor.close();
            icall.put(userId);
            icall.put(apiKey);
            icall.put(mobPin);
            icall.put(userType);
            icall.put(customerId);
            icall.put(tokenId);

            // Encoded the same two-step way as the confirm payload before being handed to the
            // task.
            String c = "";
            try {
                c = URLEncoder.encode(icall.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject hiddenKey = new JSONObject();
            try {
                hiddenKey.put("c", c);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String param = "";
            try {
                param = URLEncoder.encode(hiddenKey.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            progressDialog = ProgressDialog.show(tokenRequestDetailsActivity.this, "", "Loading...", true);
            // mode stays 1 so the reply fills the screen.
            mode = 1;

            ApiConfig config = new ApiConfig();
            String url = UrlBuilder.build(config.baseUrl, "?action=IqZnjX4upm4L3VQZqYA2moE32j_3");
            new TokenRequestTask().execute(new String[]{url,param});
        }
        if(mode==2) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

            // Offline only creates the snackbar here; it is shown after the if-else. The online
            // branch always returns, so snack is assigned by the time those two lines run.
            if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                snack = Snackbar.make(merchantRemarkView, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            } else {
                icall = new JSONArray();
                String remarks = merchantRemarkView.getText().toString();
                // Rejecting requires a remark, while accepting allows an empty one.
                if(actionType==3 && TextUtils.isEmpty(remarks)){
                    snack = Snackbar.make(merchantRemarkView, "Please select your remarks", Snackbar.LENGTH_LONG);
                    snack.setAction("Action", null);
                    snack.show();
                    return;
                }
                String sql = "SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1";
                Cursor cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    userId = cursor.getInt(0);
                    apiKey = cursor.getString(1);
                    mobPin = cursor.getString(2);
                    merchantId = cursor.getInt(3);
                    userType = cursor.getInt(5);
                }
                cursor.close();
                // The selected slot text and the date field text are sent after merchant id and
                // token id, and before actionType and the remark.
                String selectedTime = requestTimeSpinner.getSelectedItem().toString();
                requestDate = requestDateInput.getText().toString();
                icall.put(userId);
                icall.put(apiKey);
                icall.put(mobPin);
                icall.put(userType);
                icall.put(merchantId);
                icall.put(tokenId);
                icall.put(requestDate);
                icall.put(selectedTime);
                icall.put(actionType);
                icall.put(remarks);

                String c = "";
                try {
                    c = URLEncoder.encode(icall.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject hiddenKey = new JSONObject();
                try {
                    hiddenKey.put("c", c);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String param = "";
                try {
                    param = URLEncoder.encode(hiddenKey.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                progressDialog = ProgressDialog.show(tokenRequestDetailsActivity.this, "", "Loading...", true);
                // mode stays 2 so the reply redraws the token with actionType as its new status.
                mode = 2;

                ApiConfig config = new ApiConfig();

                String url = UrlBuilder.build(config.baseUrl, "?action=IqZnjX4upm4L3VQZqYA2moE32j_4");
                new TokenRequestTask().execute(new String[]{url,param});
                return;
            }
            snack.setAction("Action", null);
            snack.show();
        }
    }

    /**
     * Runs one request in the background and handles its reply on the UI thread. Its two arguments
     * are the URL and the encoded parameter, passed to LogUtils.logWtfAndReturn, whose string
     * result is parsed as the reply.
     */
    public class TokenRequestTask extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public String doInBackground(String... strings) {
            return LogUtils.logWtfAndReturn(strings[0], strings[1], "stream");
        }
        @Override
        public void onPostExecute(String result) {
            // Dismissed before any parsing, whatever the reply turns out to be.
            progressDialog.dismiss();
            // A null result or the text "0" counts as failure. Otherwise the reply must be a JSON
            // array whose first object holds the boolean "s", an optional message "m" and, by
            // mode, the tokendetails, itemdetails and confirmdetails arrays; an empty array does
            // nothing.
            if (result != null && !"0".equals(result)) {
                try {

                    JSONArray jsonarray = new JSONArray(result);
                    JSONObject jsonobject;
                    Log.d("ACCCCC", result);
                    if(jsonarray.length() != 0) {
                        jsonobject = null;
                        try {
                            jsonobject = jsonarray.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean success = jsonobject.getBoolean("s");

                       message = jsonobject.has("m")?jsonobject.getString("m"):"";
                        if (success) {
                            if (mode == 1) {
                                // The value lists are recreated here, while tokenItems keeps what
                                // it held and is appended to.
                                actualPrices = new ArrayList<>();
                                actualQuantities = new ArrayList<>();
                                tokenDetailsJson = jsonobject.has("tokendetails")?jsonobject.getJSONArray("tokendetails"):new JSONArray();
                                itemDetailsJson = jsonobject.has("itemdetails")?jsonobject.getJSONArray("itemdetails"):new JSONArray();
                                confirmDetailsJson = jsonobject.has("confirmdetails")?jsonobject.getJSONArray("confirmdetails"):new JSONArray();
                                // Every tokendetails entry rewrites the same header views, so with
                                // several entries the last one is what remains on screen.
                                if(tokenDetailsJson.length()>0) {
                                    for (int i = 0; i < tokenDetailsJson.length(); i++) {
                                        AgriDatabaseHelper dbHelper = new AgriDatabaseHelper(getApplicationContext());
                                        JSONObject obj = tokenDetailsJson.getJSONObject(i);
                                        String customerName = obj.getString("customer_name");
                                        String tokenCode = obj.getString("token_code");
                                        String mobile = obj.getString("customer_mobile");
                                        String address = obj.getString("customer_address");
                                        String remarks = obj.getString("token_remarks");
                                        // An empty confirmed token date falls back to the
                                        // requested date. The time below does the same.
                                        String requestDate = obj.getString("token_date").equals("") ? obj.getString("token_requestdate") : obj.getString("token_date");
                                        tokenStatus = obj.getInt("token_status");
                                        // The description and code come from the cached
                                        // userdefinedtypes maps; the code later becomes the status
                                        // text colour.
                                        statusDescription = lookupLabel(obj.getString("token_status"), 3, "desc");
                                        statusColor = lookupLabel(obj.getString("token_status"), 3, "code");
                                        String requestTime = obj.getString("token_time").equals("")?obj.getString("token_requesttime"):obj.getString("token_time");
                                        obj.getString("inserted_date");
                                        // Rebuilds the time spinner and selects the slot whose
                                        // text equals this time, or the placeholder when none
                                        // matches.
                                        populateTimeSlots(requestTime);
                                        // Gender is looked up through the helper against the local
                                        // database with parent type 1.
                                        String gender = dbHelper.getUserDefinedTypeName(database, obj.getString("customer_gender"), 1);
                                        customerNameView.setText(customerName);
                                        genderView.setText(gender);
                                        tokenCodeView.setText(tokenCode);
                                        customerAddressView.setText(address);
                                        mobileView.setText(mobile);
                                        tokenRemarksView.setText(remarks);
                                        requestDateInput.setText(requestDate);
                                        // Called after the date and time fields are filled, so the
                                        // status decides whether they stay editable.
                                        applyStatusView(obj.getInt("token_status"));
                                    }
                                }
                                // Each item row keeps the item id, ctitem id, name, approximate
                                // quantity, ctitem_actprice and unit, while the actual price and
                                // quantity strings go into the parallel lists at the same index.
                                if(itemDetailsJson.length()>0) {
                                    for (int i = 0; i < itemDetailsJson.length(); i++) {
                                        JSONObject object = itemDetailsJson.getJSONObject(i);
                                        int itemid = object.getInt("item_id");
                                        int ctitemid = object.getInt("ctitem_id");
                                        String itemName = object.getString("item_name");
                                        String apxQuantity = object.getString("ctitem_apxqty");
                                        String actualPrice = object.getString("ctitem_actprice");
                                        String unitName = object.getString("unit_name");
                                        String actQuantity = object.getString("ctitem_actqty");
                                        String actPrice = object.getString("ctitem_actprice");

                                        tokenItems.add(new TokenRequestDetailItem(itemid,ctitemid, itemName, apxQuantity,actualPrice, unitName));
                                        actualPrices.add(actPrice);
                                        actualQuantities.add(actQuantity);
                                    }
                                }


                                // The adapter gets the lists themselves and the token status;
                                // updateTotals then writes lineTotal into each item before
                                // notifyDataSetChanged redraws the rows.
                                itemAdapter = new TokenRequestDetailAdapter(tokenRequestDetailsActivity.this, tokenItems, actualPrices, actualQuantities, tokenStatus);
                                tokenDetailList.setAdapter(itemAdapter);
                                updateTotals();
                                itemAdapter.notifyDataSetChanged();
                            }
                            if (mode == 2) {
                                message = jsonobject.has("m")?jsonobject.getString("m"):"";

                                // confirmDetailsJson is replaced before applyStatusView so the log
                                // lines include the action just taken.
                                confirmDetailsJson = jsonobject.has("confirmdetails")?jsonobject.getJSONArray("confirmdetails"):new JSONArray();
                                Toast.makeText(tokenRequestDetailsActivity.this, actionType == 2 ? message : message, Toast.LENGTH_SHORT).show();
                                // The action code doubles as the new status: 2 after accept shows
                                // the confirm button, and 3 after reject hides every action.
                                applyStatusView(actionType);
                                // The adapter is rebuilt with the new status over the same item
                                // and value lists; totals are not recomputed.
                                itemAdapter = new TokenRequestDetailAdapter(tokenRequestDetailsActivity.this, tokenItems, actualPrices, actualQuantities, actionType);
                                tokenDetailList.setAdapter(itemAdapter);

                                itemAdapter.notifyDataSetChanged();
                            }
                            if (mode == 3) {
                                confirmDetailsJson = jsonobject.has("confirmdetails")?jsonobject.getJSONArray("confirmdetails"):new JSONArray();
                                Toast.makeText(tokenRequestDetailsActivity.this, message, Toast.LENGTH_SHORT).show();

                                // Opens the token list after a confirm; this activity is not
                                // finished here.
                                Intent intent = new Intent(tokenRequestDetailsActivity.this, tokenRequestActivity.class);
                                startActivity(intent);
                            }

                        } else {
                            // A reply with "s" false shows its "m" text in a dialog closed with
                            // OK; a missing "m" throws and ends in the generic toast below.
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(tokenRequestDetailsActivity.this);
                            String errorMessage = jsonobject.getString("m");
                            builder.setMessage(errorMessage);
                            builder.setCancelable(false);
                            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            };
                            builder.setPositiveButton("OK", okListener);
                            builder.show();
                        }
                    }
                } catch (Exception e) {
                    // Any JSON error, missing key or bad status colour from applyStatusView lands
                    // here with the generic message; views filled before the failure keep their
                    // new values.
                    e.printStackTrace();
                    Toast.makeText(tokenRequestDetailsActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(tokenRequestDetailsActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * parentType 3 fills typeCode from codeMap (udt_code). typeDesc always comes from
     * descriptionMap (udt_desc). "code" returns typeCode and any other value returns typeDesc.
     * An unknown id gives "Not Yet Added".
     */
    public String lookupLabel(String relTypeId, int parentType, String valueType){
        // Every caller in this class passes 3, so typeCode is always looked up; for another
        // parentType it would stay empty.
        String typeCode = "", typeDesc = "Not Yet Added";
        try {
            if (parentType == 3) {
                typeCode   = codeMap.has("r_"+relTypeId)? codeMap.getString("r_"+relTypeId)   : "Not Yet Added";
            }
            typeDesc = descriptionMap.has("r_"+relTypeId)? descriptionMap.getString("r_"+relTypeId)     : "Not Yet Added";


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "code".equals(valueType) ? typeCode : typeDesc;
    }
    /**
     * Walks tokenItems and reads the actual price and quantity strings at the same index. An item
     * with both values non-empty adds price times quantity to the amount and its quantity to the
     * actual total; an item missing either adds zero to both. If number reads "12.5" and "2" as
     * 12.5 and 2, that item's line total is "25.00".
     */
    public void updateTotals(){

        double expectedQtyTotal=0;
        double actualQtyTotal=0;
        double amountTotal=0;
        double actPrice,actQty,amount;
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormat qtyFormat = new DecimalFormat("0.000");
        for (int i = 0; i < tokenItems.size(); i++) {
            actualPrice = actualPrices.get(i).toString();
            actualQty = actualQuantities.get(i).toString();
            // An empty or non-numeric expected quantity makes Double.parseDouble throw
            // NumberFormatException, which reaches the generic toast in onPostExecute.
            expectedQtyTotal = expectedQtyTotal+ Double.valueOf(Double.parseDouble(tokenItems.get(i).expectedQty));
            if(!"".equals(actualPrice) && !"".equals(actualQty)) {
                actPrice = TokenRequestDetailAdapter.number(actualPrice);
                actQty = TokenRequestDetailAdapter.number(actualQty);
                amount = actPrice * actQty;
                actualQtyTotal += actQty;
                amountTotal += amount;
            }else{
                actPrice = 0D;
                actQty = 0D;
                amount = actPrice * actQty;
                actualQtyTotal += actQty;
                amountTotal += amount;
            }
            // The line total is stored on the item as text with two decimals, e.g. 25 becomes
            // "25.00".
            tokenItems.get(i).lineTotal = ""+df.format(amount);

        }
        // Quantities use three decimals and money two: with the single item above the footer shows
        // 2.000 actual and 25.00 amount.
        totalActualQtyView.setText(""+qtyFormat.format(actualQtyTotal));
        totalExpectedQtyView.setText(""+qtyFormat.format(expectedQtyTotal));
        totalAmountView.setText(""+df.format(amountTotal));
    }

    /**
     * Sets the screen for a status: 2 locks date and time and shows confirm and the remark; 3 and
     * 1 lock them and hide every action and the remark; any other value unlocks them, shows
     * accept, reject and the remark, and hides the log area. Labels read Token Date and Token Time
     * for 1 and 2, Request Date and Request Time otherwise.
     */
    public void applyStatusView(int status){
        // Overwrites the shared statusDescription and statusColor fields; the log loop below
        // reuses statusDescription for each entry, so afterwards the field holds the last log's
        // label, not this status.
        statusDescription = lookupLabel(""+status, 3, "desc");
        statusColor = lookupLabel(""+status, 3, "code");
        String timeLabel,dateLabel;

        switch (status){
            case 2:
                requestDateInput.setEnabled(false);
                requestTimeSpinner.setEnabled(false);
                timeLabel = "Token Time";
                dateLabel = "Token Date";
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.VISIBLE);
                merchantRemarkLabel.setVisibility(View.VISIBLE);
                merchantRemarkView.setVisibility(View.VISIBLE);
                logView.setVisibility(View.VISIBLE);
                logsTitleView.setVisibility(View.VISIBLE);
                tokenStatusView.setText(statusDescription);

                break;
            case 3:
                requestDateInput.setEnabled(false);
                requestTimeSpinner.setEnabled(false);
                timeLabel = "Request Time";
                dateLabel = "Request Date";
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                merchantRemarkLabel.setVisibility(View.GONE);
                merchantRemarkView.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
                tokenStatusView.setText(statusDescription);

                logsTitleView.setVisibility(View.VISIBLE);
                break;
            case 1:
                requestDateInput.setEnabled(false);
                requestTimeSpinner.setEnabled(false);
                timeLabel = "Token Time";
                dateLabel = "Token Date";
                acceptButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                merchantRemarkLabel.setVisibility(View.GONE);
                merchantRemarkView.setVisibility(View.GONE);
                logView.setVisibility(View.VISIBLE);
                tokenStatusView.setText(statusDescription);
                logsTitleView.setVisibility(View.VISIBLE);

                break;
            default:
                requestDateInput.setEnabled(true);
                requestTimeSpinner.setEnabled(true);
                timeLabel = "Request Time";
                dateLabel = "Request Date";
                acceptButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.GONE);
                merchantRemarkLabel.setVisibility(View.VISIBLE);
                merchantRemarkView.setVisibility(View.VISIBLE);
                logsTitleView.setVisibility(View.GONE);
                logView.setVisibility(View.GONE);
                tokenStatusView.setText(statusDescription);
        }
        requestDateLabel.setText(dateLabel);
        requestTimeLabel.setText(timeLabel);
        // statusColor is the udt_code of the status and must be a colour string Color.parseColor
        // accepts, such as "#FF0000". The "Not Yet Added" fallback is not a colour, so the text
        // keeps its colour then.
        if (!"Not Yet Added".equals(statusColor)) {
            tokenStatusView.setTextColor(Color.parseColor(statusColor));
        }
        // Each confirmdetails entry fills the footer TextView whose id name is "log" plus its
        // confirm_type, e.g. type 2 uses R.id.log2, so the footer layout needs one such view per
        // type the server sends. An empty remark prints as "--", and the remark input is cleared
        // whenever at least one log exists.
        if(confirmDetailsJson.length()>0){
            TextView tv_log;
            int id;
            for(int j =0 ;j < confirmDetailsJson.length();j++){
                try {
                    JSONObject object = confirmDetailsJson.getJSONObject(j);
                    String confirmType = object.getString("confirm_type");
                    String log_date = object.getString("confirm_date");
                    String log_remarks = !"".equals(object.getString("confirm_remarks"))?object.getString("confirm_remarks"):"--";
                    String idname = "log"+confirmType;
                    id = getResources().getIdentifier(idname , "id", getPackageName());
                    tv_log = (TextView)footerView.findViewById(id);
                    statusDescription = lookupLabel(""+confirmType, 3, "desc");
                    tv_log.setVisibility(View.VISIBLE);
                    tv_log.setText("\u26AB "+statusDescription + " on " + log_date + ", Remarks: "+log_remarks);
                    merchantRemarkView.setText("");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Fills the spinner with a placeholder, then one-hour slots starting at hours 6 through 20,
     * fifteen slots in all, each labelled like "06AM - 07AM".
     */
    public void populateTimeSlots(String selectText){
        List<String> times = new ArrayList<String>();
        times.add("--select Time--");
        int count = 0,position=0;
        String firstTime,secondTime,am_pm,timeSlot;
        for(int i = 6; i < 21; i++) {
            // Before noon the start always reads AM and single-digit hours get a leading zero.
            // Hour 11 sets am_pm to PM, so its end reads 12PM while its start is still forced to
            // AM: "11AM - 12PM".
            if (i <= 11) {
                if(i==11){
                    // the 11 o'clock slot ends at 12 PM
                    firstTime = "" + i;
                    am_pm = "PM";
                    secondTime = "" + (1 + i);
                }else if(i == 10){
                    firstTime = "" + i;
                    am_pm = "AM";
                    secondTime = "" + (1 + i);
                }else {
                    firstTime = "0" + i;
                    am_pm = "AM";
                    secondTime = "" + (1 + i);
                }

            } else {
                // Hour 12 gives "12PM - 01PM"; later hours subtract 12 and pad, e.g. 13 gives
                // "01PM - 02PM" and 20 gives "08PM - 09PM".
                if(i==12) {
                    firstTime = "" + i;
                    am_pm = "PM";
                    secondTime = "0" + (1);

                }else{
                    firstTime = "0" + (i - 12);
                    am_pm = "PM";
                    secondTime = "0" + (1 + (i-12));

                }
            }
            timeSlot = firstTime+(i <= 11 ? "AM" : am_pm)+" - "+secondTime+am_pm;
            times.add(timeSlot);
            // position is one past count because index 0 is the placeholder; with no match it
            // stays 0 and the placeholder is selected. The match is on exact text, so the server's
            // time must use this same format.
            if(timeSlot.equals(selectText)){
                position = count+1;
            }
            count++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(tokenRequestDetailsActivity.this, android.R.layout.simple_spinner_item, times);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestTimeSpinner.setAdapter(adapter);
        requestTimeSpinner.setSelection(position);

    }
}
