/*
 * Shows an editable form for a merchant's contact or GST details and sends the edited values to a
 * server. The form is driven by per-field property objects loaded from shared preferences into
 * propsObject, keyed by the ids in fieldIds. onCreate fills text fields and spinners from each
 * entry's "cv" value and chains the state, district and taluk spinners, so each choice reloads the
 * next from the local territorydetails table. onClick validates the fields in fieldIds order,
 * writes converted values back into propsObject, and posts it with the active user's row through
 * SyncMerchantTask. On success, the task replaces local merchant and merchantmeta rows and
 * rewrites the configurations row before opening merchantProfileActivity.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import ss.krishidesk.R;
import api.AgriDatabaseHelper;
import api.ApiClient;
import api.ApiConfig;
import api.AppPrefs;
import api.SnackbarUtils;

public class editMerchantProfileActivity extends BaseActivity {

    public Spinner stateSpinner;
    public Spinner districtSpinner,talukSpinner;
    public Button updateButton;
    /**
     * Copies of the configurations row, filled in onPostExecute and written straight back; they
     * start as empty strings if no row is read.
     */
    public String masterDataFlag="",lastSync="",stateId="",districtId="",talukId="",pincode="";
    public Boolean formValid=false;
    public CoordinatorLayout rootLayout;
    public String propsJson="";
    /**
     * Field properties keyed by field id, as used below: "ft" type (1 and 3 read an EditText, 2 a
     * Spinner, 4 a Switch, 3 is also checked as a date), "p" a key into the pattern table in
     * onClick, "r" required, "ptid" parent type id for spinners, "pv" starting value, and "cv" the
     * current value that is shown and sent.
     */
    public JSONObject propsObject = new JSONObject();
    public SQLiteDatabase database;
    /**
     * selectedStateId is written by both the state and the district listeners, so it holds
     * whichever territory id was resolved last.
     */
    public int userId=0,userType=0,selectedStateId=0;
    public String customerId="",merchantId="",apiKey="",mobPin="",flag="";
    public LinearLayout contactLayout,gstLayout;
    /**
     * Shown in onClick just before the request starts and dismissed on every exit path of
     * onPostExecute.
     */
    public ProgressDialog syncProgressDialog = null;
    /**
     * Order matters: validation stops at the first failing entry. Each id must also be a view id
     * in the layout, with a matching "<id>_label" TextView, because views are looked up by name
     * through getIdentifier.
     */
    public String fieldIds[]={"merchant_contactname","merchant_mobile","merchant_offphone","merchant_email","merchant_address","merchant_state",
            "merchant_district","merchant_taluk","merchant_pincode","merchant_location","merchant_gstin"};

    @Override
    public void onBackPressed() {
        // Back always leaves by starting merchantProfileActivity and finishing, so any edits that
        // were not sent are dropped.
        ActivityStack.clear();
        startActivity(new Intent(this, merchantProfileActivity.class));
        finish();
    }

    public void onClick(View v) {
        // The update button is the only view routed here; clicks on other views do nothing.
        if(v == updateButton) {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // A network that is still connecting counts as online, so the request may still fail
            // later. That failure is handled in onPostExecute.
            Boolean isConnected = (netInfo != null && netInfo.isConnectedOrConnecting());

            if (!isConnected) {
                SnackbarUtils.showSnackbar(updateButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                updateButton.setEnabled(true);
                return;
            }

            // Assume the form is valid, then clear the flag at the first field that fails. The
            // loop breaks there, so only one error is shown per click.
            formValid=true;
            for(int counter=0;counter < fieldIds.length;counter++) {
                String elementName = fieldIds[counter];
                try {
                    JSONObject fieldProps=new JSONObject();
                    // A field with no entry gets an empty object. The getInt("ft") below then
                    // throws JSONException, which the outer catch absorbs, so that field is
                    // skipped without failing the form.
                    if(propsObject.has(String.valueOf(elementName))) {
                        fieldProps = propsObject.getJSONObject(String.valueOf(elementName));
                    }
                    // All six keys must be present. If any is missing, the exception skips the
                    // whole field, and its "cv" keeps its old value.
                    int fieldType = fieldProps.getInt("ft");
                    String fieldPattern = fieldProps.getString("p");
                    Boolean fieldRequired = fieldProps.getBoolean("r");
                    int parentTypeId = fieldProps.getInt("ptid");
                    Boolean fieldEditable = fieldProps.getBoolean("e");
                    String fieldValue = fieldProps.getString("pv");
                    String valueStr = "";
                    String validityFlag = "";
                    String errorMessage = "";
                    AppPrefs appPrefs = new AppPrefs();
                    JSONObject fieldLabels = appPrefs.getFieldLabels();
                    if(fieldLabels.has(elementName)) {
                        valueStr = fieldLabels.getString(elementName);
                    }
                    int resID = getResources().getIdentifier(elementName, "id", getPackageName());

                    EditText editText = null;
                    Spinner spinnerView = null;
                    // Text and date fields take the value typed on screen, replacing the stored
                    // "pv".
                    if (fieldType == 1 || fieldType==3) {
                        editText = (EditText) findViewById(resID);
                        fieldValue = editText.getText().toString();
                    }
                    // first check for Spinners
                    if (fieldType == 2) {
                        spinnerView = (Spinner) findViewById(resID);
                        // Spinners yield the visible label of the selected row, such as a state
                        // name, which is mapped to an id further down.
                        fieldValue = spinnerView.getSelectedItem().toString();
                    }
                    // This first required check covers spinner placeholders without "Select". For
                    // label "State", a value of "--State--" is flagged here, while "--Select
                    // State--" is skipped by the contains test and caught by the check below.
                    if(!fieldValue.contains("--Select") && fieldRequired == true && (((fieldType==1 || fieldType==3) && "".equals(fieldValue)) || (fieldType == 2 && ("--" + valueStr + "--").equals(fieldValue)))) {
                        validityFlag = "r";
                    }

                    // A switch always produces "1" or "0", so it can never fail the required or
                    // pattern checks.
                    if(fieldType==4) {
                        Switch switchView = (Switch) findViewById(resID);
                        if(switchView.isChecked()) {
                            fieldValue = "1";
                        } else {
                            fieldValue = "0";
                        }
                    }

                    // This matches the placeholder that populateTerritorySpinner and
                    // populateDropdown build, "--Select <label>--". For example, an untouched
                    // state spinner with label "State" shows "--Select State--" and is flagged
                    // "r".
                    if(fieldRequired == true && (((fieldType==1 || fieldType==3) && "".equals(fieldValue)) || (fieldType == 2 && ("--Select " + valueStr + "--").equals(fieldValue)))) {
                        validityFlag = "r";

                    } else {
                        // An empty optional value is accepted with no pattern or date check.
                        if ("".equals(fieldValue)) {
                        } else if (!"".equals(fieldPattern) && fieldType==1) {
                            JSONObject patternObject = new JSONObject();
                            try {
                                // String.matches must match the whole value, so unanchored entries
                                // such as "address" also reject a value with any character outside
                                // their class.
                                patternObject.put("mobile", "^[0-9]{10}$");

                                patternObject.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                                patternObject.put("pin", "^[0-9]{6}$");
                                patternObject.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                                patternObject.put("email", "^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
                                patternObject.put("string", "^[a-zA-Z\\s]*$");
                                patternObject.put("aadhaar", "^[1-9]{1}[0-9]{11}$");
                                patternObject.put("wholenumber1", "^[1-9][0-9]*$");
                                patternObject.put("gstin", "^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
                                patternObject.put("cust_password", "^[\\S]{6,}$");
                                patternObject.put("phone", "^[0-9]*$");
                                patternObject.put("pan", "^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
                                patternObject.put("decimal", "^[0-9]+(\\.([0-9]{1,2}))?$");
                                patternObject.put("ifsc", "^[A-Z]{4}0[A-Z0-9]{6}$");
                                patternObject.put("prprefix", "^[A-Z]{4}$");
                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                            if (!fieldValue.matches(patternObject.getString(fieldPattern))) {
                                validityFlag = "p";
                            }
                        } else {
                            // Date fields with no applicable pattern go through checkDateOfBirth.
                            // A non-empty message it returns is shown as the error text.
                            if (fieldType == 3) {
                                errorMessage = checkDateOfBirth(fieldValue, fieldType);
                                if (!"".equals(errorMessage)) {
                                    validityFlag = "p";
                                }
                            }
                        }
                    }

                    // "r" and "p" both show a snackbar that is moved to the top of rootLayout by
                    // rewriting its CoordinatorLayout gravity.
                    if(!"".equals(validityFlag)) {
                        if("r".equals(validityFlag)) {
                            // Only type 1 puts the error on the EditText. Date and spinner fields
                            // get the snackbar alone.
                            if (fieldType == 1) {
                                editText.setError(valueStr + " required");
                                Snackbar snackBar = Snackbar.make(rootLayout, valueStr + " required", Snackbar.LENGTH_LONG);
                                View snackBarView = snackBar.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)snackBarView.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                snackBarView.setLayoutParams(params);
                                snackBar.show();
                            } else {
                                valueStr=valueStr+" required";
                                Snackbar snackBar = Snackbar.make(rootLayout, valueStr, Snackbar.LENGTH_LONG);
                                View snackBarView = snackBar.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)snackBarView.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                snackBarView.setLayoutParams(params);
                                snackBar.show();
                            }
                        }
                        if("p".equals(validityFlag)) {
                            if("".equals(errorMessage)) {
                                errorMessage="Invalid "+valueStr;
                            }
                            // "p" is only set for types 1 and 3, and both have editText assigned
                            // above.
                            editText.setError(errorMessage);
                            Snackbar snackBar = Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG);
                            View snackBarView = snackBar.getView();
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)snackBarView.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackBarView.setLayoutParams(params);
                            snackBar.show();
                        }
                        formValid=false;
                        // Stop at the first invalid field. Fields after it keep their previous
                        // "cv".
                        break;
                    } else {
                        // A valid field of a known type stores its final value in "cv". When the
                        // entry came from propsObject, fieldProps is that same object, so the
                        // change is carried in the request.
                        if(fieldType == 2 || fieldType==1 || fieldType==3 || fieldType==4) {
                            if(fieldType == 2) {
                                // A spinner with a parent type stores the userdefinedtypes id for
                                // the chosen label, not the label itself.
                                if(parentTypeId>0) {
                                    AgriDatabaseHelper agriDbHelper = new AgriDatabaseHelper(getApplicationContext());
                                    int dbResId = agriDbHelper.getUserDefinedTypeId(database, fieldValue, parentTypeId);
                                    fieldValue=String.valueOf(dbResId);
                                }

                                // State, district and taluk labels become territory ids using type
                                // ids 2, 3 and 4. These are the same ter_typeid values
                                // populateTerritorySpinner lists them by.
                                if (fieldType == 2 && parentTypeId == 0 && "merchant_state".equals(elementName)) {
                                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                                    fieldValue = String.valueOf(agriDatabaseHelper.getTerritoryId(database, fieldValue, 2));
                                }
                                if (fieldType == 2 && parentTypeId == 0 && "merchant_district".equals(elementName)) {
                                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                                    fieldValue = String.valueOf(agriDatabaseHelper.getTerritoryId(database, fieldValue, 3));
                                }
                                if (fieldType == 2 && parentTypeId == 0 && "merchant_taluk".equals(elementName)) {
                                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                                    fieldValue = String.valueOf(agriDatabaseHelper.getTerritoryId(database, fieldValue, 4));
                                }
                            }
                            fieldProps.put("cv",fieldValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Nothing is sent while any field is invalid.
            if(!formValid) return;
            // end of required field  validation
            String pincodeValue = "";

            try {
                JSONObject pincodeJSON = propsObject.getJSONObject("merchant_pincode");
                pincodeValue = pincodeJSON.getString("cv");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray userDetails = new JSONArray();

            // Credentials come from the first users row with status 1. If there is none, the
            // fields keep their earlier values, which start as 0 and empty strings.
            Cursor userCursor = database.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id,customer_id FROM users WHERE status=1", null);
            if (userCursor.moveToFirst()) {
                userId = userCursor.getInt(0);
                apiKey = userCursor.getString(1);
                mobPin = userCursor.getString(2);
                userType = userCursor.getInt(3);
                merchantId = userCursor.getString(4);
                customerId = userCursor.getString(5);

            }
            userCursor.close();

            // The button stays disabled until onPostExecute re-enables it, which blocks a second
            // submit while the request runs.
            updateButton.setEnabled(false);
            syncProgressDialog = ProgressDialog.show(this, "", "Loading...", true);
            // Positions in this array make up the request body: userId, apiKey, mobPin, userType,
            // customerId, merchantId, then the full field properties. Reordering these puts values
            // in different slots.
            userDetails.put(userId);
            userDetails.put(apiKey);
            userDetails.put(mobPin);
            userDetails.put(userType);
            userDetails.put(customerId);
            userDetails.put(merchantId);
            userDetails.put(propsObject);
            String encodedUserDetails="";
            try {
                // The details are URL-encoded, wrapped as "c", and the wrapper is encoded again. A
                // space becomes "+" here and "%2B" after the second pass.
                encodedUserDetails = URLEncoder.encode(userDetails.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject requestJson = new JSONObject();

            try {
                requestJson.put("c", encodedUserDetails);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String httpPostUrlParameters = "";
            try {
                httpPostUrlParameters = URLEncoder.encode(requestJson.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            ApiConfig apiConfig = new ApiConfig();
            String baseUrl = apiConfig.baseUrl;
            // The endpoint is chosen by the action query parameter appended to the configured base
            // URL.
            String syncMerchantUrl= baseUrl + "?action=VBZb5W4hhphZYbYcAGeI6eKNGI_2";

            SyncMerchantTask syncMerchantTask = new SyncMerchantTask();
            // The post runs off the UI thread in doInBackground. onPostExecute then handles the
            // reply on the UI thread.
            syncMerchantTask.execute(syncMerchantUrl, httpPostUrlParameters);
        }
    }

    /**
     * Raw AsyncTask: params are [url, encoded body], and the result is the response string from
     * ApiClient.post.
     */
    public class SyncMerchantTask extends AsyncTask {
        @Override
        public Object doInBackground(Object... params) {
            String syncMerchantUrl = (String) params[0];
            String httpPostUrlParameters = (String) params[1];
            ApiClient apiClient = new ApiClient();
            String syncMerchantResult;
            syncMerchantResult = apiClient.post(syncMerchantUrl, httpPostUrlParameters);
            return syncMerchantResult;
        }

        @Override
        public void onPostExecute(Object result) {
            String syncMerchantResult = (String) result;

            // A null reply or the literal "0" is treated as failure and handled in the final else.
            if (syncMerchantResult != null && !"0".equals(syncMerchantResult)) {
                JSONArray merchantData = null;
                JSONArray merchantmetaData=null;
                try {
                    // The reply must be a JSON array whose first element holds "s" (success), an
                    // optional "m" message, and optional "merchant" and "merchantmeta" arrays.
                    merchantData = new JSONArray(syncMerchantResult);
                    // An empty array ends the handler here, as a failed call.
                    if(merchantData.length() == 0) {
                        Toast.makeText(editMerchantProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                        updateButton.setEnabled(true);
                        syncProgressDialog.dismiss();
                        return;
                    }
                    JSONObject responseDataObject = merchantData.getJSONObject(0);
                    Boolean responseFlag = responseDataObject.getBoolean("s");
                    String responseMsg = "";
                    if (responseDataObject.has("m")) {
                        responseMsg = responseDataObject.getString("m");
                    }

                    if (responseFlag) {
                        Intent intent = new Intent(editMerchantProfileActivity.this, merchantProfileActivity.class);
                        // A missing array becomes empty, so its delete and insert section below is
                        // skipped.
                        if (responseDataObject.has("merchant")) {
                            merchantData = responseDataObject.getJSONArray("merchant");
                        } else {
                            merchantData = new JSONArray();
                        }


                        if (responseDataObject.has("merchantmeta")) {
                            merchantmetaData = responseDataObject.getJSONArray("merchantmeta");
                        } else {
                            merchantmetaData = new JSONArray();
                        }

                        List<String> merchantArr = new ArrayList<>();

                        if (merchantData.length() > 0) {
                            List<String> mrchntDtl = new ArrayList<>();
                            // Rows for these merchant ids are deleted and reinserted inside one
                            // transaction, so readers never see a merchant removed without its
                            // replacement. An exception between begin and end reaches the catch
                            // below, which ends the transaction without committing it.
                            database.beginTransaction();
                            for (int i = 0; i < merchantData.length(); i++) {

                                JSONObject merchant = merchantData.getJSONObject(i);
                                // Merchant ids are collected so their old rows can be deleted
                                // before the new ones are inserted.
                                merchantArr.add(merchant.getInt("mid") + "");
                                // Each merchant becomes one VALUES tuple in the column order of
                                // the merchants table. Numbers are quoted, and text goes through
                                // sqlEscapeString, which wraps it in quotes and doubles inner
                                // quotes, so mcode A'1 becomes 'A''1'.
                                mrchntDtl.add("(" + TextUtils.join(",", new String[]{
                                        "'" + merchant.getInt("mid") + "'",
                                        "'" + merchant.getInt("mcat") + "'",
                                        DatabaseUtils.sqlEscapeString(merchant.getString("mcode")),
                                        "'" + merchant.getInt("oid") + "'",
                                        "'" + merchant.getInt("mstate") + "'",
                                        "'" + merchant.getInt("mdist") + "'",
                                        "'" + merchant.getInt("mtal") + "'",
                                        DatabaseUtils.sqlEscapeString(merchant.getString("mpin")),
                                        "'" + merchant.getInt("mstatus") + "'"}) + ")");

                            }

                            if(merchantArr.size() > 0) {
                                String commaSeperted = TextUtils.join(", ", merchantArr);
                                // merchantmeta rows are removed by rel_fieldid using the same
                                // merchant ids, so each merchant's meta is fully replaced by the
                                // reply.
                                database.execSQL("delete from merchants where merchant_id in ("+commaSeperted+") ");
                                database.execSQL("delete from merchantmeta where rel_fieldid in ("+commaSeperted+") ");
                            }

                            // Runs inside the open transaction, so a partial insertBatch result is
                            // committed together with the deletes.
                            insertBatch(mrchntDtl, "merchants");
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }

                        // Meta rows are inserted in a second transaction after the merchant one
                        // has committed. When "merchant" is empty, no meta rows are deleted first.
                        if (merchantmetaData.length() > 0) {

                            List<String> mrchntmtaDtls = new ArrayList<>();
                            database.beginTransaction();
                            for (int i = 0; i < merchantmetaData.length(); i++) {

                                JSONObject merchant = merchantmetaData.getJSONObject(i);

                                // Tuple order is meta_id, rfid, rpid, and the escaped pval,
                                // matching the merchantmeta columns.
                                mrchntmtaDtls.add("(" + TextUtils.join(",", new String[]{
                                        "'" + merchant.getInt("meta_id") + "'",
                                        "'" + merchant.getInt("rfid") + "'",
                                        "'" + merchant.getInt("rpid") + "'",
                                        DatabaseUtils.sqlEscapeString(merchant.getString("pval"))}) + ")");

                            }
                            insertBatch(mrchntmtaDtls, "merchantmeta");
                            database.setTransactionSuccessful();
                            database.endTransaction();
                        }


                        // read the current configuration row
                        Cursor configCursor = database.rawQuery("SELECT masterdata_flag,lastsync,state,district,taluk,pincode FROM configurations", null);

                        if (configCursor.moveToFirst()) {
                            masterDataFlag = configCursor.getString(0);
                            lastSync = configCursor.getString(1);
                            stateId = configCursor.getString(2);
                            districtId = configCursor.getString(3);
                            talukId = configCursor.getString(4);
                            pincode = configCursor.getString(5);
                        }
                        configCursor.close();

                        // The table is emptied and one row is reinserted with the values just
                        // read. If no row existed, a row of empty strings is inserted instead.
                        database.execSQL("delete from configurations");
                        database.execSQL("INSERT INTO configurations VALUES('" + masterDataFlag + "','" + lastSync + "','" + stateId + "','" + districtId + "','" + talukId + "','" + pincode + "');");
                        // The profile screen is started here, but control continues to the
                        // snackbar and dialog dismissal below.
                        startActivity(intent);
                        updateButton.setEnabled(true);

                    } else {
                        // The failure dialog reads "m" with getString, which throws if the server
                        // sent no message; the catch below then shows the error toast instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(editMerchantProfileActivity.this);
                        // Add the buttons
                        builder.setMessage(responseDataObject.getString("m"))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // The dialog only informs the user; pressing OK closes it and
                                    // nothing else.
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.show();
                    }
                    // Reached on both success and server failure. responseMsg is empty when "m"
                    // was absent.
                    Snackbar snackBar = Snackbar.make(updateButton, responseMsg, Snackbar.LENGTH_LONG);
                    snackBar.setAction("Action", null);
                    snackBar.show();
                    updateButton.setEnabled(true);
                    syncProgressDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                    // Ends whichever transaction was open when the exception struck. It was not
                    // marked successful, so its changes are rolled back.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                    Toast.makeText(editMerchantProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                    updateButton.setEnabled(true);
                    syncProgressDialog.dismiss();
                }
            } else {
                // Reached for a null or "0" reply. The button and dialog are restored so the user
                // can retry.
                Toast.makeText(editMerchantProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                updateButton.setEnabled(true);
                syncProgressDialog.dismiss();
            }
            return;
        }
    }

    /**
     * Success is judged by a change in the table's row count, not by an exception. The recursion
     * drops only rows that fail alone: with rows a,b,c,d,e where c is bad, the full insert fails,
     * [a,b] is inserted, [c,d,e] fails, [c] is dropped, and [d,e] is inserted, storing four of
     * five.
     */
    public final void insertBatch(List<String> rows, String table){
        // Insert all rows at once; if that fails, retry each half separately

        int len = rows.size();
        // No records to insert, do nothing
        if (len == 0){
            return;
        }
        // Counted on the same database handle, so the count includes uncommitted rows from the
        // caller's open transaction.
        int curCount = AgriDatabaseHelper.getInstance(this).countRows(database, table);
        try {
            // Insert master
            String sql = "INSERT INTO " + table + " VALUES " + TextUtils.join(",",rows);
            database.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int newCount = AgriDatabaseHelper.getInstance(this).countRows(database, table);
        // If count of records did not change the insert failed, so split the list and retry
        if (newCount == curCount){

            // len is not always even; part2 gets the extra element then.
            int changePart = len / 2;

            // If length of the list is 1 then it will each part will have 0 and 1 elements respectively, which is undesired, prevent it!
            if (len == 1){
                // A single row that still fails is dropped without any report.
                return;
            }
            // Both parts are subList views of rows; they are only read, so the original list is
            // not changed.
            List<String> part1 = rows.subList(0,changePart);
            List<String> part2 = rows.subList(changePart,len);
            insertBatch(part1,table);
            insertBatch(part2,table);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_merchant_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The private "erp_agri" database is opened once here, and every query in this class and
        // every helper call uses this handle.
        database = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);

        Bundle bundle = getIntent().getExtras();
        if( bundle != null ) {
            // Without extras, flag stays empty, which selects the GST section below.
            flag = bundle.getString("flag");
        }

        updateButton= (Button) findViewById(R.id.btn_update);

        TextView merchantContactNameTV = (TextView) findViewById(R.id.merchant_contactname_label);
        TextView merchantMobileTV = (TextView) findViewById(R.id.merchant_mobile_label);
        TextView merchantOffPhoneTV = (TextView) findViewById(R.id.merchant_offphone_label);
        TextView merchantEmailTV = (TextView) findViewById(R.id.merchant_email_label);
        TextView merchantAddressTV = (TextView) findViewById(R.id.merchant_address_label);
        TextView merchantStateTV = (TextView) findViewById(R.id.merchant_state_label);
        TextView merchantDistrictTV = (TextView) findViewById(R.id.merchant_district_label);
        TextView merchantTalukTV = (TextView) findViewById(R.id.merchant_taluk_label);
        TextView merchantPincodeTV = (TextView) findViewById(R.id.merchant_pincode_label);
        TextView merchantLocationTV = (TextView) findViewById(R.id.merchant_location_label);
        TextView merchantGstinTV = (TextView) findViewById(R.id.merchant_gstin_label);
        stateSpinner=(Spinner) findViewById(R.id.merchant_state);
        districtSpinner=(Spinner) findViewById(R.id.merchant_district);
        talukSpinner=(Spinner) findViewById(R.id.merchant_taluk);

        EditText merchantContactNameET = (EditText) findViewById(R.id.merchant_contactname);
        EditText merchantMobileET = (EditText) findViewById(R.id.merchant_mobile);
        EditText merchantOffPhoneET = (EditText) findViewById(R.id.merchant_offphone);
        EditText merchantEmailET = (EditText) findViewById(R.id.merchant_email);
        EditText merchantAddressET = (EditText) findViewById(R.id.merchant_address);
        EditText merchantPincodeET = (EditText) findViewById(R.id.merchant_pincode);
        EditText merchantLocationET = (EditText) findViewById(R.id.merchant_location);
        EditText merchantGstinET = (EditText) findViewById(R.id.merchant_gstin);


        contactLayout=(LinearLayout) findViewById(R.id.linearcontact);
        gstLayout=(LinearLayout) findViewById(R.id.lineargst);
        LinearLayout linearLayout=(LinearLayout) findViewById(R.id.linearlayout);


        rootLayout = (CoordinatorLayout) findViewById(R.id.cl);

        // Only the exact flag "contact" shows the contact section; any other value, including
        // null, shows the GST section.
        if("contact".equals(flag)){
            contactLayout.setVisibility(View.VISIBLE);
            gstLayout.setVisibility(View.GONE);
        }else {
            contactLayout.setVisibility(View.GONE);
            gstLayout.setVisibility(View.VISIBLE);
        }
        // all click events here
        View.OnClickListener onClickListener = this::onClick;
        // Only the update button has a listener, so onClick only ever sees that view.
        updateButton.setOnClickListener(onClickListener);


        SharedPreferences prefs = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // With no saved properties, the empty string makes the JSONObject constructor throw.
        // propsObject then stays empty, and both loops below skip every field.
        propsJson = prefs.getString("propdetails", "");

        try {
            propsObject = new JSONObject(propsJson);
        } catch(JSONException e) {
            e.printStackTrace();
        }


        // Android also reports the initial selection once the adapter is set, so this runs at
        // startup and refills the district list using the saved district "cv".
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedState = stateSpinner.getSelectedItem().toString();
                boolean isHavingValue = !"--Select state--".equals(selectedState);
                String valueStr ="";
                String districtValue = "";

                try {
                    AppPrefs appPrefs = new AppPrefs();
                    JSONObject fieldLabels = appPrefs.getFieldLabels();
                    valueStr = fieldLabels.getString("merchant_district");
                    JSONObject districtProps = propsObject.getJSONObject("merchant_district");
                    districtValue = districtProps.getString("cv");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isHavingValue) {
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                    // The state id is stored in merchant_state's "cv" before the district list is
                    // rebuilt, because populateTerritorySpinner reads the district's parent id
                    // from that value.
                    selectedStateId = agriDatabaseHelper.getTerritoryId(database, selectedState, 2);

                    try {
                        propsObject.getJSONObject("merchant_state").put("cv", selectedStateId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // districtValue is the district's stored "cv", so the previously saved
                    // district stays selected when it belongs to the new state.
                    populateTerritorySpinner(districtSpinner, valueStr, 3, districtValue,"merchant_district");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedDistrict = districtSpinner.getSelectedItem().toString();
                boolean isHavingValue = !"--Select district--".equals(selectedDistrict);
                String talukValue="";
                String selectedTalukId = "";
                try {
                    AppPrefs appPrefs = new AppPrefs();
                    JSONObject fieldLabels = appPrefs.getFieldLabels();
                    talukValue = fieldLabels.getString("merchant_taluk");
                    JSONObject talukProps = propsObject.getJSONObject("merchant_taluk");
                    selectedTalukId = talukProps.getString("cv");


                }catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isHavingValue) {
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                    // The district id is written into merchant_district's "cv", which the taluk
                    // list then uses as its parent id.
                    selectedStateId = agriDatabaseHelper.getTerritoryId(database, selectedDistrict, 3);
                    try {
                        propsObject.getJSONObject("merchant_district").put("cv", selectedStateId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // selectedTalukId is the taluk's stored "cv", so the saved taluk is
                    // preselected when it belongs to this district.
                    populateTerritorySpinner(talukSpinner, talukValue, 4, selectedTalukId,"merchant_taluk");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Required fields get "*" appended to their label. A field whose "<id>_label" view is not
        // in the layout has resID 0 and is left alone.
        for(int counter=0;counter < fieldIds.length;counter++) {
            String elementName = fieldIds[counter];
            String labelName = elementName + "_label";
            try {
                String newLabel = "";
                JSONObject fieldProps = propsObject.getJSONObject(String.valueOf(elementName));
                Boolean fieldRequired = fieldProps.getBoolean("r");
                int resID = getResources().getIdentifier(labelName, "id", getPackageName());
                if (fieldRequired == true && resID > 0) {
                    TextView textView = (TextView) findViewById(resID);
                    newLabel = textView.getText().toString() + "*";
                    textView.setText(newLabel);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Fills each field from its stored "cv". This loop needs "cv" to be present, or the field
        // is skipped.
        for(int counter=0;counter < fieldIds.length;counter++) {
            String elementName = fieldIds[counter];
            //ID of each element
            String itemid= fieldIds[counter];
            try {

                JSONObject fieldProps=new JSONObject();
                if(propsObject.has(String.valueOf(elementName))) {
                    fieldProps = propsObject.getJSONObject(String.valueOf(elementName));
                }
                int fieldType = fieldProps.getInt("ft");
                String fieldPattern = fieldProps.getString("p");
                Boolean fieldRequired = fieldProps.getBoolean("r");
                int parentTypeId = fieldProps.getInt("ptid");
                String fieldValue = fieldProps.getString("cv");
                String valueStr = "";
                AppPrefs appPrefs = new AppPrefs();
                JSONObject fieldLabels = appPrefs.getFieldLabels();
                if(fieldLabels.has(elementName)) {
                    valueStr = fieldLabels.getString(elementName);
                }

                int resID = getResources().getIdentifier(elementName, "id", getPackageName());

                EditText editText = null;
                Spinner spinnerView = null;
                // first check for Spinners
                if(fieldType == 2 && parentTypeId>0) {
                    spinnerView=(Spinner) findViewById(resID);
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                    // An empty or non-numeric "cv" selects nothing (0), as parseInt would throw.
                    populateDropdown(spinnerView, valueStr, parentTypeId, fieldValue.matches("[0-9]+") ? Integer.parseInt(fieldValue) : 0);
                } else if (fieldType == 2 && parentTypeId == 0 && itemid.equals("merchant_state")) {
                    spinnerView = (Spinner) findViewById(resID);
                    // The state list is loaded from parent id "1" in populateTerritorySpinner, and
                    // the saved state id is preselected.
                    populateTerritorySpinner(spinnerView, valueStr, 2, fieldValue,elementName);
                } else if (fieldType == 2 && parentTypeId == 0 && itemid.equals("merchant_district")) {
                    spinnerView = (Spinner) findViewById(resID);
                    populateTerritorySpinner(spinnerView, valueStr, 3, fieldValue,elementName);
                } else if (fieldType == 2 && parentTypeId == 0 && itemid.equals("merchant_taluk")) {
                    spinnerView = (Spinner) findViewById(resID);
                    populateTerritorySpinner(spinnerView, valueStr, 4, fieldValue,elementName);

                } else if (fieldType == 1) {
                    // Only plain text fields get their saved value here. Date and switch fields
                    // are not filled from "cv".
                    editText = (EditText)findViewById(resID);
                    editText.setText(fieldValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            formValid=true;

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation takes the same path as back.
        onBackPressed();
        return true;
    }

    /**
     * Returns an empty string when the value is accepted. A value that is not three "/"-separated
     * numbers (DD/MM/YYYY) gets the format message; a day outside 1-31 or a month outside 1-12 is
     * rejected with "Invalid Date Of birth".
     */
    public String checkDateOfBirth(String dateOfBirth, int fieldType) {
        // Any field type other than 3, or an empty value, returns an empty string with no check.
        // For example, "05/13/1990" passes the format but fails with month 13.
        String returnStr="";
        if (fieldType == 3 && !TextUtils.isEmpty(dateOfBirth)) {
            String[] dob = dateOfBirth.split("/");
            // Both tests must pass: "5/6/1990" is accepted, while "05-06-1990" splits into one
            // part and "5/6/90" fails the four-digit year.
            if (dob.length != 3 || !dateOfBirth.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}")) {
                returnStr = "Date of birth should be in DD/MM/YYYY format";
                return returnStr;
            } else {
                int day = Integer.parseInt(dob[0]);
                int month = Integer.parseInt(dob[1]);
                String yearPart = dob[2] + "";

                if (day < 1 || day > 31 || month < 1 || month > 12) {
                    // Besides returning the message, a snackbar is shown on the update button.
                    SnackbarUtils.showSnackbar(updateButton, "Check the date of birth of bride / groom", Snackbar.LENGTH_LONG, "Action", null);
                    returnStr = "Invalid Date Of birth";
                }
            }
        }
        return returnStr;
    }

    /**
     * The placeholder is added unless label is ".". An id found at row n gets index n, so the
     * placeholder keeps index 0. For example, default id 7 in the third row selects index 3.
     */
    public void populateDropdown(Spinner spinner, String label, int ptid, int defaultSelectedId) {
        List<String> spinnerItems = new ArrayList<String>();

        if(!".".equals(label)) {
            String displayStrName="--Select " + label + "--";
            spinnerItems.add(displayStrName);
        }

        // Rows are the child types of ptid; rel_typeid is the id compared with defaultSelectedId
        // and stored when the form is sent.
        Cursor spinnerCursor = database.rawQuery("SELECT udt_desc,rel_typeid FROM userdefinedtypes where par_typeid=" + ptid, null);
        int selectedId = 0;
        if (spinnerCursor.getCount() == 0) {
        } else {
            int increment=0;
            while (spinnerCursor.moveToNext()) {
                if (defaultSelectedId > 0 && defaultSelectedId == spinnerCursor.getInt(1)) {
                    selectedId = increment+1;
                }
                spinnerItems.add(spinnerCursor.getString(0));
                increment++;
            }
        }
        spinnerCursor.close();

        ArrayAdapter<String> adapter = null;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Index 0 is chosen when no row matched, which is the placeholder when one was added.
        spinner.setSelection(selectedId);
    }

    /**
     * Lists territories of type ptid under the parent taken from propsObject: the district "cv"
     * for taluks, the state "cv" for districts, and "1" for states. Any other id yields only the
     * placeholder.
     */
    public final void populateTerritorySpinner(Spinner spinner, String valStr, int ptid, String defaultSelectedId,String id) {
        List<String> spinnerItems = new ArrayList<String>();

        if(!"".equals(valStr)) {
            String displayStrName="--Select "+valStr+"--";
            spinnerItems.add(displayStrName);

        }
        int selectedId = 0;
        if(id.equals("merchant_state") || id.equals("merchant_district") || id.equals("merchant_taluk")){
        String parentId="";
        try {
            if(id.equals("merchant_taluk")){
                JSONObject parentProps = propsObject.getJSONObject("merchant_district");
                parentId = parentProps.getString("cv");
            }else if(id.equals("merchant_district")){
                JSONObject parentProps = propsObject.getJSONObject("merchant_state");
                parentId = parentProps.getString("cv");
            }else{
                parentId="1";
            }
        }catch (JSONException e) {
            e.printStackTrace();
            // A missing parent entry or "cv" falls back to parent id "0".
            parentId="0";
        }
        String sql = " ter_typeid="+ptid;
        sql += " and parent_terid=?";
        // The parent id is bound as a query argument. Only the numeric ptid is concatenated into
        // the SQL.
        Cursor spinnerCursor = database.rawQuery("SELECT ter_name,ter_id FROM territorydetails where "+sql, new String[]{parentId});
        if (spinnerCursor.getCount() == 0) {
        } else {
            int increment=0;
            while (spinnerCursor.moveToNext()) {
                // An empty or non-numeric defaultSelectedId selects nothing, as parseInt would
                // throw.
                if (defaultSelectedId.matches("[0-9]+") && Integer.parseInt(defaultSelectedId) > 0 && Integer.parseInt(defaultSelectedId) == spinnerCursor.getInt(1)) {
                    // The +1 shifts past the placeholder row, the same indexing used in
                    // populateDropdown.
                    selectedId = increment+1;
                }
                spinnerItems.add(spinnerCursor.getString(0));
                increment++;
            }
        }}
        ArrayAdapter<String> adapter = null;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // With no match, index 0 is selected, which is the placeholder when valStr was non-empty.
        spinner.setSelection(selectedId);
    }

}
