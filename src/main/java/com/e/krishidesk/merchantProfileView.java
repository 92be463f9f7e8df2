/*
 * Shows one merchant's profile and lets an admin change that merchant's status over the network.
 * onCreate opens the local erp_agri database, loads the signed-in user's credentials and the
 * status table into codeMap and descMap, then posts a profile request. The approve, reject and
 * inactive buttons set action and post a status change through submitStatusChange. Both requests
 * run in StatusUpdateTask, and the shared requestType field tells onPostExecute which reply shape
 * to parse before bindMerchantView fills the screen from props and cDetails. The two phone buttons
 * dial the stored numbers after a confirmation dialog.
 */
package com.e.krishidesk;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

public class merchantProfileView extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Credentials are filled from the users table by getUserInfo and sent as the first three slots
     * of every request.
     */
    public String mobPin = "";
    public String apiKey;
    public int userId;
    public int userType ;

    public String customerId="";
    /**
     * Set just before each request starts and dismissed in onPostExecute, so it must be non-null
     * whenever a StatusUpdateTask finishes.
     */
    public ProgressDialog progressDialog = null;
    /**
     * Holds the "props" object from a profile reply; bindMerchantView expects each merchant_* key
     * to map to an object with a "cv" string.
     */
    public JSONObject props = new JSONObject();

    /**
     * Both flags come from the server reply: isAdmin picks the action panel, and
     * showCustomerDetails shows or hides the status card.
     */
    public Boolean isAdmin = false, showCustomerDetails = false;
    /**
     * merchantId comes from the "homepage" preferences (0 if absent); merchantStatus is the status
     * id from the latest reply.
     */
    public int merchantId = 0, merchantStatus;
    public String confirmRemarks = "", confirmDate = "", mobileNumber = "", offPhoneNumber = "";
    public String branchName="" ,contactPerson="";

    /**
     * Set by the buttons to 4 (approve), 5 (reject) or 6 (inactive) just before submitStatusChange
     * reads it; onPostExecute reads it again to choose which remarks box to show.
     */
    public int action = 0;

    public String statusDesc = "", statusColor = "";

    public TextView orgNameText, categoryText, contactNameText, mobileText, offPhoneText, emailText, addressText, locationText;
    public TextView statusLabel, remarksLabel, confirmDateLabel;
    public EditText remarksInput;
    public RelativeLayout phoneLayout;
    public LinearLayout merchantLayout, adminLayout,inactiveAdminLayout;
    public CardView remarkCard;
    public ImageButton offPhoneButton, mobileButton;
    public Button approveButton, rejectButton;
    /**
     * Set just before each execute and read only when the reply arrives in onPostExecute.
     */
    public int requestType = 0;//1-profile,2-status change
    public SQLiteDatabase db;
    public JSONObject cDetails = new JSONObject();
    /**
     * Both maps are keyed "r_" plus the status id, e.g. "r_4"; codeMap holds the colour string and
     * descMap the label, read through lookupStatusText.
     */
    public JSONObject codeMap = new JSONObject();
    public JSONObject descMap = new JSONObject();
    public EditText inactiveRemarksInput;
    public Button inactiveButton;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Clears the app's activity stack and opens the home page instead of the default Back
        // behaviour.
        ActivityStack.clear();
        startActivity(new Intent(this, homePageActivity.class));

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_profile_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        // branchName is still "" at this point, so the title starts blank; the app-bar listener
        // below sets it again once bindMerchantView has filled branchName.
        actionbar.setTitle(Html.fromHtml("<font color='#FF000000'> "+ branchName +"</font>"));

        final AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
        collapsingToolbarLayout.setTitle(Html.fromHtml("<font color='#FF000000'> "+ branchName +"</font>"));

        // The database must be open before getUserInfo and the status query below, since both read
        // from db.
        db = openOrCreateDatabase("erp_agri",MODE_PRIVATE,null);

        final SharedPreferences pref = getApplicationContext().getSharedPreferences("homepage", MODE_PRIVATE);

        if(pref!=null){

            // Without a saved "home_merchantid", merchantId stays 0 and the profile request is
            // sent for id 0.
            merchantId= pref.getInt("home_merchantid",0);
        }

        TextView shopName = findViewById(R.id.shop_name);
        orgNameText = findViewById(R.id.merchant_orgname);
        categoryText= findViewById(R.id.merchant_caterogy);
        contactNameText = findViewById(R.id.merchant_contactname);
        mobileText = findViewById(R.id.merchant_mobile);
        offPhoneText = findViewById(R.id.merchant_offphone);
        emailText = findViewById(R.id.merchant_email);
        addressText = findViewById(R.id.merchant_address);
        locationText = findViewById(R.id.merchant_location);

        offPhoneButton = findViewById(R.id.btn_phone);
        mobileButton = findViewById(R.id.btn_mobile);

        remarksInput = findViewById(R.id.merchant_remarks);
        inactiveRemarksInput=findViewById(R.id.inactive_remarks);

        approveButton = findViewById(R.id.btn_approval);
        rejectButton = findViewById(R.id.btn_reject);
        inactiveButton=findViewById(R.id.btn_inactive);

        phoneLayout=findViewById(R.id.linerph);
        statusLabel = findViewById(R.id.merchant_staus_label);
        remarksLabel = findViewById(R.id.merchant_remarks_label);
        confirmDateLabel = findViewById(R.id.confirm_date_label);

        merchantLayout = findViewById(R.id.merchant_view);
        adminLayout = findViewById(R.id.linearadmin);
        inactiveAdminLayout=findViewById(R.id.linearadmin_inactive);


        remarkCard = findViewById(R.id.cardviewremark);

        // Runs before any request is built so that userId, apiKey, mobPin, userType and customerId
        // are set for the payload.
        getUserInfo();
        mobileButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                // Runtime permission requests exist only above API 22; on older versions
                // CALL_PHONE is granted at install time.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {


                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CALL_PHONE}, 200);

                }

                // The dialog opens whether or not permission has been granted yet.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(merchantProfileView.this);
                alertDialogBuilder.setMessage("DO YOU WANT TO CALL THIS MOBILE NUMBER?");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("CALL NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // mobileNumber is read at click time, so it holds whatever
                        // bindMerchantView last stored.
                        intent.setData(Uri.parse("tel:" + mobileNumber));
                        // If CALL_PHONE is still not granted when CALL NOW is pressed, the handler
                        // returns and no call is placed.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(merchantProfileView.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);

                    }
                });
                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            }
        });

        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reject requires text in remarksInput; submitStatusChange stops with an error
                // otherwise.
                action = 5;
                submitStatusChange();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Approve sends whatever is in remarksInput, even if it is empty.
                action = 4;
                submitStatusChange();
            }
        });

        inactiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inactive requires text in inactiveRemarksInput, and that text is sent as the
                // remark.
                action = 6;
                submitStatusChange();
            }
        });

        offPhoneButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {


                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.CALL_PHONE}, 200);

                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(merchantProfileView.this);
                alertDialogBuilder.setMessage("DO YOU WANT TO CALL THIS MOBILE NUMBER?");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("CALL NOW", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // Same flow as the mobile button, but it dials offPhoneNumber.
                        intent.setData(Uri.parse("tel:" + offPhoneNumber));
                        if (androidx.core.content.ContextCompat.checkSelfPermission(merchantProfileView.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);

                    }
                });
                alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            }
        });

        appBarLayout.addOnOffsetChangedListener(new api.AppBarStateListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                // Every app-bar state change sets the collapsed title again in white, using the
                // branchName current at that moment.
                collapsingToolbarLayout.setTitle(Html.fromHtml("<font color='#ffffff'> "+ branchName +"</font>"));
            }
        });

        long currentTime = new Date().getTime();


        // Loads the status table once, before any request is sent, so lookupStatusText can resolve
        // ids when the reply arrives.
        Cursor rst = db.rawQuery("SELECT rel_typeid,udt_desc,par_typeid,udt_code FROM userdefinedtypes where par_typeid=6", null);
        if (rst.getCount() != 0) {
            while (rst.moveToNext()) {
                try {
                    // Repeats the query's par_typeid=6 filter; a row with rel_typeid 4 becomes
                    // keys "r_4" in both maps.
                    if(rst.getInt(2)==6) {
                        codeMap.put("r_" + rst.getString(0), rst.getString(3));
                        descMap.put("r_" + rst.getString(0), rst.getString(1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closed here because the cursor is used only for this one pass.
        rst.close();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Only an active or connecting network lets the profile request go out; otherwise the
        // screen stays unfilled and a snackbar is shown.
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        if (api.BooleanUtils.unboxBoolean(isConnected))
        {
            // The payload is a positional array (user id, api key, pin, the constant 2, customer
            // id, merchant id), so reordering changes what each slot carries.
            JSONArray profileInputs = new JSONArray();
            profileInputs.put(userId);
            profileInputs.put(apiKey);
            profileInputs.put(mobPin);
            profileInputs.put(2);
            profileInputs.put(customerId);
            profileInputs.put(merchantId);


            String enStr = "";
            try {
                // The payload is encoded twice. The array string is URL-encoded and wrapped as
                // {"c": ...}, and that object is URL-encoded again, so "[5" becomes "%5B5" and
                // then each "%" becomes "%25". UTF-8 is a charset every Java platform must
                // support, so these catches are not expected to run.
                enStr = URLEncoder.encode(profileInputs.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("c", enStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String params = "";
            try {
                params = URLEncoder.encode(json.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Non-cancelable spinner; it stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(this, "", "Loading...", true);

            // Tells onPostExecute to parse this reply as a full profile.
            requestType = 1;
            String url = new api.ApiConfig().baseUrl;
            url = util.UrlBuilder.build(url, "?action=VBZb5W4hhphZYbYcAGeI6eKNGI");

            // The url and params become params[0] and params[1] in doInBackground.
            new StatusUpdateTask().execute(url, params);

        }
        else {

            Snackbar snackbar = Snackbar
                    .make(mobileButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
            snackbar.setAction("Action", null);
            snackbar.show();
        }
    }

    /**
     * Fills the screen from props and the status fields. Panel choice uses the merchantStatus
     * field rather than the argument, and every caller passes merchantStatus, so the two agree.
     */
    public void bindMerchantView(int customerStatus) {


        try
        {statusDesc=lookupStatusText(customerStatus+"", 6, "desc");

            statusColor=lookupStatusText(customerStatus+"", 6, "code");

            api.AgriDatabaseHelper adb =new api.AgriDatabaseHelper(getApplicationContext());

            // Example: an admin viewing status 4 sees adminLayout, status 1 shows
            // inactiveAdminLayout, and any other status or a non-admin user hides both.
            if (isAdmin && merchantStatus == 4) {
                adminLayout.setVisibility(View.VISIBLE);
                inactiveAdminLayout.setVisibility(View.GONE);
            }
            else if (isAdmin && merchantStatus == 1) {
                adminLayout.setVisibility(View.GONE);
                inactiveAdminLayout.setVisibility(View.VISIBLE);

            }

            else {
                adminLayout.setVisibility(View.GONE);
                inactiveAdminLayout.setVisibility(View.GONE);

            }
            if (showCustomerDetails) {
                remarkCard.setVisibility(View.VISIBLE);
                statusLabel.setText(statusDesc);
                // Color.parseColor throws IllegalArgumentException on an unknown or empty code,
                // and it is not caught by the JSONException handler here, so a status missing
                // from the local status table keeps the label's colour.
                if (codeMap.has("r_" + customerStatus)) {
                    statusLabel.setTextColor(Color.parseColor(statusColor));
                }
                // confirmRemarks and confirmDate are set by onPostExecute before this method is
                // called.
                remarksLabel.setText(confirmRemarks);
                confirmDateLabel.setText("Confirm On: " + confirmDate);
            }
            else {

                remarkCard.setVisibility(View.GONE);
            }
            // getJSONObject throws JSONException for a missing key, which jumps to the catch
            // below. Everything after that key is then left unset, while the panel and status
            // changes above are already applied.
            branchName=props.getJSONObject("merchant_branchname").getString("cv");
            contactPerson=props.getJSONObject("merchant_contactname").getString("cv");

            offPhoneNumber=props.getJSONObject("merchant_offphone").getString("cv");
            mobileNumber=props.getJSONObject("merchant_mobile").getString("cv");
            String emailId=props.getJSONObject("merchant_email").getString("cv");
            String address=props.getJSONObject("merchant_address").getString("cv");
            String pincode=props.getJSONObject("merchant_pincode").getString("cv");
            String location=props.getJSONObject("merchant_location").getString("cv");


            String state_code=props.getJSONObject("merchant_state").getString("cv");
            String dist_code=props.getJSONObject("merchant_district").getString("cv");
            String taluk_code=props.getJSONObject("merchant_taluk").getString("cv");
            String cat_code=props.getJSONObject("merchant_category").getString("cv");
            // The category's own "ptid" value is passed with its code to look up the category
            // name.
            int ptid=props.getJSONObject("merchant_category").getInt("ptid");

            // Resolves the state, district and taluk codes to names through the database helper,
            // each with its own fixed level argument.
            String stateName=adb.getTerritoryName(db, state_code, 2);
            String distname=adb.getTerritoryName(db, dist_code, 3);
            String taluk=adb.getTerritoryName(db, taluk_code, 4);
            String branch_category=adb.getUserDefinedTypeName(db, cat_code, ptid);

            // An empty office number hides the whole phone row, including its call button; this
            // method never shows it again.
            if("".equals(offPhoneNumber))
            {
                phoneLayout.setVisibility(View.GONE);
            }
            else
            {
                offPhoneText.setText(offPhoneNumber);
            }

            if("".equals(emailId))
            {
                emailText.setVisibility(View.GONE);
            }
            else
            {
                emailText.setText(emailId);
            }
            locationText.setText(location);
            categoryText.setText(branch_category);
            orgNameText.setText(branchName);
            mobileText.setText(mobileNumber);
            contactNameText.setText(contactPerson);
            // Example: address "A", taluk "T", district "D", state "S" and pincode "P" display as
            // "A\nT,D\nS - P".
            addressText.setText(address+"\n"+taluk+","+distname+"\n"+stateName+" - "+pincode);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the status change chosen by action for merchantId. It validates the remarks first, and
     * sends nothing if the check fails or no network is available.
     */
    public void submitStatusChange() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (api.BooleanUtils.unboxBoolean(isConnected)) {
            String remark = remarksInput.getText().toString();
            // Example: pressing reject with an empty remarks box sets an error on the field, shows
            // a snackbar and returns before any request or spinner.
            if (action == 5 && TextUtils.isEmpty(remark)) {

                remarksInput.setError("Enter Your Remark");
                api.SnackbarUtils.showSnackbar(rejectButton, "Enter your Remark", Snackbar.LENGTH_LONG, "Action", null);
                return;
            }
            String inactiveRemarks = inactiveRemarksInput.getText().toString();
            if (action == 6 && TextUtils.isEmpty(inactiveRemarks)) {

                inactiveRemarksInput.setError("Enter Your Remark");
                api.SnackbarUtils.showSnackbar(inactiveButton, "Enter your Remark", Snackbar.LENGTH_LONG, "Action", null);
                return;

            }

            // Positional payload: user id, api key, pin, user type, merchant id, action, remark;
            // action 6 swaps in the inactive remarks text for the last slot.
            JSONArray statusInputs = new JSONArray();
            statusInputs.put(userId);
            statusInputs.put(apiKey);
            statusInputs.put(mobPin);
            statusInputs.put(userType);
            statusInputs.put(merchantId);
            statusInputs.put(action);
            if (action == 6) {
                remark = inactiveRemarks;
            }
            statusInputs.put(remark);

            // Encoded the same two-step way as the profile request in onCreate.
            String enStr = "";
            try {
                enStr = URLEncoder.encode(statusInputs.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("c", enStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String params = "";
            try {
                params = URLEncoder.encode(json.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            progressDialog = ProgressDialog.show(this, "", "Loading...", true);
            // Tells onPostExecute to read the reply as a status-change result and to update the
            // local merchants row.
            requestType = 2;
            String url = new api.ApiConfig().baseUrl;
            url = util.UrlBuilder.build(url, "?action=VBZb5W4hhphZYbYcAGeI6eKNGI_3");
            new StatusUpdateTask().execute(url, params);
        } else {
            api.SnackbarUtils.showSnackbar(approveButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
            // Re-enables the approve button alongside the offline message.
            approveButton.setEnabled(true);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating a menu leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    /**
     * Runs both the profile request and the status request; requestType, set by the caller,
     * decides how onPostExecute reads the reply.
     */
    public class StatusUpdateTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The merchant view stays hidden while the request is in flight and is shown again in
            // onPostExecute.
            merchantLayout.setVisibility(View.GONE);
        }

        @Override
        public Object doInBackground(Object[] params) {

            // The helper's result is cast to String in onPostExecute, so it must return a String
            // or null.
            return api.LogUtils.logWtfAndReturn((String) params[0], (String) params[1], "stream");
        }

        @Override
        public void onPostExecute(Object result) {

            String val = (String) result;
            // The layout is shown and the spinner dismissed before parsing, so they reset even
            // when the reply is rejected or fails to parse.
            merchantLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

            // A null reply or the literal "0" counts as failure and only shows a toast.
            if (val != null && !"0".equals(val)) {

                try {
                    JSONArray output = new JSONArray(val);
                    // An empty array does nothing: the view comes back with whatever it showed
                    // before, and no message appears.
                    if (output.length() != 0) {

                        JSONObject reply = null;
                        try {
                            reply = output.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // If element 0 is not an object, reply is null here and the
                        // NullPointerException is swallowed by the outer catch.
                        boolean status = reply.getBoolean("s");
                        // Every reply object must carry a boolean "s" and a message "m"; a missing
                        // key throws and is swallowed by the outer catch.
                        String msg = reply.getString("m");

                        if (status) {
                            if (requestType == 1) {

                                // Without "cdetails", cDetails is an empty object, so
                                // getInt("mstatus") throws and the view is not bound.
                                props = reply.has("props") ? reply.getJSONObject("props") : new JSONObject();

                                isAdmin = reply.getBoolean("is_admin");
                                showCustomerDetails = reply.getBoolean("show_cdetails");
                                cDetails = reply.has("cdetails") ? reply.getJSONObject("cdetails") : new JSONObject();
                                merchantStatus=cDetails.getInt("mstatus");
                                confirmRemarks=cDetails.getString("confirm_remarks");
                                confirmDate=cDetails.getString("confirm_date");
                                // These values are computed again inside bindMerchantView with the
                                // same arguments.
                                statusDesc = lookupStatusText(merchantStatus + "", 6, "desc");
                                statusColor = lookupStatusText(merchantStatus + "", 6, "code");

                                bindMerchantView(merchantStatus);

                            }
                            if (requestType == 2) {

                                showCustomerDetails = reply.getBoolean("show_cdetails");
                                cDetails = reply.has("cdetails") ? reply.getJSONObject("cdetails") : new JSONObject();
                                // A status reply carries "mstatus" at the top level, not inside
                                // cdetails as in a profile reply.
                                merchantStatus=reply.getInt("mstatus");
                                confirmRemarks=cDetails.getString("confirm_remarks");
                                confirmDate=cDetails.getString("confirm_date");
                                statusDesc = lookupStatusText( merchantStatus + "", 6, "desc");
                                statusColor = lookupStatusText( merchantStatus + "", 6, "code");
                                bindMerchantView(merchantStatus);

                                // Stores the new status in the local merchants row; merchantStatus
                                // is an int, so concatenating it keeps the SQL well formed.
                                db.execSQL("UPDATE merchants SET merchant_status=" + merchantStatus + " WHERE merchant_id=?", new Object[]{merchantId});
                                // Replaces the server's remarks with the text typed in the box
                                // that matches action, then binds again so the card shows what the
                                // user entered.
                                confirmRemarks = (action == 6) ? inactiveRemarksInput.getText().toString() : remarksInput.getText().toString();
                                bindMerchantView(merchantStatus);


                                Toast.makeText(merchantProfileView.this, msg, Toast.LENGTH_SHORT).show();

                            }
                        }
                        else
                        {
                            // When "s" is false, the server message "m" is shown in a
                            // non-cancelable dialog whose OK button only closes it.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(merchantProfileView.this);
                            dialog.setMessage(reply.getString("m"));
                            dialog.setCancelable(false);

                            dialog.setPositiveButton("OK", new StatusAlertListener(this));
                            dialog.show();

                        }
                    }
                } catch (Exception e) {
                    // Any parse error, a missing key or a null reply object ends up here and is
                    // only printed, with no message to the user.
                    e.printStackTrace();
                }

            }
            else
                {

                Toast.makeText(merchantProfileView.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    void getUserInfo() {
        // Takes the first users row with status=1. With no such row the fields keep their
        // defaults: userId 0, apiKey null, mobPin "" and customerId "".
        Cursor userCursor = db.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id,customer_id FROM users WHERE status=1", null);
        if (userCursor.moveToFirst()) {
            userId = userCursor.getInt(0);
            apiKey = userCursor.getString(1);
            mobPin = userCursor.getString(2);
            userType = userCursor.getInt(3);
            String slm_id = userCursor.getString(4);
            customerId = userCursor.getString(5);
        }
        userCursor.close();
    }
    // Returns the colour code or the description stored for a status id.
    public String lookupStatusText(String id, int ptid, String key) {
        // Defaults: desc falls back to "Not Yet Added" when the id is missing. code is filled only
        // for ptid 6, so any other ptid returns "" for "code".
        String desc = "Not Yet Added";
        String code = "";
        try {
            if (ptid == 6)
                code = codeMap.has("r_" + id) ? codeMap.getString("r_" + id) : "Not Yet Added";


            // Example: id "4" with "r_4" present returns its stored label. Id "9" with no entry
            // returns "Not Yet Added" for both keys when ptid is 6.
            desc = descMap.has("r_" + id) ? descMap.getString("r_" + id) : desc;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Any key other than "code" returns the description.
        return "code".equals(key) ? code : desc;
    }
}
