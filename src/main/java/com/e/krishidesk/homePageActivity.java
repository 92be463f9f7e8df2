/*
 * Builds the home screen's merchant list from the local SQLite database "erp_agri", using metadata
 * returned by a server call. onCreate restores the saved state, district, taluk and pincode
 * filters from the configurations table and the active user from the users table, wires the
 * buttons, and calls loadMerchants. loadMerchants counts local matches and posts the credentials
 * and filters through MerchantLoadTask. Its onPostExecute runs the local merchant query, fills the
 * adapter, writes the filters back to configurations and redraws the pincode chips. The filter
 * dialog and the chip clear buttons change the shared filter fields and pincodes and then call
 * loadMerchants again, so every refresh reads those fields.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AgriDatabaseHelper;
import api.ApiConfig;
import api.AppPrefs;
import api.CallNowListener;
import api.CancelListener;
import api.DeviceUtils;
import api.LogUtils;
import api.MerchantAdapter;
import api.MerchantItem;
import api.SnackbarUtils;
import base.BaseActivity;
import ss.krishidesk.R;

/**
 * Fields are public and shared by the activity, its anonymous listeners and MerchantLoadTask. db
 * is opened in onCreate, and loadMerchants, showFilterDialog and populateSpinner all rely on it
 * being open.
 */
public class homePageActivity extends BaseActivity {

