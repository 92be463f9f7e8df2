/*
 * Confirms a registration with a one-time code and lets the user ask for a new code. onCreate
 * reads the mobile number, expected code, user type and activation code from the launching intent,
 * then starts a 60-second lock on the resend button. onClick builds a doubly URL-encoded payload
 * for either a confirm or a resend request, records which one in PendingActionStatus, and runs
 * ActivationTask. ActivationTask posts off the UI thread. In onPostExecute it reads
 * PendingActionStatus to decide whether to save the returned profile data and open the next
 * registration screen, or to take the new code and restart the resend lock.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.ApiClient;
import api.ApiConfig;
import api.BooleanUtils;
import api.DeviceUtils;
import api.TextViewUtils;
import base.BaseActivity;
import util.MessageBuilder;
import util.UrlBuilder;

public class userRegisterActivation extends BaseActivity
{

    public Button submitButton;
    public Button resendButton;
    public EditText otpEditText;
    public TextView valText1,validationText;
    public ProgressDialog progressDialog = null;
    /**
     * Records which request is in flight so onPostExecute can tell the replies apart: 1 after a
     * confirm (submit) click, 2 after a resend click, 0 before either.
     */
    public int PendingActionStatus = 0;
    public String MobileNumber = "";
    /**
     * Code the server reported for this number. When it is non-empty, a typed code must match it
     * before a confirm request is sent. A successful resend replaces it.
     */
    public String OTP = "";
    public String Props = "";
    public String activationCodeStr= "";
    public int userType = 0;
    /**
     * Copied from ApiConfig.testMode in onCreate; when true, the expected code is displayed on
     * screen.
     */
    public Boolean TestMode = false;

    @Override
    public boolean isBackPressEnabled() {
        return true;
    }

    /**
     * Consumes the hardware back key by returning true without calling super, so back presses do
     * not leave this screen; other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK)  {
            return true;
        }
        return super.onKeyDown(keyCode, event);



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_activation);
        submitButton = (Button)findViewById(R.id.btn_usersubmit);
        resendButton = (Button)findViewById(R.id.btn_resend_otp);
        otpEditText = (EditText)findViewById(R.id.user_otp);
        valText1 = (TextView)findViewById(R.id.valText1);

        validationText = (TextView)findViewById(R.id.validateText2);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRegisterActivation.this.onClick(v);
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRegisterActivation.this.onClick(v);
            }
        });

        // Missing extras leave the defaults. Bundle.getString returns null for an absent key, so
        // OTP may become null, and the TextUtils.isEmpty check in onClick accepts that.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            MobileNumber = extras.getString("mobile_no");
            OTP = extras.getString("otp");
            userType = extras.getInt("user_type");
            activationCodeStr = extras.getString("activation_code");

        }
        ApiConfig ac = new ApiConfig();
        TestMode = ac.testMode;
        if (TestMode)
        {
            TextViewUtils.appendAndShow(MessageBuilder.of("OTP -"), OTP, valText1);
        }

        //CountDownTimer Code
        new CountDownTimer(60000, 1000) {
            // Runs about once a second for 60 seconds, keeping the resend button disabled and
            // showing the whole seconds remaining; for example, 42,300 ms left gives WAIT 42 sec.
            public void onTick(long millisUntilFinished) {
                resendButton.setEnabled(false);
                resendButton.setText(
                        MessageBuilder.of("WAIT ")
                                .append(millisUntilFinished / 1000)
                                .append(" sec")
                                .toString()
                );
            }

            // Only restores the label; the separate Timer scheduled below enables the button after
            // the same 60,000 ms.
            public void onFinish() {
                resendButton.setText("RESEND OTP");

            }
        }.start();
        // java.util.Timer runs its task on a background thread, so the enabling step is posted
        // back through runOnUiThread, because Android does not allow views to be changed from
        // other threads.
        final Timer resendTimer = new Timer();
        resendTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resendButton.setEnabled(true);
                    }
                });
            }
        }, 60000);



    }

    /**
     * Handles both buttons, compared by identity. Each path first checks connectivity. It then
     * builds a JSON array, URL-encodes it, stores it under key c in a JSON object, URL-encodes
     * that object, sets PendingActionStatus and posts through ActivationTask. The button stays
     * disabled and a progress dialog stays up until onPostExecute.
     */
    public void onClick(View v)
    {
        String data = "";
        if(v == submitButton)
        {
            JSONArray loginData = new JSONArray();
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // No active network, or one that is not connecting: the user is warned, no request is
            // sent, and the button stays enabled for another try.
            if (!BooleanUtils.unboxBoolean((activeNetwork != null && activeNetwork.isConnectedOrConnecting()))) {
                Snackbar snackbar = Snackbar.make(submitButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

                submitButton.setEnabled(true);

            }
            else
            {

                String otpData = otpEditText.getText().toString().trim();
                // Empty input is rejected first. The local match against OTP applies only when a
                // code is known, so with no known code any non-empty entry goes to the server.
                if (TextUtils.isEmpty(otpData)) {
                    otpEditText.setError("ENTER OTP");
                    Snackbar snackbar = Snackbar.make(v, "ENTER OTP", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();

                } else if (!TextUtils.isEmpty(OTP) && !otpData.equals(OTP)) {
                    otpEditText.setError("ENTER CORRECT OTP");
                    Snackbar snackbar = Snackbar.make(v, "ENTER CORRECT OTP", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                else
                {

                    // If NameNotFoundException is thrown, appVersion stays 0 and the version
                    // strings stay empty; if encoding fails, mac keeps its raw value.
                    int appVersion = 0;
                    try
                    {
                        appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    String mac = DeviceUtils.getWlanMacAddress();
                    try
                    {
                        mac = URLEncoder.encode(mac, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String versionCode="";
                    String versionName="";
                    try
                    {
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }


                    // POST parameters
                    submitButton.setEnabled(false);
                    // Indeterminate dialog that onPostExecute dismisses.
                    progressDialog = ProgressDialog.show(userRegisterActivation.this, "", "Confirming...", true);

                    // Confirm payload order is mobile number, user type, activation code, typed
                    // code, for example ["9876543210",1,"","4821"] for a type-1 user without an
                    // activation code.
                    loginData.put(MobileNumber);
                    loginData.put(userType);
                    loginData.put(activationCodeStr);
                    loginData.put(otpData);

                    data = "";
                    try {
                        data = URLEncoder.encode(loginData.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject dataValue =new JSONObject();
                    try {
                        dataValue.put("c", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Second encoding pass: each % from the first pass becomes %25, so the
                        // inner array reaches the body encoded twice. If this pass fails, the body
                        // is sent empty.
                        data= URLEncoder.encode(dataValue.toString(), "UTF-8") ;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        data="";
                    }


                    // Must be set before execute so onPostExecute treats the reply as a
                    // confirmation.
                    PendingActionStatus = 1;
                    ApiConfig config = new ApiConfig();
                    String url = UrlBuilder.build(config.baseUrl, "?action=N3105db850de1788d22389d7aa19a80eb_2");
                    new ActivationTask().execute(url,data);
                }
            }

        }
        if(v == resendButton)
        {
            JSONArray loginData = new JSONArray();
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (!BooleanUtils.unboxBoolean((activeNetwork != null && activeNetwork.isConnectedOrConnecting()))) {
                Snackbar snackbar = Snackbar.make(v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

                resendButton.setEnabled(true);

            }
            else
            {


                // POST parameters
                resendButton.setEnabled(false);
                progressDialog = ProgressDialog.show(userRegisterActivation.this, "", "Resending OTP", true);

                // The resend payload carries only the mobile number, for example ["9876543210"],
                // and goes through the same double encoding as the confirm request.
                loginData.put(MobileNumber);

                data = "";
                try {
                    data = URLEncoder.encode(loginData.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject dataValue =new JSONObject();
                try {
                    dataValue.put("c", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    data= URLEncoder.encode(dataValue.toString(), "UTF-8") ;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    data="";
                }

                // Marks the reply as a resend. On success onPostExecute refreshes OTP and restarts
                // the 60-second lock; on any failure it re-enables the resend button.
                PendingActionStatus = 2;
                ApiConfig config = new ApiConfig();
                String url = UrlBuilder.build(config.baseUrl, "?action=hafs37fvtacqs8lva7k9h7ee12RG6JTB");
                new ActivationTask().execute(url,data);
            }

        }
    }
    /**
     * Posts the URL in params[0] and the encoded body in params[1] off the UI thread, then handles
     * the reply on the UI thread, reading and writing the activity's fields directly. outer
     * exposes the enclosing activity so ResendCountDownTimer and ResendEnableTimerTask can reach
     * resendButton.
     */
    public class ActivationTask extends AsyncTask<String, Void, String> {
        // Enclosing activity, used by the resend timer classes
        public final userRegisterActivation outer = userRegisterActivation.this;

        public String doInBackground(String... params)
        {
            String urlString = params[0]; // URL to call
            String data = params[1]; //data to post
            ApiClient client = new ApiClient();
            String response = client.post(urlString,data);
            return response;
        }

        public void onPostExecute(String response)
        {
            // A null reply or "0" counts as a failed call. Anything else must be a JSON array
            // whose first object holds boolean s and message m; a confirm reply may also hold
            // props, mid, org, uid and cid, and a resend reply may hold o.
            if(response != null && !"0".equals(response))
            {
                try
                {
                    JSONArray responseData = new JSONArray(response);
                    // An empty array counts as failure; control falls through to the shared
                    // re-enable and dismiss at the end.
                    if (responseData.length() == 0)
                    {
                        validationText.setText("Something Wrong...");
                        if(PendingActionStatus == 2) resendButton.setEnabled(true);
                    }
                    else
                    {
                        JSONObject jsonData = responseData.getJSONObject(0);
                        // getBoolean throws JSONException when s is absent or cannot be read as a
                        // boolean, which sends control to the catch branch below.
                        Boolean status = jsonData.getBoolean("s");
                        if(status)
                        {
                            if(PendingActionStatus == 1)
                            {
                                //Conferm
                                 Props = jsonData.has("props") ? jsonData.getString("props") : "";
                                // Missing keys fall back to empty strings, an empty org array and
                                // uid 0 rather than causing a failure.
                                String MerchantID = jsonData.has("mid") ? jsonData.getString("mid") : "";
                                JSONArray Organisations = jsonData.has("org") ? jsonData.getJSONArray("org") : new JSONArray();
                                int uid = jsonData.has("uid") ? jsonData.getInt("uid") : 0;
                                String customerID = jsonData.has("cid") ? jsonData.getString("cid") : "";
                                Intent intent;

                                // User type 1 continues to the user details screen; any other
                                // type, including 2, goes to the merchant details screen.
                                if(userType == 1)
                                {
                                    intent = new Intent(submitButton.getContext(), userRegisterDetailsActivity.class);
                                }
                                else
                                {
                                    intent = new Intent(submitButton.getContext(), merchantRegistrationDetailsActivity.class);
                                }



                                // commit writes synchronously, so the screen started below can
                                // read these values from the propsdetails preferences as soon as
                                // it opens.
                                SharedPreferences.Editor propsPreferenceEditor = getApplicationContext().getSharedPreferences("propsdetails", MODE_PRIVATE).edit();
                                propsPreferenceEditor.putString("propsdetails", Props);
                                propsPreferenceEditor.putString("organizations", Organisations.toString());
                                propsPreferenceEditor.putString("customer_id", customerID);
                                propsPreferenceEditor.putString("merchant_id", MerchantID);
                                propsPreferenceEditor.putInt("user_id", uid);
                                propsPreferenceEditor.putInt("user_type", userType);
                                propsPreferenceEditor.putString("mobile_number", MobileNumber);
                                propsPreferenceEditor.putString("activation_code", activationCodeStr);
                                propsPreferenceEditor.commit();

                                startActivity(intent);
                            }


                            if(PendingActionStatus == 2)
                            {

                                // optString returns an empty string when o is missing, and that
                                // turns off the local code match in onClick.
                                OTP = jsonData.optString("o");
                                if(TestMode)
                                {
                                    valText1.setText(OTP);
                                }
                                // With the field cleared, a confirm click right after a resend
                                // fails the empty-input check until the new code is typed.
                                otpEditText.setText("");

                                //CountDownTimer Code
                                new ResendCountDownTimer(this, 60000, 1000).start();
                                // Same pairing as in onCreate: the countdown keeps the button
                                // disabled for 60 seconds, and this timer then re-enables it on
                                // the UI thread.
                                new Timer().schedule(new ResendEnableTimerTask(this), 60000);


                                String message = jsonData.getString("m");
                                Snackbar snackbar = Snackbar.make(resendButton,message, Snackbar.LENGTH_LONG);
                                snackbar.setAction("Action", null);
                                snackbar.show();
                            }
                        }
                        else if(PendingActionStatus == 2)
                        {
                            // Rejected resend: the button is freed at once rather than after a
                            // countdown.
                            resendButton.setEnabled(true);
                        }

                        // Reached for every parsed reply that has at least one element. Message m
                        // is shown whether s was true or false; a missing m throws into the catch
                        // branch.
                        submitButton.setEnabled(true);
                        progressDialog.dismiss();
                        String message = jsonData.getString("m");
                        Snackbar snackbar = Snackbar.make(submitButton,message, Snackbar.LENGTH_LONG);
                        snackbar.setAction("Action", null);
                        snackbar.show();

                    }
                }
                catch (JSONException e)
                {
                    // Malformed JSON or a missing required key ends up here; the trailing lines
                    // still re-enable the button and dismiss the dialog.
                    e.printStackTrace();
                    validationText.setText("Something Wrong...");
                    if(PendingActionStatus == 2) resendButton.setEnabled(true);
                }
            }
            else
            {
                // Null or "0" reply: connectivity is checked again so the message can tell an
                // offline device apart from a server-side failure.
                if(PendingActionStatus == 2) resendButton.setEnabled(true);
                Boolean networkconnection = false;
                final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                networkconnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                if(!networkconnection)
                {
                    validationText.setText("You are offline. Please turn on the network for syncing");
                    submitButton.setEnabled(true);
                    progressDialog.dismiss();
                    return;
                }
                validationText.setText("Something Wrong...");
            }
            // Shared tail for the empty-array, parse-error and online-failure cases; for parsed
            // replies it repeats the calls already made above.
            submitButton.setEnabled(true);
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating a menu resource, so this screen adds no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


}
