/*
 * Collects the mobile number for a new registration and, for merchant sign-ups, an optional
 * activation code, then asks the server to start verification. onCreate reads the user type from
 * the intent. For type 2 it shows the merchant section, whose code field follows the agree
 * checkbox, and it makes the link in the terms sentence open the terms screen. onClick validates
 * input in a fixed order and posts a doubly URL-encoded payload through ValidationTask. On a
 * successful reply the task opens the activation screen with the returned code, mobile number,
 * user type and activation code, and finishes this screen.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.ApiClient;
import api.ApiConfig;
import api.BooleanUtils;
import base.BaseActivity;
import util.UrlBuilder;

    public class userRegisterValidation extends BaseActivity
{
    public Button verifyButton;


    public CheckBox agreeCheckBox;
    public EditText activationCode;
    public LinearLayout merchantInfoLayout;
    public CheckBox termsCheckBox;
    public TextView termsTxtView;

    /**
     * Set from the user_type extra, defaulting to 0; the value 2 turns on the merchant section and
     * the activation-code check.
     */
    public int userType = 0;
    /**
     * Stays empty until a merchant with the agree box ticked enters a code; it is sent in the
     * request and passed on to the activation screen.
     */
    public String activationCodeStr= "";
    public EditText mblnumber;
    public TextView validationText;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Created just before the request is sent and dismissed in every branch of
     * ValidationTask.onPostExecute.
     */
    public ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register_validation);
        LinearLayout otpLayout = (LinearLayout) findViewById(R.id.linerotp);
        LinearLayout regform = (LinearLayout) findViewById(R.id.linermbl);
        verifyButton = (Button)findViewById(R.id.btn_userverify);
        mblnumber = (EditText)findViewById(R.id.mobile_number);
        validationText = (TextView)findViewById(R.id.validateText);
        coordinatorLayout =(CoordinatorLayout)findViewById(R.id.cl);
        agreeCheckBox = findViewById(R.id.agree_to_terms);
        activationCode = findViewById(R.id.activation_code);
        merchantInfoLayout = findViewById(R.id.merchant_info);
        termsCheckBox = findViewById(R.id.term_and_condition);
        termsTxtView = findViewById(R.id.reg_termcond);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRegisterValidation.this.onClick(v);
            }
        });
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            userType = extras.getInt("user_type",0);
        }
        // Merchants (type 2) see the merchant section, where the activation-code field is shown
        // while the agree box is ticked and set to GONE when it is unticked. Other types have the
        // section hidden.
        if(userType == 2) {
            merchantInfoLayout.setVisibility(View.VISIBLE);
            agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (agreeCheckBox.isChecked())
                        activationCode.setVisibility(View.VISIBLE);
                    else
                        activationCode.setVisibility(View.GONE);
                }
            });
        } else {
            merchantInfoLayout.setVisibility(View.GONE);
        }

        // Characters 69 to 89 (end exclusive) of this sentence are exactly "Terms and Conditions",
        // the range made clickable below; if the sentence changes, those offsets must be
        // recounted.
        SpannableString termsAndCondition = new SpannableString("Please Tick this box to indicate that you have Read and Agree to the Terms and Conditions of this Service");


        termsAndCondition.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Saves the marker value register under terms_and_condition in the tac preferences
                // with a synchronous commit, so it is written before the terms screen starts.
                SharedPreferences.Editor propsPreferenceEditor = getApplicationContext().getSharedPreferences("tac", MODE_PRIVATE).edit();
                propsPreferenceEditor.putString("terms_and_condition", "register");
                propsPreferenceEditor.commit();


                Intent  intent;
                intent = new Intent(userRegisterValidation.this, termsAndConditionsActivity.class);
                intent.putExtra("user_type", userType);
                startActivity(intent);




            }
            // Draws the linked words in blue and underlined, on top of the default link styling.
            @Override
            public void updateDrawState(TextPaint textPaint)
            {
                super.updateDrawState(textPaint);
                textPaint.setColor(Color.BLUE);
                textPaint.setUnderlineText(true);
            }
        },69,89, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTxtView.setText(termsAndCondition);
        // LinkMovementMethod routes taps on the TextView to the ClickableSpan; without it the link
        // would not respond.
        termsTxtView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Checks run in this order: connectivity, merchant activation code, empty mobile number,
     * mobile number format, terms box. The first failure shows a message and stops; only when
     * every check passes is the request sent.
     */
    public void onClick(View v)
    {
        if(v == verifyButton)
        {
            final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (!BooleanUtils.unboxBoolean((activeNetwork != null && activeNetwork.isConnectedOrConnecting()))) {
                Snackbar snackbar = Snackbar.make(v, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();

                verifyButton.setEnabled(true);

            }
            else
            {
                // The activation code is required only from merchants who ticked the agree box; an
                // empty code there returns before the mobile number is read.
                if(userType == 2) {
                    if (agreeCheckBox.isChecked()) {
                        activationCodeStr = activationCode.getText().toString().trim();
                        if (TextUtils.isEmpty(activationCodeStr)) {

                            activationCode.setError("Enter valid Activation code");
                            Snackbar snackbar = Snackbar.make(v, "Enter valid Activation code", Snackbar.LENGTH_LONG);
                            snackbar.setAction("Action", null);
                            snackbar.show();
                            return;
                        }
                    }

                }
                String mblNum = mblnumber.getText().toString().trim();
                if(TextUtils.isEmpty(mblNum))
                {
                    mblnumber.setError("Enter valid mobile number");
                    Snackbar snackbar = Snackbar.make(v, "Enter valid mobile number", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                else if (!mblNum.matches("^[6-9]{1}[0-9]{9}$"))
                {
                    // The pattern requires exactly ten digits, the first from 6 to 9: 9876543210
                    // passes, while 5876543210 and the nine-digit 987654321 are rejected.
                    mblnumber.setError("Invalid mobile number");
                    Snackbar snackbar = Snackbar.make(v, "Invalid mobile number", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
                else
                {
                    if(termsCheckBox.isChecked()) {
                    // The button stays disabled until onPostExecute re-enables it.
                    verifyButton.setEnabled(false);
                    progressDialog = ProgressDialog.show(userRegisterValidation.this, "", "Validating...", true);

                    String data = "";
                    // Payload order is mobile number, user type, activation code, for example
                    // ["9876543210",2,"AB12"] for a merchant with a code or ["9876543210",1,""]
                    // for a type-1 user.
                    JSONArray postData = new JSONArray();
                    postData.put(mblNum);
                    postData.put(userType);
                    postData.put(activationCodeStr);

                    try {
                        data = URLEncoder.encode(postData.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject dataValue = new JSONObject();
                    try {
                        dataValue.put("c", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // The array is URL-encoded, stored under key c in a JSON object, and that
                        // object is URL-encoded again, so each % from the first pass becomes %25.
                        // If this pass fails, an empty body is sent.
                        data = URLEncoder.encode(dataValue.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        data = "";
                    }
                    ApiConfig config = new ApiConfig();
                    String url = UrlBuilder.build(config.baseUrl, "?action=N3105db850de1788d22389d7aa19a80eb");
                    new ValidationTask().execute(url,data);
                }
            else
                    {
                        // Terms not accepted: a snackbar appears on the coordinator layout and no
                        // request is sent.
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Please Tick the Box to Agree Terms and Conditions ", Snackbar.LENGTH_LONG);
                        snackbar.show();
                        verifyButton.setEnabled(true);
                        return;
                    }

                }
            }
        }
    }

    /**
     * Posts params[0] (the URL) and params[1] (the body) through ApiClient off the UI thread and
     * returns the raw reply. onPostExecute runs on the UI thread and restores the button and
     * dialog in each branch.
     */
    public class ValidationTask extends AsyncTask<String, Void, String> {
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
            // A null reply or "0" counts as a failed call and goes to the connectivity check
            // below; anything else must parse as a JSON array.
            if(response != null && !"0".equals(response))
            {
                try
                {
                    JSONArray responseData = new JSONArray(response);
                    // Something Wrong1 marks an empty or unparsable reply; Something Wrong2 below
                    // marks a failed call while the network is up.
                    if (responseData.length() == 0)
                    {
                        validationText.setText("Something Wrong1...");
                        verifyButton.setEnabled(true);
                        progressDialog.dismiss();

                    }
                    else
                    {
                        JSONObject jsonData = responseData.getJSONObject(0);
                        // s is always read, then c on success or m on failure; if any of these is
                        // missing, JSONException sends control to the catch branch.
                        Boolean status = jsonData.getBoolean("s");
                        if(status)
                        {
                            String customerId = jsonData.getString("c");
                            Intent intent;
                            intent = new Intent(userRegisterValidation.this, userRegisterActivation.class);
                            // optString passes an empty string when o is absent, and the
                            // activation screen then skips its local code match.
                            intent.putExtra("otp", jsonData.optString("o"));
                            intent.putExtra("mobile_no", mblnumber.getText().toString().trim());
                            intent.putExtra("user_type", userType);
                            intent.putExtra("activation_code", activationCodeStr);
                            startActivity(intent);
                            // finish closes this screen so it is not left beneath the activation
                            // screen; the re-enable and dismiss below still run.
                            finish();
                        }
                        else
                        {
                            String message = jsonData.getString("m");
                            Snackbar snackbar = Snackbar.make(verifyButton,message, Snackbar.LENGTH_LONG);
                            snackbar.setAction("Action", null);
                            snackbar.show();
                        }

                        verifyButton.setEnabled(true);
                        progressDialog.dismiss();

                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    validationText.setText("Something Wrong1...");
                    verifyButton.setEnabled(true);
                    progressDialog.dismiss();
                }
            }
            else
            {
                Boolean networkconnection = false;
                final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
                networkconnection = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                // This check tells an offline device apart from a server that returned nothing
                // usable.
                if(!networkconnection) validationText.setText("You are offline. Please turn on the network for syncing");
                else validationText.setText("Something Wrong2...");

                verifyButton.setEnabled(true);
                progressDialog.dismiss();
            }

        }
    }
}
