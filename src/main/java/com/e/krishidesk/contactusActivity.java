/*
 * Shows contact details fetched from the server. onCreate reads the first row of the local users
 * table and packs user id, API key, mobile pin, user type and appId into a JSON array. It
 * URL-encodes that array as field "c" of a JSON object, URL-encodes that object again, and posts
 * it through ContactLoadTask. The task hides the scroll view while loading and parses the reply as
 * a JSON array whose first object carries a boolean "s". On success, the "contact" fields are
 * copied into string fields and shown by updateContactViews; otherwise the server message "m"
 * appears in a dialog.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiConfig;
import ss.krishidesk.R;
import util.UrlBuilder;

public class contactusActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Filled by updateContactViews; the four social link views are hidden when their value is
     * empty.
     */
    public TextView mobileText,addressText,emailText,instaText,facebookText,webText ,twitterText,youtubeText;

    public SQLiteDatabase database;

    public int userId=0;
    public int userType =0;
    /**
     * Sent as the last element of the request array; faqActivity sends 2 to the same action.
     */
    public int appId=3;
    public String apiKey="";
    public String mobilePin="";
    public JSONObject contactInfo = new JSONObject();

    public ProgressDialog progressDialog = null;
    /**
     * Copied from the reply's contact object before updateContactViews reads them.
     */
    public String twitterLink="";
    public String youtubeLink="";
    public String addressValue="";
    public String instaLink="";
    public String facebookLink="";
    public String webLink="";
    public String emailAddress="";
    public String mobileNumber="";
    public ScrollView scrollView;

    @Override
    public void onBackPressed() {
        ActivityStack.pop();

        Intent intent = new Intent(this, SettingsActivity.class);
        ActivityStack.pop();
        startActivity(intent);
        finish();


    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactus);
        // Enables the up arrow, which onSupportNavigateUp routes to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database=openOrCreateDatabase("erp_agri",Context.MODE_PRIVATE,null);
        contactInfo = new JSONObject();

        mobileText=findViewById(R.id.partner_mobile);
        emailText=findViewById(R.id.partner_email);
        webText=findViewById(R.id.partner_web);
        facebookText=findViewById(R.id.partner_fb);
        instaText=findViewById(R.id.partner_insta);
        addressText=findViewById(R.id.partner_address);
        twitterText=findViewById(R.id.partner_tw);
        youtubeText=findViewById(R.id.partner_ytube);
        scrollView=findViewById(R.id.scrollView2);


        JSONArray jsonArray=new JSONArray();

        // Only the first row is read; with no row, the zero and empty field defaults are sent.
        Cursor cursor=database.rawQuery("SELECT userid,apikey,mobpin,usertype FROM users ",null);

        if(cursor.moveToFirst())
        {
            userId=cursor.getInt(0);
            apiKey=cursor.getString(1);
            mobilePin=cursor.getString(2);
            userType=cursor.getInt(3);
        }

        cursor.close();
        // Order matters to the receiver: userId, apiKey, mobilePin, userType, appId, e.g.
        // [12,"k","p",1,3].
        jsonArray.put(userId);
        jsonArray.put(apiKey);
        jsonArray.put(mobilePin);
        jsonArray.put(userType);
        jsonArray.put(appId);

        String jsonArrayS = "";

        try {
            // First encoding: the array text is URL-encoded before it becomes the value of "c";
            // the whole postData is encoded again below, so the array ends up double-encoded.
            jsonArrayS = java.net.URLEncoder.encode(jsonArray.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {

            ex.printStackTrace();
        }


        final JSONObject postData = new JSONObject();

        try {
            postData.put("c", jsonArrayS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shown until the response arrives, whatever it is.
        progressDialog=ProgressDialog.show(contactusActivity.this,"","Loading...",true);

        String ds = "";

        try {
            ds = java.net.URLEncoder.encode(postData.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }


        ApiConfig apiConfig = new ApiConfig();

        // Built from ApiConfig.baseUrl plus a fixed action query, the same one faqActivity uses.
        String genuniqueURL = UrlBuilder.build(apiConfig.baseUrl, "?action=" + "qdOTOAAZNZwcNwuZV5VpvTb8iB");

        // values[0] is the URL and values[1] the encoded body; the post runs off the main thread.
        new ContactLoadTask().execute(genuniqueURL, ds);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }



    /**
     * Inner, non-static task, so onPreExecute and onPostExecute can use the activity's views and
     * fields on the main thread.
     */
    public class ContactLoadTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... values) {

            String genuniqueURL = values[0];


            return new ApiClient().post(genuniqueURL, values[1]);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Stays hidden until onPostExecute shows it again, whatever the outcome.
            scrollView.setVisibility(View.GONE);
        }

        @Override
        public void onPostExecute(String _response) {


            scrollView.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

            // A reply that is not a JSON array, such as plain HTML, makes the JSONArray
            // constructor throw and ends in the catch toast instead.
            if (_response == null || "0".equals(_response)) {

                Toast.makeText(contactusActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();

            } else {
                try {

                    JSONArray replyArray = new JSONArray(_response);

                    // An empty array is ignored silently.
                    if (replyArray.length() != 0) {

                        JSONObject jresult = replyArray.getJSONObject(0);

                        String message = "";



                        // getBoolean throws if "s" is missing or not a boolean or "true"/"false"
                        // string, which also ends in the catch toast.
                        boolean vStatus = jresult.getBoolean("s");

                        if (vStatus) {


                            if (jresult.has("contact")) {
                                // If "contact" is missing, the getString calls below throw on the
                                // empty object, and the catch block shows the failure toast.
                                contactInfo = jresult.getJSONObject("contact");
                            } else {
                                contactInfo = new JSONObject();
                            }

                            // Each getString throws when its key is absent, so one missing field
                            // aborts the rest and updateContactViews is not called.
                            mobileNumber=contactInfo.getString("mobile1");
                            emailAddress=contactInfo.getString("email1");
                            webLink=contactInfo.getString("web");
                            facebookLink=contactInfo.getString("facebook");
                            instaLink=contactInfo.getString("insta");
                            addressValue=contactInfo.getString("address");
                            youtubeLink=contactInfo.getString("ytube");
                            twitterLink=contactInfo.getString("twitter");


                            updateContactViews();





                        } else {
                            // Not cancelable, so only the OK button, whose listener does nothing
                            // further, closes it.
                            AlertDialog.Builder dError = new AlertDialog.Builder(contactusActivity.this);
                            dError.setTitle("PORTAL.EXAMPLE");
                            // If "m" is missing, getString throws, the dialog is never shown and
                            // the catch toast appears.
                            message = jresult.getString("m");
                            dError.setMessage(message);
                            dError.setCancelable(false);
                            DialogInterface.OnClickListener onClickListener = new ContactErrorClickListener(this);
                            dError.setPositiveButton("OK", onClickListener);

                            dError.show();

                        }
                    }

                } catch (Exception ex) {


                    ex.printStackTrace();
                    Toast.makeText(contactusActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Pushes the fields into the views and styles the links; it touches views, so it must run on
     * the main thread after the fields are filled.
     */
    public void updateContactViews(){

        mobileText.setText(mobileNumber);
        emailText.setText(emailAddress);
        webText.setText(webLink);
        addressText.setText(addressValue);


        // Only an exact empty string hides the view; any other value, even whitespace, is shown.
        if("".equals(facebookLink)){
            facebookText.setVisibility(View.GONE);
        }else{
            facebookText.setVisibility(View.VISIBLE);
            facebookText.setText(facebookLink);
        }

        if("".equals(instaLink)){
            instaText.setVisibility(View.GONE);
        }else{
            instaText.setVisibility(View.VISIBLE);
            instaText.setText(instaLink);
        }

        if("".equals(youtubeLink)){
            youtubeText.setVisibility(View.GONE);
        }else{
            youtubeText.setVisibility(View.VISIBLE);
            youtubeText.setText(youtubeLink);
        }
        if("".equals(twitterLink)){
            twitterText.setVisibility(View.GONE);
        }else{
            twitterText.setVisibility(View.VISIBLE);
            twitterText.setText(twitterLink);
        }

        // Linkify.ALL turns web, email and phone patterns in each view's current text into
        // tappable links, so it has to follow the setText calls.
        Linkify.addLinks(mobileText, Linkify.ALL);
        Linkify.addLinks(emailText, Linkify.ALL);
        Linkify.addLinks(webText, Linkify.ALL);
        Linkify.addLinks(facebookText, Linkify.ALL);
        Linkify.addLinks(instaText, Linkify.ALL);
        Linkify.addLinks(addressText, Linkify.ALL);
        Linkify.addLinks(youtubeText, Linkify.ALL);
        Linkify.addLinks(twitterText, Linkify.ALL);

        // Links in all eight views get the same blue, including views hidden above.
        mobileText.setLinkTextColor(Color.parseColor("#0000FF"));
        emailText.setLinkTextColor(Color.parseColor("#0000FF"));
        webText.setLinkTextColor(Color.parseColor("#0000FF"));
        facebookText.setLinkTextColor(Color.parseColor("#0000FF"));
        instaText.setLinkTextColor(Color.parseColor("#0000FF"));
        addressText.setLinkTextColor(Color.parseColor("#0000FF"));
        twitterText.setLinkTextColor(Color.parseColor("#0000FF"));
        youtubeText.setLinkTextColor(Color.parseColor("#0000FF"));


    }
}