    /**
     * Each successful server reply rebuilds this as a fresh list and hands it to a new
     * MerchantAdapter. The pincode search also replaces it before loading.
     */
    public List<MerchantItem> merchants;
    public ListView merchantListView;
    public TextView resultsFound,textViewNoMerchant;
    public MerchantAdapter merchantAdapter;
    /**
     * displayResultText holds the merchant count plus a trailing space, e.g. "5 ", or "" when
     * nothing was found or noResultsFound is set, and showPincodeChips puts it in front of its
     * summary text. filterAction is "clear" or "Reset" and only picks the label of the filter
     * dialog's reset button.
     */
    public String displayResultText="",filterAction="";
    /**
     * Set by loadMerchants when the local count for the current filters is zero. While true, the
     * server request and the local merchant query both drop every filter, and the summary becomes
     * a red notice.
     */
    public Boolean noResultsFound=Boolean.FALSE;
    public TextView emptyStateText,chooseLocation;
    public Button pincodeSearch,tokenButton,saleHistoryButton,itemPriceButton,manageItemButton;
    public EditText pincodeEditText;
    /**
     * Raw comma text of the saved pincode column, split into pincodes in onCreate. The pincode
     * search then overwrites it with the last code entered.
     */
    public String pincodeString="";
    public LinearLayout emptyStateLayout,merchantLayout,userLayout;
    public static final int DEFAULT_ID = 0;
    /**
     * The three territory ids come from the filter dialog's spinners and are copied into the
     * filter strings. userId stays 0 when no users row has status 1, which switches the screen
     * into the logged-out layout.
     */
    public int merchantId=0,stateId=0,districtId=0,talukId=0,userId=0;
    /**
     * apiKey and mobilePin come from the active users row and go into every merchant request. The
     * three name fields feed the location label and are set from territory lookups or spinner
     * picks.
     */
    public String branchName,contactName,mobileNumber,apiKey="",mobilePin="",merchantLocation,stateName="",districtName="",talukName="";
    public RelativeLayout filterLayout;
    /**
     * Created by loadMerchants just before the task starts, and dismissed by every branch of
     * onPostExecute.
     */
    public ProgressDialog progressDialog=null;
    /**
     * Read from the "propsdetails" preferences. A value of 1 selects the user layout and user
     * profile. A value of 2 is the only one for which the token request button acts, and it
     * selects mainmenu. Any other value takes the merchant branches.
     */
    public int userType=0;
    /**
     * Header row of the list, inflated in onCreate. It holds the pincode search, the location
     * label, the filter link and the chip container, so those views scroll with the merchants.
     */
    public View emptyView;
    public ImageButton settingsImageButton,tokenRequestButton,profileButton,shareButton;
    public Button registerButton;
    /**
     * Selected pincodes as JSON strings. join(",") writes them quoted, e.g. "560001","560002".
     * That quoted form goes into the SQL In lists and into the configurations row, and onCreate
     * strips the quotes when reading the row back.
     */
    public JSONArray pincodes=new JSONArray();
    public BottomSheetDialog filterDialog;
    /**
     * Territory ids as text, with "-1" meaning no filter. Each value is pasted into an SQL In(...)
     * list and parsed with parseInt in populateSpinner, so it has to hold a number.
     */
    public String stateFilter="-1",districtFilter="-1",talukFilter="-1";
    public TextView changeLabel;
    /**
     * Container for the summary text and the pincode chips, looked up again on each
     * showPincodeChips call.
     */
    public RelativeLayout linear_pincode;
    /**
     * Asks for confirmation before leaving. YES runs the default back handling and then
     * finishAffinity, and NO only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(homePageActivity.this);
        // The builder gets the message, the positive and the negative button; the call at the end
        // builds and shows the dialog.
        alertDialog.setMessage("Do you want to Exit App ");
        DialogInterface.OnClickListener onClickListenerOK = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // super.onBackPressed finishes this activity, and finishAffinity then finishes the
                // task's other activities with the same affinity, so the app exits instead of
                // returning to an earlier screen.
                homePageActivity.super.onBackPressed();
                finishAffinity();
            }
        };
        alertDialog.setPositiveButton("YES", onClickListenerOK);
        DialogInterface.OnClickListener onClickListenerNo = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
        alertDialog.setNegativeButton("NO", onClickListenerNo);
        alertDialog.show();
    }

    /**
     * Runs one merchant request. The background step returns the reply text for the URL and body
     * passed in params, and onPostExecute turns it into the list on the UI thread. It expects
     * progressDialog to be showing already.
     */
    public class MerchantLoadTask extends AsyncTask<String, String, String> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public String doInBackground (String...params){
            // params[0] is the URL and params[1] the URL-encoded body built by loadMerchants. The
            // returned string is the raw reply, and onPostExecute treats null or "0" as failure.
            return LogUtils.logWtfAndReturn(params[0],params[1],"stream");
        }
        @Override
        public void onPostExecute (String result){
            // A null reply or the text "0" goes to the else branch, which dismisses the dialog and
            // shows the error toast.
            if (result != null&&!"0".equals(result)) {
                try {

                    // The reply is a JSON array. Its first object carries the status flag "s" and
                    // a message "m", and on success the optional fields merchants, items,
                    // disclaimer and mids.
                    JSONArray json = new JSONArray(result);
                    // An empty array ends the load silently: the dialog closes and the list keeps
                    // its previous content.
                    if(json.length()==0){
                        progressDialog.dismiss();
                        return;
                    }

                    JSONObject obresult=null;
                    try{
                        obresult=json.getJSONObject(0);}
                    catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If the first element could not be read, obresult stays null and this line
                    // throws; the outer catch then closes the progress dialog and shows the error
                    // toast.
                    if(!obresult.getBoolean("s")){
                        // "s" false means the request was refused. Its message "m" is shown in a
                        // dialog that only the OK button closes, and the list is left unchanged.
                        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(homePageActivity.this);
                        alertDialog.setMessage(obresult.getString("m"));
                        alertDialog.setCancelable(false);
                        DialogInterface.OnClickListener onClickListenerOK = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };
                        alertDialog.setPositiveButton("OK", onClickListenerOK);
                        alertDialog.show();

                    }
                    else{

                        JSONObject merchant_meta=null;
                        JSONObject item_meta=null;
                        String disclaimer="",mids="";
                        // Each optional field falls back to an empty value, so a reply without
                        // merchants or items still lists the local merchants, only without server
                        // metadata.
                        if((obresult.has("merchants")))
                            merchant_meta=obresult.getJSONObject("merchants");
                        else
                            merchant_meta=new JSONObject();
                        if((obresult.has("items")))
                            item_meta=obresult.getJSONObject("items");
                        else
                            item_meta=new JSONObject();
                        if((obresult.has("disclaimer")))
                            disclaimer=obresult.getString("disclaimer");
                        if((obresult.has("mids")))
                            mids=obresult.getString("mids");
                        // Hides the header's result notice. showPincodeChips shows it again when
                        // noResultsFound is set.
                        resultsFound.setVisibility(View.GONE);

                        merchants=new ArrayList<MerchantItem>();

                        // keep the merchants in the order the server returned their ids
                        ArrayList<String> list = new ArrayList<String>();
                        // "mids" is a comma list of merchant ids in the server's order. Example:
                        // "42, 7" gives CASE mc.merchant_id WHEN 42 THEN 0 WHEN 7 THEN 1 END, so
                        // 42 sorts first. Each part must parse as a long, otherwise
                        // NumberFormatException reaches the outer catch. No ids (no merchants for
                        // the filter) give no order clause.
                        String[] mid_arr = mids.trim().isEmpty() ? new String[0] : mids.split(",");
                        for(int i=0;i<mid_arr.length;i++){
                            list.add(" WHEN "+Long.parseLong(mid_arr[i].trim())+" THEN "+i+" ");
                        }
                        String orderClause=list.isEmpty() ? "" : " Order by (CASE mc.merchant_id " + TextUtils.join(" ", list) + " END )";
                        // Uses the same filter as loadMerchants, but with the mc. prefix the join
                        // needs. When noResultsFound is set the condition stays empty, so every
                        // local merchant is listed, just as the request was sent unfiltered.
                        String filtercondtions="";
                        if(!noResultsFound)
                        {

                            if(!"-1".equals(stateFilter)) {
                                filtercondtions = filtercondtions + " and mc.merchant_state In(" + stateFilter + ") ";
                            }

                            if(!"-1".equals(districtFilter))
                            {
                                filtercondtions=filtercondtions+" and mc.merchant_district In("+districtFilter+") ";

                            }

                            if(!"-1".equals(talukFilter))
                            {
                                filtercondtions=filtercondtions+" and mc.merchant_taluk In ( "+talukFilter+") ";

                            }
                            filtercondtions=filtercondtions+(pincodes.length()>0?" and mc.merchant_pincode In ("+pincodes.join(",")+") ":"");
                        }
                        // Pivots the key/value rows of merchantmeta into one row per merchant.
                        // Each CASE turns the rows of one rel_propid into a column, filling rows
                        // of other properties with '-', and max with group by reduces them to one
                        // value per merchant. The column order read below is: merchant_id,
                        // pincode, branch name, contact name, mobile, phone, location.
                        String merchantQuery="select mc.merchant_id,mc.merchant_pincode," +
                                "max(case when mcm.rel_propid=5 then mcm.prop_value else '-' end) mcm_branchname," +
                                "max(case when mcm.rel_propid=4 then mcm.prop_value else '-' end) mcm_contactname," +
                                "max(case when mcm.rel_propid=6 then mcm.prop_value else '-' end) mcm_mobile," +
                                "max(case when mcm.rel_propid=7 then mcm.prop_value else '-' end) mcm_phone," +
                                "max(case when mcm.rel_propid=13 then mcm.prop_value else '-' end) mcm_location " +
                                " from merchants mc left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid where 1=1 "+filtercondtions+" group by mc.merchant_id  "+orderClause;


                        // The cursor stays open until after the empty-state views are set further
                        // down.
                        Cursor merchantCursor = db.rawQuery(merchantQuery,null);

                        if(merchantCursor.getCount()!=0) {
                            while(merchantCursor.moveToNext()){

                                // merchantId, branchName, contactName, mobileNumber and
                                // merchantLocation are activity fields overwritten on each row, so
                                // after the loop they hold the last merchant's values.
                                merchantId=merchantCursor.getInt(0);
                                branchName=merchantCursor.getString(2);
                                contactName=merchantCursor.getString(3);
                                mobileNumber=merchantCursor.getString(4);
                                merchantCursor.getString(5);
                                merchantLocation=merchantCursor.getString(6);
                                JSONObject thismerchant=null;
                                // Server metadata is keyed by "_" plus the merchant id, e.g.
                                // "_42". A merchant missing from it gets an empty object, which
                                // means no price list, an empty date and a count of 0.
                                if((merchant_meta.has("_"+merchantId)))
                                    thismerchant=merchant_meta.getJSONObject("_"+merchantId);
                                else
                                    thismerchant=new JSONObject();
                                JSONArray plistarr=null;
                                if((thismerchant.has("plist")))
                                    plistarr=thismerchant.getJSONArray("plist");
                                else
                                    plistarr=new JSONArray();
                                String ldate="";
                                if((thismerchant.has("ldate")))
                                    ldate=thismerchant.getString("ldate");
                                int icount=0;
                                if((thismerchant.has("icount")))
                                    icount=thismerchant.getInt("icount");
                                // icount is reduced by the number of entries already in plist. For
                                // example, icount 10 with 3 plist entries passes 7 to
                                // MerchantItem, and with no metadata the result is 0 - 0 = 0.
                                icount=icount-plistarr.length();
                                branchName=new DeviceUtils().toTitleCase(branchName);
                                contactName=new DeviceUtils().toTitleCase(contactName);
                                merchants.add(new MerchantItem(merchantId, branchName, contactName,ldate, plistarr,merchantLocation,icount,mobileNumber,mobileNumber));

                            }

                        }
                        // Uses the same label choice as onCreate. A taluk filter shows the
                        // district and taluk names; otherwise a district filter shows the
                        // district. With no state filter, the "Filter by District/Taluk" link
                        // replaces the label; otherwise the state name is shown.
                        emptyStateText.setVisibility(View.GONE);
                        filterLayout.setVisibility(View.VISIBLE);
                        if(!"-1".equals(talukFilter))
                        {
                            chooseLocation.setText("District/Taluk: "+districtName+" / "+talukName);

                        }
                        else if(!"-1".equals(districtFilter))
                            chooseLocation.setText("District: "+districtName);
                        else if("-1".equals(stateFilter))
                        {
                            emptyStateText.setVisibility(View.VISIBLE);
                            filterLayout.setVisibility(View.GONE);
                        }
                        else
                        {
                            chooseLocation.setText("State: "+stateName);
                        }

                        // configurations holds a single row. The old masterdata_flag and lastsync
                        // are read first so the delete below does not lose them, while the filter
                        // and pincode columns get the current values.
                        String masterdata_flag = "" , lastsync = "";
                        Cursor confdata= db.rawQuery("SELECT masterdata_flag,lastsync  FROM configurations",null);
                        if(confdata.moveToFirst())
                        {
                            masterdata_flag = confdata.getString(0);
                            lastsync = confdata.getString(1);
                        }
                        confdata.close();
                        db.execSQL("delete from configurations");
                        // The VALUES list is positional, so its order follows the table's column
                        // order. Pincodes are written as their quoted join, e.g.
                        // "560001","560002", inside the SQL literal, which onCreate later splits
                        // and unquotes. With no previous row, the first two values are empty
                        // strings.
                        db.execSQL("INSERT INTO configurations VALUES('"+masterdata_flag+"','"+lastsync+"','"+stateFilter+"','"+districtFilter+"','"+talukFilter+"','"+pincodes.join(",")+"');");
                        // Five merchants with no noResultsFound give "5 ", while no merchants or a
                        // set noResultsFound give "".
                        displayResultText=""+(merchants.size()>0&&!noResultsFound? merchants.size() +" ":"");

                        // With no merchants, the pincode search area shows and the disclaimer
                        // footer hides; with merchants it is the other way round.
                        if(merchants.size()==0)
                        {
                            emptyStateLayout.setVisibility(View.VISIBLE);
                            textViewNoMerchant.setVisibility(View.GONE);
                        }
                        else
                        {
                            emptyStateLayout.setVisibility(View.GONE);
                            textViewNoMerchant.setVisibility(View.VISIBLE);
                        }
                        // Clears the entered pincode, which is now held in pincodes and shown as a
                        // chip.
                        pincodeEditText.setText("");
                        merchantCursor.close();
                        // Each load builds a new adapter from the item metadata, userId and the
                        // shared db, instead of updating the previous one.
                        merchantAdapter = new MerchantAdapter(homePageActivity.this, merchants,item_meta,userId,db);
                        merchantListView.setAdapter(merchantAdapter);
                        merchantAdapter.notifyDataSetChanged();
                        // The server disclaimer is HTML and is rendered into the footer text.
                        textViewNoMerchant.setText(Html.fromHtml(disclaimer));
                        // Runs last because it reads displayResultText and noResultsFound as set
                        // above.
                        showPincodeChips();


                    }
                    // Reached on both the success and the refusal branch; the early empty-array
                    // return dismisses the dialog on its own.
                    progressDialog.dismiss();


                }catch(Exception e){
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(homePageActivity.this,"something went wrong try again..",Toast.LENGTH_SHORT).show();
                }
            }else{
                progressDialog.dismiss();
                Toast.makeText(homePageActivity.this,"something went wrong try again..",Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Builds the filter from the current state, district, taluk and pincodes, counts local matches
     * and, when online, starts MerchantLoadTask. The list is only redrawn in onPostExecute, so
     * offline the screen keeps its old content and a snackbar appears.
     */
    public void loadMerchants()
    {
        String filtercondtions="";
        // Each "-1" field adds nothing. For example, state 12 and pincodes ["560001"] give " and
        // merchant_state In (12)  and merchant_pincode In ("560001") ".
        if(!"-1".equals(stateFilter)) {
            filtercondtions = filtercondtions + " and merchant_state In (" + stateFilter + ") ";
        }

        if(!"-1".equals(districtFilter))
        {
            filtercondtions=filtercondtions+" and merchant_district In ("+districtFilter+") ";

        }

        if(!"-1".equals(talukFilter))
        {
            filtercondtions=filtercondtions+" and merchant_taluk In ( "+talukFilter+") ";

        }
        try {
            // join declares JSONException. If it throws, the pincode condition is left out and the
            // count uses only the territory filters.
            filtercondtions = filtercondtions + (pincodes.length() > 0 ? " and merchant_pincode In (" + pincodes.join(",") + ") " : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // where 1=1 lets every condition start with " and ". A zero count sets noResultsFound,
        // which makes both the request and the local query drop the filters.
        Cursor countCursor = db.rawQuery("SELECT count(*) FROM merchants where 1=1 "+filtercondtions, null);
        if (countCursor.moveToFirst()) {
            noResultsFound =countCursor.getInt(0)==0;

        }
        countCursor.close();
        // getActiveNetworkInfo returns null with no network, and a connection still being set up
        // counts as connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        if (isConnected) {

            // The array is positional: userId, apiKey, mobilePin, userType, then pincodes, state,
            // district and taluk. When noResultsFound is set, the four filter slots hold an empty
            // array and three "-1" values instead.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(userId);
            jsonArray.put(apiKey);
            jsonArray.put(mobilePin);
            jsonArray.put(userType);
            // without local matches the request is sent unfiltered
            if(!noResultsFound){
                jsonArray.put(pincodes);
                jsonArray.put(stateFilter);
                jsonArray.put(districtFilter);
                jsonArray.put(talukFilter);
            }else{
                jsonArray.put(new JSONArray());
                jsonArray.put("-1");
                jsonArray.put("-1");
                jsonArray.put("-1");
            }

            // Shown before the task starts; onPostExecute dismisses it on every path.
            progressDialog = ProgressDialog.show(homePageActivity.this,"","Loading...", true);

            // The body is encoded twice. The array text is URL-encoded and placed as the value of
            // "c", and the resulting object is URL-encoded again. UTF-8 is a charset every Java
            // platform supports, so the encoding catches do not fire.
            String initInputs = "";
            try {
                initInputs = URLEncoder.encode(jsonArray.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            JSONObject jsonobject=new JSONObject();
            try {
                jsonobject.put("c",initInputs);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String postData="";
            try {
                postData = URLEncoder.encode(jsonobject.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The URL is the configured base URL plus the action query parameter, and the encoded
            // body travels as the second task parameter.
            new MerchantLoadTask().execute(new ApiConfig().baseUrl + "?action=QAPu0HNhfunuXQMEKz4KHac0Vt_2",  postData);

        }else{
            // Offline, no request is sent and progressDialog is not created.
            SnackbarUtils.showSnackbar(itemPriceButton,"You are offline. Please turn on the network for authentication          "
                    ,Snackbar.LENGTH_LONG,"Action",null);
        }


    }

    // contactType 1 = phone call, 2 = WhatsApp message
    public void contactMerchant(int contactType, String mobile)
    {
        // On API 23 and above, the CALL_PHONE runtime permission is requested with request code
        // 200. The confirmation dialog is shown right away without waiting for the answer, and
        // CallNowListener receives the number.
        if(contactType==1)
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                requestPermissions(new String[]{"android.permission.CALL_PHONE", "android.permission.CALL_PHONE"}, 200);
            }
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(homePageActivity.this);
            alertDialog.setMessage("DO YOU WANT TO CALL THIS MOBILE NUMBER?");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("CALL NOW", new CallNowListener(homePageActivity.this, mobile));
            alertDialog.setNegativeButton("CANCEL", new CancelListener(homePageActivity.this));
            alertDialog.show();
        }
        // Opens a wa.me link with 91 placed before the number and a prefilled text. A contactType
        // other than 1 or 2 does nothing.
        if(contactType==2)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/91" + mobile
                            + "?text= Hello,\n I found Today's Market Price in KrishiDesk App.Required more information about today's market rate.\n \nGet App here-\n\n https://play.google.com/store/apps/details?id=ss.krishidesk")));
        }
    }

    /**
     * Opened in onCreate and kept for the activity's life. The task, the adapter, the spinners and
     * the territory lookups all share this one handle.
     */
    public SQLiteDatabase db;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // i is reused later as the pincode loop counter.
        int i = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        emptyView = inflater.inflate(R.layout.listview_empty_home_page,null,false);
        View footerView = inflater.inflate(R.layout.listview_footer_merchantfound,null,false);
        merchantListView = findViewById(R.id.listview_merchant);
        tokenButton=findViewById(R.id.button_token);
        saleHistoryButton=findViewById(R.id.button_historysale);
        itemPriceButton=findViewById(R.id.button_itemprice);
        manageItemButton=findViewById(R.id.button_manageitem);
        emptyStateLayout = (LinearLayout)emptyView.findViewById(R.id.emptystate);
        pincodeSearch = (Button)emptyView.findViewById(R.id.button_pincode);
        pincodeEditText = (EditText)emptyView.findViewById(R.id.edittext_pincode);
        emptyStateText=(TextView)emptyView.findViewById(R.id.text_empty_State);
        chooseLocation=(TextView)emptyView.findViewById(R.id.choose_location);
        changeLabel=(TextView)emptyView.findViewById(R.id.label_change);
        filterLayout=(RelativeLayout)emptyView.findViewById(R.id.linear_filter);
        settingsImageButton=(ImageButton)toolbar.findViewById(R.id.home_page_setting_button);
        tokenRequestButton=(ImageButton)toolbar.findViewById(R.id.button_token_request);
        profileButton=(ImageButton)toolbar.findViewById(R.id.button_profile);
        registerButton=(Button)toolbar.findViewById(R.id.btn_register);
        shareButton=(ImageButton)toolbar.findViewById(R.id.button_share);
        merchantLayout=(LinearLayout)findViewById(R.id.merchant_layout);
        userLayout=(LinearLayout)findViewById(R.id.user_layout);
        textViewNoMerchant = (TextView) footerView.findViewById(R.id.text_merchant_msg);
        resultsFound = (TextView) emptyView.findViewById(R.id.text_no_merchant);

        // Opens or creates the app's private database. The tables queried below (configurations,
        // users, merchants) have to exist already, or rawQuery throws.
        db = openOrCreateDatabase("erp_agri",MODE_PRIVATE,null);
        // Both preference files are emptied every time this screen is created. The navigation
        // buttons below write the "home" marker again before opening another screen.
        SharedPreferences prefs = getSharedPreferences("Pref_activity", MODE_PRIVATE);
        prefs.edit().clear().apply();
        SharedPreferences pref = getSharedPreferences("homepage", MODE_PRIVATE);
        pref.edit().clear().apply();
        Cursor config= db.rawQuery("SELECT masterdata_flag,lastsync,state,district,taluk,pincode FROM configurations",null);
        if(config.moveToFirst())
        {


            // A saved "0" or "" means no filter and is mapped to "-1", so the rest of the code
            // only has to test for "-1".
            stateFilter=(( "0".equals(config.getString(2))|| "".equals(config.getString(2)))?"-1":config.getString(2));
            districtFilter=(( "0".equals(config.getString(3))|| "".equals(config.getString(3))) ?"-1":config.getString(3));
            talukFilter=(( "0".equals(config.getString(4))|| "".equals(config.getString(4))) ?"-1":config.getString(4));




        }
        config.close();

        // Territory names are looked up only when some filter is set. The type ids 2, 3 and 4 are
        // the same ones the state, district and taluk spinners use in showFilterDialog.
        if(!"-1".equals(stateFilter)||!"-1".equals(districtFilter)||!"-1".equals(talukFilter))
        {

            AgriDatabaseHelper territoryDatabase=new AgriDatabaseHelper(getApplicationContext());
            emptyStateText.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);

            stateName=territoryDatabase.getTerritoryName(db,stateFilter, 2);
            districtName=territoryDatabase.getTerritoryName(db,districtFilter, 3);
            talukName=territoryDatabase.getTerritoryName(db,talukFilter, 4);

            if(!"-1".equals(talukFilter))
            {
                chooseLocation.setText("District/Taluk: "+districtName+" / "+talukName);

            }
            else if(!"-1".equals(districtFilter))
                chooseLocation.setText("District: "+districtName);
            else if("-1".equals(stateFilter))
            {
                emptyStateText.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);

            }
            else
            {
                chooseLocation.setText("State: "+stateName);
            }
        }

