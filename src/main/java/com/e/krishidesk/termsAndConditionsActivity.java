/*
 * Fetches terms and conditions from the server and shows them as HTML text. onCreate reads the
 * active user from the local erp_agri database, sends its details with a fixed terms type in a
 * doubly URL-encoded request, and starts TermsLoadTask behind a progress dialog. The task posts
 * through ApiClient, then either renders the "toc" text or shows the server's message. Back and up
 * both go through onBackPressed, which returns to registration or settings depending on a stored
 * flag.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.ApiClient;
import api.ApiConfig;
import base.BaseActivity;
import util.UrlBuilder;

public class termsAndConditionsActivity extends BaseActivity {
    public ProgressDialog progressDialog=null;
    public int userid = 0,usertype=0;
    public String apipKey ="",mobPin="",termsflag="";
    /**
     * Sent as the last element of the request array, and nothing here changes it.
     */
    public int termstype=1;
    public TextView termsView;
    public SQLiteDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        database = openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

        setContentView(R.layout.activity_terms_and_conditions);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        termsView = (TextView) findViewById(R.id.reg_termsconditions);

        JSONArray otherdetails=new JSONArray();
        String request="";
        // Only the first users row with status=1 is read; without one, 0 and "" are sent.
        Cursor cursor = database.rawQuery("SELECT userid,apikey,mobpin,usertype FROM users WHERE status=1", null);
        if (cursor.moveToFirst()) {
            userid = cursor.getInt(0);
            apipKey = cursor.getString(1);
            mobPin = cursor.getString(2);
            usertype=cursor.getInt(3);
        }
        cursor.close();


        // The order of puts fixes the array the server receives: userid, apikey, mobpin, usertype,
        // termstype.
        otherdetails.put(userid);
        otherdetails.put(apipKey);
        otherdetails.put(mobPin);
        otherdetails.put(usertype);
        otherdetails.put(termstype);
        try {
            // As in the sale history request, the array is URL-encoded, stored under "c", and the
            // object is URL-encoded again.
            request= URLEncoder.encode(otherdetails.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject senddata = new JSONObject();

        try {
            senddata.put("c", request);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No connectivity check precedes this, so an offline request still shows the dialog until
        // the task returns.
        progressDialog = ProgressDialog.show(termsAndConditionsActivity.this, "", "Loading...", true);

        String postData = "";

        try {
            postData= URLEncoder.encode(senddata.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ApiConfig config = new ApiConfig();
        String termUrl = UrlBuilder.build(config.baseUrl,"?action=qdOTOAAZNZwcNwuZV5VpvTb8iB");
        new TermsLoadTask().execute(termUrl,postData);
    }
    @Override
    public void onBackPressed()
    {
        // The "terms_and_condition" value in the "tac" preferences decides the next screen.
        // Exactly "register" returns to userRegisterValidation and passes on the user_type extra
        // this screen was opened with (0 if absent). Anything else, including a missing value,
        // opens SettingsActivity.
        ActivityStack.clear();
        SharedPreferences mPrefs = getApplicationContext().getSharedPreferences("tac",getApplicationContext().MODE_PRIVATE);
        if(mPrefs!=null){
            termsflag =mPrefs.getString("terms_and_condition","");
        }

        if("register".equals(termsflag)){
            Intent registerIntent = new Intent(this, userRegisterValidation.class);
            registerIntent.putExtra("user_type", getIntent().getIntExtra("user_type", 0));
            startActivity(registerIntent);
        }else{
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        }
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating anything, so the action bar shows no menu items.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts params[1] to params[0] with ApiClient off the main thread, then renders the reply on
     * the main thread.
     */
    public class TermsLoadTask extends AsyncTask<String, String, Object> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(String... params) {
            String link = params[0];
            String data = params[1];
            ApiClient client = new ApiClient();
            Object res = client.post(link,data);
            return res;

        }

        @Override
        public void onPostExecute(Object res) {

            progressDialog.dismiss();
            // A null response or the literal "0" means the request failed.
            if (res == null || res.equals("0")) {
                Toast.makeText(termsAndConditionsActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            } else {

                try {


                    // The reply must be a JSON array whose first object has a boolean "s". Any
                    // parse error or missing key is caught below and only printed, which leaves
                    // the terms view unchanged; an empty array also changes nothing.
                    JSONArray termsdetails = new JSONArray(res.toString());


                    if(termsdetails.length()!=0){


                        JSONObject termsobject=termsdetails.getJSONObject(0);

                        boolean success =termsobject.getBoolean("s");

                        if(success){

                            // A success reply without "toc" shows empty text.
                            String termsHtml=(termsobject.has("toc"))?termsobject.getString("toc"):"";
                            termsView.setText(Html.fromHtml(termsHtml));

                        }else{

                            // When "s" is false, the server message "m" appears in a dialog that
                            // only its OK button, handled by TermsAlertOkListener, can close.
                            AlertDialog.Builder b = new AlertDialog.Builder(termsAndConditionsActivity.this);
                            b.setTitle("PORTAL.EXAMPLE");

                            b.setMessage(termsobject.getString("m"));
                            b.setCancelable(false);


                            TermsAlertOkListener okListener = new TermsAlertOkListener(TermsLoadTask.this);

                            b.setPositiveButton("OK", okListener);

                            b.show();

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }}
