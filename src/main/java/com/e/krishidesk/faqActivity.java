/*
 * Lists FAQ entries fetched from the server. onCreate builds the same double URL-encoded request
 * as the contact screen from the first users row, with appId 2, then shows a progress dialog and
 * starts FaqLoadTask. When the reply arrives, the dialog is dismissed. The first object's "faq"
 * array of q/a objects becomes FaqItem entries bound to the list through FaqAdapter, while a false
 * "s" shows the server message "m" in a dialog. The database opened in onCreate is closed in
 * onDestroy.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import api.ApiConfig;
import api.FaqAdapter;
import api.FaqItem;
import ss.krishidesk.R;
import util.UrlBuilder;

public class faqActivity extends androidx.appcompat.app.AppCompatActivity {

    public SQLiteDatabase database;
    public ListView faqList;
    public List<FaqItem> faqItems;
    public FaqAdapter faqAdapter;
    public ProgressDialog progressDialog = null;
    public int userId=0;
    public int userType=0;
    public String apiKey="";
    public String mobilePin="";
    public int appId=2;

    @Override
    public void onBackPressed()
    {
        // Pops the stack once, opens SettingsActivity and finishes this screen.
        ActivityStack.pop();

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        database=openOrCreateDatabase("erp_agri",Context.MODE_PRIVATE,null);


        faqList=findViewById(R.id.faqitem);
        JSONArray jsonArray=new JSONArray();

        // Only the first row is used; if the table is empty, the zero and empty defaults are sent.
        Cursor cursor=database.rawQuery("SELECT userid,apikey,mobpin,usertype FROM users ",null);

        if(cursor.moveToFirst())
        {
            userId=cursor.getInt(0);
            apiKey=cursor.getString(1);
            mobilePin=cursor.getString(2);
            userType=cursor.getInt(3);
        }

        cursor.close();
        jsonArray.put(userId);
        jsonArray.put(apiKey);
        jsonArray.put(mobilePin);
        jsonArray.put(userType);
        jsonArray.put(appId);

        String jsonArrayS = "";

        try {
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

        // Dismissed when the FAQ reply arrives, whatever it is.
        progressDialog=ProgressDialog.show(faqActivity.this,"","Loading...",true);

        String ds = "";

        try {
            ds = java.net.URLEncoder.encode(postData.toString(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }


        ApiConfig apiConfig = new ApiConfig();

        // Same endpoint and action as the contact screen.
        String genuniqueURL = UrlBuilder.build(apiConfig.baseUrl, "?action=" + "qdOTOAAZNZwcNwuZV5VpvTb8iB");

        new FaqLoadTask().execute(genuniqueURL, ds);

        // Created after execute, yet before onPostExecute can use it, since that callback is
        // posted to the main thread, which is still inside onCreate.
        faqItems=new ArrayList<>();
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; FaqLoadTask never reads it, so a reply arriving
        // later does not touch it.
        database.close();
    }

    public class FaqLoadTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... values) {

            String genuniqueURL = values[0];


            return new ApiClient().post(genuniqueURL, values[1]);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String _response) {

            // Dismissed first, so every outcome below, including the catch path, leaves no
            // spinner.
            progressDialog.dismiss();
            if (_response == null || "0".equals(_response)) {

                Toast.makeText(faqActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();

            } else {
                try {

                    JSONArray replyArray = new JSONArray(_response);

                    // An empty array leaves the list untouched and shows no message.
                    if (replyArray.length() != 0) {

                        JSONObject jresult = replyArray.getJSONObject(0);

                        String message = "";

                        boolean vStatus = jresult.getBoolean("s");

                        if (vStatus) {
                            JSONArray faqArray=new JSONArray();
                            if (jresult.has("faq")) {
                                faqArray =  jresult.getJSONArray("faq");
                            } else {
                                faqArray = new JSONArray();
                            }

                            // With no "faq" key or an empty array, the adapter is still set, over
                            // an empty item list.
                            if(faqArray.length()>0){
                                for (int i=0;i<faqArray.length();i++){
                                    JSONObject faqObject=faqArray.getJSONObject(i);

                                    // Each entry needs both "q" and "a"; a missing key throws,
                                    // items already added stay in faqItems, and no adapter is set.
                                    String faqquestion=faqObject.getString("q");
                                    String faqanswer=faqObject.getString("a");

                                    faqItems.add(new FaqItem(faqquestion,faqanswer));
                                }
                            }
                            // A new adapter is made for each reply over the shared faqItems list.
                            faqAdapter=new FaqAdapter(faqActivity.this,faqItems);
                            faqList.setAdapter(faqAdapter);
                            faqAdapter.notifyDataSetChanged();


                        } else {
                            AlertDialog.Builder dError = new AlertDialog.Builder(faqActivity.this);
                            dError.setTitle("PORTAL.EXAMPLE");
                            // If "m" is missing, getString throws, no dialog appears and the catch
                            // toast is shown instead.
                            message = jresult.getString("m");
                            dError.setMessage(message);
                            dError.setCancelable(false);
                            DialogInterface.OnClickListener onClickListener = new FaqErrorClickListener(this);
                            dError.setPositiveButton("OK", onClickListener);

                            dError.show();

                        }
                    }

                } catch (Exception ex) {

                    ex.printStackTrace();
                    Toast.makeText(faqActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