        // The link runs from index 10 to 24, which is "District/Taluk" after the ten characters of
        // "Filter by "; only that part is tappable. It opens the filter dialog with its button
        // labelled "Clear".
        SpannableString spannableString = new SpannableString("Filter by District/Taluk");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                filterAction="clear";
                showFilterDialog();


            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };
        spannableString.setSpan(clickableSpan, 10, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyStateText.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpan react to taps inside a TextView.
        emptyStateText.setMovementMethod(LinkMovementMethod.getInstance());

        // The whole word "Change", indexes 0 to 6, is the link. It opens the filter dialog with
        // its button labelled "Reset".
        SpannableString spannableString1 = new SpannableString("Change");
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                filterAction="Reset";
                showFilterDialog();


            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };
        spannableString1.setSpan(clickableSpan1, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        changeLabel.setText(spannableString1);
        changeLabel.setMovementMethod(LinkMovementMethod.getInstance());

        // Takes the first row with status 1 as the active user. With no such row, userId stays 0
        // and apiKey and mobilePin stay empty.
        Cursor userCursor = db.rawQuery("SELECT userid,apikey,mobpin,bg_gender,usertype FROM users WHERE status=1",null);
        if (userCursor.moveToFirst()) {
            userId = userCursor.getInt(0);
            apiKey = userCursor.getString(1);
            mobilePin = userCursor.getString(2);
        }
        userCursor.close();
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("propsdetails", MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // user_type defaults to 0, which takes the merchant branch below.
        userType=preferences.getInt("user_type",0);
        if(userType==1){
            merchantLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.VISIBLE);
            tokenRequestButton.setVisibility(View.GONE);
        }else{
            merchantLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            tokenRequestButton.setVisibility(View.VISIBLE);
        }
        // No active user overrides the user type. Both layouts and the profile and token request
        // buttons hide, the register button shows, and the list gets new layout params with
        // margins 10, 0, 10, 7.
        if(userId==0)
        {
            merchantLayout.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            registerButton.setVisibility(View.VISIBLE);
            tokenRequestButton.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(merchantListView.getLayoutParams());
            params.setMargins(10, 0, 10, 7);
            merchantListView.setLayoutParams(params);

        }
        else
        {
            registerButton.setVisibility(View.GONE);
            profileButton.setVisibility(View.VISIBLE);
        }

        // Added before the first adapter is set in onPostExecute. The header holds the search and
        // filter views, and the footer holds the disclaimer text.
        merchantListView.addHeaderView(emptyView);
        merchantListView.addFooterView(footerView);
           merchants = new ArrayList<MerchantItem>();
        // Reads the saved pincodes, stored as quoted values joined by commas. For example,
        // "560001","560002" splits into two parts, and their quotes are removed before they go
        // into pincodes. An empty or "0" column leaves pincodes empty.
        Cursor pincodeCursor = db.rawQuery("SELECT pincode FROM configurations",null);
        if (pincodeCursor.moveToFirst()) {
            pincodeString = pincodeCursor.getString(0);
        }pincodeCursor.close();
        if(!"".equals(pincodeString)&&!"0".equals(pincodeString)) {
            String[] value = pincodeString.split(",");

            for (i = 0; i < value.length; i++) {
                value[i] = value[i].replace("\"", "");
                pincodes.put(value[i]);
            }
        }
        config.close();

        merchantListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // The toolbar title is shown only once the pincode
                // search button has scrolled fully off screen.
                if (scrollState == SCROLL_STATE_IDLE) {
                    Boolean is_visible = false;

                    if (pincodeSearch != null && pincodeSearch.isShown()) {
                        Rect scrollBounds = new Rect();

                        pincodeSearch.getGlobalVisibleRect(scrollBounds);
                        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
                        int height = Resources.getSystem().getDisplayMetrics().heightPixels;


                        // The screen rectangle comes from the system display metrics. intersect
                        // returns true when any part of the button overlaps it, and it also
                        // shrinks scrollBounds to that overlap.
                        is_visible = scrollBounds.intersect(new Rect(0,0,width,height));

                        //pincodeSearch is still somewhat visible on the screen
                    }
                    if (!is_visible) {
                        toolbar.setTitle("Krishi Desk");
                    } else {
                        toolbar.setTitle("");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Before starting its screen, each navigation button stores "home" under the key "home" in
        // "Pref_activity"; onCreate clears that file again.
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                edit.putString("home", "home");
                edit.commit();
                Intent i= new Intent(homePageActivity.this,SettingsActivity.class);
                startActivity(i);
            }
        });
        // Does nothing unless userType is 2, even though the button is visible for every type
        // other than 1.
        tokenRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userType==2){
                    SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                    edit.putString("home", "home");
                    edit.commit();
                    Intent i= new Intent(homePageActivity.this,tokenRequestActivity.class);
                    startActivity(i);
                }
            }
        });
        // Needs both a network and a logged-in user. With a network but userId 0, the tap is
        // silently ignored.
        saleHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (isConnected) {
                    if(userId!=0){
                        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                        edit.putString("home", "home");
                        edit.commit();
                        Intent i=new Intent(homePageActivity.this,saleHistoryActivity.class);
                        startActivity(i);
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(v,
                            "You are offline. Please turn on the network for authentication          ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
        // Same network and userId checks as the sale history button.
        tokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (isConnected) {
                    if(userId!=0){
                        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                        edit.putString("home", "home");
                        edit.commit();
                        Intent i=new Intent(homePageActivity.this,tokenActivity.class);
                        startActivity(i);
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(v,
                            "You are offline. Please turn on the network for authentication          ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
        // Same network and userId checks as the sale history button.
        itemPriceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (isConnected) {
                    if(userId!=0){
                        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                        edit.putString("home", "home");
                        edit.commit();
                        Intent i=new Intent(homePageActivity.this,itemPriceActivity.class);
                        startActivity(i);
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(v,
                            "You are offline. Please turn on the network for authentication          ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
        // Checks only the network, not userId, before opening the screen.
        manageItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                if (isConnected) {
                    SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                    edit.putString("home", "home");
                    edit.commit();
                    Intent i=new Intent(homePageActivity.this,manageItemActivity.class);
                    startActivity(i);
                }
                else {
                    Snackbar snackbar = Snackbar.make(v,
                            "You are offline. Please turn on the network for authentication          ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
        // Shares a fixed invitation text through the system chooser, so the user picks the
        // receiving app.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message="Hi, Here is an exclusive app For Daily market Price Updates Download *KrishiDesk* today...!" +
                        "\n\n" +
                        "Get daily market update in talukwise...\n\n"
                        +" Get app here- https://play.google.com/store/apps/details?id=ss.krishidesk";


                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                // Add data to the intent, the receiving app will decide
                // what to do with it.

                share.putExtra(Intent.EXTRA_TEXT,message);
                startActivity(Intent.createChooser(share, "Refer to a friend!"));
            }
        });

        // userType 1 opens the user profile, and any other type opens the merchant profile.
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                if(userType==1){
                    i= new Intent(homePageActivity.this,userProfileActivity.class);
                }
                else {
                    i = new Intent(homePageActivity.this, merchantProfileActivity.class);
                }
                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("Pref_activity", MODE_PRIVATE).edit();
                edit.putString("home", "home");
                edit.commit();
                startActivity(i);
            }
        });
        // Unlike the other navigation buttons, it does not write the "home" marker.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i= new Intent(homePageActivity.this,loginImageActivity.class);
                startActivity(i);
            }
        });
        pincodeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
                // The network check comes first, then noResultsFound and merchants are reset, and
                // then the code has to be non-empty and exactly six digits. For example, "560001"
                // passes while "56001" or "56000a" fail.
                if (isConnected) {
                    noResultsFound =false;
                    merchants=new ArrayList<MerchantItem>();
                String enteredPincode = pincodeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(enteredPincode)) {
                    SnackbarUtils.showSnackbar(tokenButton, "Pincode Required", Snackbar.LENGTH_LONG, "Action", null);
                    return;
                }
                if ((!enteredPincode.matches("^[0-9]{6}$"))) {
                    pincodeEditText.setError("Invalid  Pincode");
                    Snackbar snackbar = Snackbar.make(v, "Invalid pincode", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                    return;
                }

                    pincodeString=enteredPincode;
                    // The test is a substring search on the array's JSON text. Because each entry
                    // is six digits wrapped in quotes, a match means the same code is already
                    // stored, so it is not added twice. loadMerchants runs either way.
                    if(!pincodes.toString().contains(pincodeString))
                    {
                        pincodes.put(pincodeString);
                    }
                    loadMerchants();
                }
                else {
                    Snackbar snackbar = Snackbar.make(v,
                            "You are offline. Please turn on the network for authentication          ",
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }
        });
        // First load of the session, using the filters and pincodes restored above, so all of them
        // have to be set before this call.
        loadMerchants();

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(userType==2){
            getMenuInflater().inflate(R.menu.mainmenu, menu);
        }else{
            getMenuInflater().inflate(R.menu.mainmenu2, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item selection is left entirely to the default handling.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    /**
     * Called after each successful load. It removes the previous chips first, so repeated calls
     * never stack views.
     */
    public void showPincodeChips()
    {
        // id of the summary text; each pincode chip takes the following ids
        int fid = 111;

        linear_pincode = (RelativeLayout)emptyView.findViewById(R.id.linear_pincode);
        TextView displayCount = (TextView)emptyView.findViewById(R.id.pincode_label);
        linear_pincode.removeAllViews();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);



        TextView textView = new TextView(this);

        // noResultsFound means the filtered lookup found nothing and the list shows every
        // merchant, so the summary says so in red and the header notice becomes visible.
        if(noResultsFound)
        {
            resultsFound.setVisibility(View.VISIBLE);

            textView.setText("There is no merchant around your filtered location");
            textView.setTextColor(Color.RED);
        }
        else {
            resultsFound.setVisibility(View.GONE);

            // The suffix depends on whether any filter or pincode is set. For example, "5 " with a
            // district filter gives "5 Merchants found around filtered location".
            textView.setText(displayResultText+(("-1".equals(stateFilter)&&"-1".equals(districtFilter)&&"-1".equals(talukFilter)&&pincodes.length()==0)?"Merchants found":"Merchants found around filtered location"));
            textView.setTextColor(Color.BLACK);
        }
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD_ITALIC);
        textView.setId(fid);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textView.setLayoutParams(params);

        linear_pincode.addView(textView);

        for (int i1 = 0; i1 < pincodes.length(); i1++)
        {
            String label ="";


            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                ClearableEditText chip = new ClearableEditText(this);
                chip.setId(fid + i1 + 1);

                params1.setMargins(10,0,0,0);
                chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_close_24, 0);


            if(!"".equals(displayResultText))
                label =displayResultText+" Merchants around ";
            else
                label ="No merchant around";


                chip.setBackgroundResource(R.color.light_gray);

                // Chip placement works out as follows. i1 0 goes right of the summary (111), and
                // i1 1 and 2 go right of the previous chip. i1 3 and 7 get only BELOW, under fid +
                // i1 - 3, i.e. 111 and 115. Every other i1 above 3 takes BELOW and RIGHT_OF fid +
                // i1 - 4, so i1 4 sits below and right of 111, and i1 5 below and right of 112.
                if (i1 == 0) {

                    params1.addRule(RelativeLayout.RIGHT_OF, fid);
                    params1.addRule(RelativeLayout.END_OF, fid);
                } else if ((i1 + 1) % 4 == 0) {
                    params1.addRule(RelativeLayout.BELOW, fid + (i1 - 3));
                    params1.addRule(RelativeLayout.BELOW, fid + (i1 - 3));
                } else if (i1 > 3) {
                    params1.addRule(RelativeLayout.BELOW, fid + (i1 - 4));
                    params1.addRule(RelativeLayout.RIGHT_OF, fid + (i1 - 4));
                    params1.addRule(RelativeLayout.END_OF, fid + (i1 - 4));
                } else {
                    params1.addRule(RelativeLayout.RIGHT_OF, fid + i1);

                    params1.addRule(RelativeLayout.END_OF, fid + i1);
                }

            // With at least one pincode, each pass replaces the summary text with the chip label:
            // "5 " gives "5  Merchants around ", and an empty displayResultText gives "No merchant
            // around". Without pincodes, the text set above stays.
            textView.setText(label);

            chip.setLayoutParams(params1);

            linear_pincode.addView(chip);
            try {
                chip.setText(pincodes.getString(i1));

                    // Clearing a chip keeps every pincode whose text differs from the chip's text,
                    // so equal entries go together. It then stores the new array in pincodes and
                    // reloads, which redraws the chips.
                    chip.setClearButtonListener(new ClearableEditText.ClearButtonClickListener() {

                        @Override
                        protected void onClearButtonClicked(CharSequence text) {
                            JSONArray remaining=new JSONArray();
                            for(int i=0;i<pincodes.length();i++)
                            {


                                try {
                                    if(!(text.toString().equals(pincodes.getString(i))))
                                    {
                                        remaining.put(pincodes.getString(i));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            pincodes=remaining;
                            loadMerchants();

                        }
                    });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Opens a bottom sheet with three cascading spinners whose listeners write stateFilter,
     * districtFilter and talukFilter as soon as a value is picked. Apply reloads with them, and
     * Reset sets all three to "-1" and reloads. Close only dismisses, leaving whatever the
     * spinners wrote for the next load.
     */
    public void showFilterDialog() {



        new AgriDatabaseHelper(getApplicationContext());
        filterDialog = new BottomSheetDialog(this);
        // Not cancelable, so only the apply, reset and close buttons dismiss it.
        filterDialog.setCancelable(false);
        final ViewGroup nullParent = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(nullParent.getContext()).inflate(R.layout.dailog_filterbytaluk, nullParent, false);
        filterDialog.setContentView(dialogView);
        filterDialog.show();
        final Spinner stateSpinner = (Spinner) filterDialog.findViewById(R.id.filter_state);
        final Spinner districtSpinner = (Spinner) filterDialog.findViewById(R.id.filter_district);
        final Spinner talukSpinner = (Spinner) filterDialog.findViewById(R.id.filter_taluk);
        // Filled in the order state, district, taluk, because each child list reads its parent's
        // filter field.
        populateSpinner(stateSpinner,"states",2,stateFilter,"searched_state");



        populateSpinner(districtSpinner,"districts",3,districtFilter,"searched_district");



        populateSpinner(talukSpinner,"taluks",4,talukFilter,"searched_taluk");


        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a state stores its id from a type 2 name lookup, while "--all states--"
                // clears all three filters. Either way, the district and taluk lists are then
                // rebuilt under the new parent.
                stateName= stateSpinner.getSelectedItem().toString();

                if(!"--all states--".equals(stateName)) {


                    stateId = new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(db,stateName, 2);
                    stateFilter=""+stateId;
                }
                else
                {
                    stateFilter="-1";
                    districtFilter="-1";
                    talukFilter="-1";
                }
                populateSpinner(districtSpinner,"districts",3,districtFilter,"searched_district");
                populateSpinner(talukSpinner,"taluks",4,talukFilter,"searched_taluk");



            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                districtName= districtSpinner.getSelectedItem().toString();

                // false means the "--all districts--" entry, which also clears the taluk filter
                // before the taluk list is rebuilt.
                boolean district_status= !("--all districts--".equals(districtName));
                JSONObject fieldLabels=null;
                try {
                    fieldLabels = AppPrefs.getFieldLabels();
                    String taluk_id=fieldLabels.getString("merchant_taluk");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(district_status) {

                    districtId = new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(db,districtName, 3);
                    districtFilter=""+districtId;
                }
                else
                {
                    districtFilter="-1";
                    talukFilter="-1";
                }
                populateSpinner(talukSpinner,"taluks",4,talukFilter,"searched_taluk");


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        talukSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                talukName= talukSpinner.getSelectedItem().toString();

                // "--all taluks--" clears only the taluk filter; a real taluk stores its id from a
                // type 4 lookup.
                boolean taluk_status= !("--all taluks--".equals(talukName));
                JSONObject fieldLabels=null;
                try {
                    fieldLabels = AppPrefs.getFieldLabels();
                    String taluk_id=fieldLabels.getString("merchant_taluk");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(taluk_status) {

                    talukId=new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(db,talukName, 4);
                    talukFilter=""+talukId;
                }
                else
                    talukFilter="-1";


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }


        });

        Button reset=(Button) filterDialog.findViewById(R.id.btn_reset);
        Button apply=(Button) filterDialog.findViewById(R.id.btn_apply);
        ImageButton close=(ImageButton) filterDialog.findViewById(R.id.btn_close);

        // The label shows which link opened the dialog; both labels run the same reset handler
        // below.
        reset.setText("clear".equals(filterAction)?"Clear":"Reset");

        // Reloads with the values the spinners have already written, and dismisses the dialog
        // right after the request starts.
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                loadMerchants();
                filterDialog.dismiss();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterDialog.dismiss();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });

        // Clears all three territory filters but keeps pincodes, then reloads.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateFilter="-1";
                districtFilter="-1";
                talukFilter="-1";
                loadMerchants();
                filterDialog.dismiss();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            }
        });




    }
    /**
     * Fills a spinner with an "--all <message>--" entry followed by the territories of type terTypeId
     * under the parent filter, and selects selectedValue. selectedValue must be numeric, or
     * parseInt throws.
     */
    public final void populateSpinner(Spinner spinner,String message,int terTypeId,String selectedValue,String action) {


        int selectedIndex=0,i=0;

        List<String> lables = new ArrayList<String>();

        // Every caller passes a non-empty message, so index 0 is always the "--all--" entry and
        // territory i sits at index i + 1.
        if(!"".equals(message)){
            lables.add("--all "+message+"--");
        }
        // Any other action value produces only the "--all--" entry.
        if(action.equals("searched_state")||action.equals("searched_district") || action.equals("searched_taluk"))
        {

            String parentId = "";
            // Taluks are listed under districtFilter, districts under stateFilter, and states
            // under parent 1. When no parent is chosen, the parent id is "-1", so only rows with
            // parent_terid -1 match.
            if(action.equals("searched_taluk"))
                parentId = districtFilter;
            else if(action.equals("searched_district"))
                parentId = stateFilter;
            else
                parentId = "1";
            String str_conditions = " ter_typeid=" + terTypeId + " and parent_terid="+parentId;

            Cursor territoryCursor = db.rawQuery("SELECT ter_name,ter_id FROM territorydetails where " + str_conditions, null);

            if (territoryCursor.getCount() != 0) {
                while (territoryCursor.moveToNext()) {
                    // A negative selectedValue such as "-1" leaves selectedIndex at 0, the
                    // "--all--" entry. For example, selectedValue "17" with rows (A, 5) and (B,
                    // 17) gives selectedIndex 2, which points at B after the "--all--" entry.
                    if(Integer.parseInt(selectedValue) >= 0)
                    {

                        if(Integer.parseInt(selectedValue) == territoryCursor.getInt(1))
                            selectedIndex = i+1;
                    }
                    lables.add(territoryCursor.getString(0));
                    i++;
                }
            }

        }



        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);
        // An id not found among the rows leaves the "--all--" entry selected.
        spinner.setSelection(selectedIndex);

    }


}
