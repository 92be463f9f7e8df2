/*
 * Screen for viewing and publishing item prices for the active user. loadPrices and the publish
 * click both read the active user from the local users table. Each builds a JSON array of login
 * details, URL-encodes it twice under key "c", and runs PriceFetchTask with a URL and that body.
 * The shared field mode tells onPostExecute whether the reply is a list to show (1) or a publish
 * result (2). A list reply fills item_list, mPriceItems, min_mlist and max_mlist index by index,
 * and publishing walks them in step.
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
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import base.BaseActivity;
import api.ApiConfig;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.LogUtils;
import api.PriceItem;
import api.PriceListAdapter;
import api.SnackbarUtils;
import util.UrlBuilder;

public class itemPriceActivity extends BaseActivity {

    public Button mBtn_publishitemprice;
    /**
     * Time the screen was opened, formatted once in onCreate and shown in mText_date.
     */
    public String dateString = "";

    public TextView mText_samevalue, mText_date;
    public ListView mList_priceitems;
    /**
     * One entry per row of item_list, filled in the same order by a mode-1 reply, so index i here
     * matches index i in item_list, min_mlist and max_mlist.
     */
    public ArrayList<PriceItem> mPriceItems;

    public SQLiteDatabase db;

    public Calendar myCalendar = Calendar.getInstance();
    /**
     * Refreshed from the first active users row before each request; it keeps its earlier value if
     * no row matches.
     */
    public int userid = 0;

    /**
     * Scratch values, set per row both by the mode-1 reply loop and by the publish check.
     */
    public String max_price = "", min_price = "";
    public int user_type = 0;

    /**
     * Sent as the sixth login element by loadPrices; the previous-day link sets it to true, and
     * nothing here sets it back.
     */
    public Boolean day_flag = false;
    public String merchant_id = "";

    /**
     * Set to 1 by loadPrices and to 2 by publishing. onPostExecute reads it when the reply
     * arrives, so the request started last decides how any pending reply is handled.
     */
    public int mode = 0;
    public ProgressDialog progress = null;

    public JSONObject item_obj = new JSONObject();
    /**
     * Replaced by every reply that gets past the "s" check, including failed and publish replies,
     * and becomes an empty array when "itemlist" is absent.
     */
    public JSONArray item_list = new JSONArray();
    /**
     * Rows chosen for publishing, rebuilt on each publish click.
     */
    public JSONArray show_item = new JSONArray();
    public PriceListAdapter adapter;
    /**
     * Price strings per row, null until the first mode-1 reply; the same list objects are given to
     * PriceListAdapter and read back when publishing.
     */
    public List min_mlist = null, max_mlist = null;

    @Override
    public void onBackPressed() {
        ActivityStack.clear();

        SharedPreferences pref = getApplicationContext().getSharedPreferences("Pref_activity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Intent intent;

        // A stored value of "home" opens homePageActivity; anything else, including a missing key,
        // opens MainActivity, and this screen then finishes.
        if ("home".equals(pref.getString("home", ""))) {
            intent = new Intent(this, homePageActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }


    /**
     * Acts only for the publish button. It keeps the rows that pass the rules, checks their
     * prices, and sends them with mode 2.
     */
    public void onClick(View v) {
        if (v == mBtn_publishitemprice) {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                SnackbarUtils.showSnackbar(mBtn_publishitemprice, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                mBtn_publishitemprice.setEnabled(true);
            } else {
                // item_list is empty before the first list reply, so a click then goes straight to
                // the "at least one item" snackbar.
                if (item_list.length() > 0) {
                    show_item = new JSONArray();
                    for (int i = 0; i < item_list.length(); i++) {

                        item_obj = new JSONObject();
                        // Cleared for each row, so a skipped row checks no other row's prices.
                        max_price = "";
                        min_price = "";
                        try {
                            // The same index i is used for item_list, mPriceItems, min_mlist and
                            // max_mlist, which relies on the mode-1 reply having filled them
                            // together.
                            JSONObject itemJson = item_list.getJSONObject(i);

                            // Trading items need both prices; non-trading items are always sent
                            if (mPriceItems.get(i).isTrading == 1 && !min_mlist.get(i).toString().equals("") && !max_mlist.get(i).toString().equals("") || mPriceItems.get(i).isTrading == 0) {

                                item_obj.put("item_id", itemJson.getInt("item_id"));
                                item_obj.put("min_mprice", min_mlist.get(i).toString());
                                item_obj.put("max_mprice", max_mlist.get(i).toString());
                                item_obj.put("is_trading", mPriceItems.get(i).isTrading);

                                max_price = max_mlist.get(i).toString();
                                min_price = min_mlist.get(i).toString();
                                show_item.put(item_obj);
                            }

                            // The check runs only for a row just added with both prices set. A
                            // trading row with min 20 and an empty max was skipped above and
                            // leaves both strings empty, so it is neither sent nor checked.
                            if (!"".equals(max_price) && !"".equals(min_price)) {
                                // For example, min 50 and max 40 stops publishing with a toast and
                                // sends nothing. A non-numeric string, such as a lone ".", throws
                                // NumberFormatException and stops it the same way below.
                                if (Double.parseDouble(min_price) > Double.parseDouble(max_price)) {
                                    Toast.makeText(itemPriceActivity.this, "Max price of " + itemJson.getString("item_name") +
                                            " Should be greater then or equal to min price", Toast.LENGTH_LONG).show();
                                    // Nothing is sent; rows already collected are dropped, because
                                    // show_item is rebuilt on the next click.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed row is logged and the loop goes on with the next row.
                            e.printStackTrace();
                        } catch (NumberFormatException e) {
                            Toast.makeText(itemPriceActivity.this, "Invalid price of " + mPriceItems.get(i).itemName, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                // Sends only when at least one row was kept; mode 2 makes onPostExecute show the
                // result message instead of rebuilding the list.
                if (show_item.length() != 0) {
                    mode = 2;
                    JSONArray login_details = new JSONArray();
                    // Takes the first row with status 1. With no such row, apikey and mobpin stay
                    // empty while userid and merchant_id keep their earlier values.
                    Cursor mCursor_login = db.rawQuery("SELECT userid,apikey,mobpin,merchant_id FROM users WHERE status=1", null);
                    String apikey = "";
                    String mobpin = "";
                    if (mCursor_login.moveToFirst()) {
                        userid = mCursor_login.getInt(0);
                        apikey = mCursor_login.getString(1);
                        mobpin = mCursor_login.getString(2);
                        merchant_id = mCursor_login.getString(3);
                    }
                    // Disabled until the reply arrives; onPostExecute enables it again.
                    mBtn_publishitemprice.setEnabled(false);
                    progress = ProgressDialog.show(this, "", "Loading...", true);
                    login_details.put(userid);
                    login_details.put(apikey);
                    login_details.put(mobpin);
                    login_details.put(user_type);
                    login_details.put(merchant_id);
                    // The sixth slot is an empty string here, where loadPrices sends day_flag; the
                    // chosen rows go in as the seventh element.
                    login_details.put("");
                    login_details.put(show_item);
                    // Request body: {"c": <url-encoded login array>}, url-encoded again
                    String loginStr = "";
                    try {
                        // For example, a "[" becomes %5B in this pass, and since "%" is itself
                        // encoded in the second pass, it ends up as %255B.
                        loginStr = URLEncoder.encode(login_details.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject paramObject = new JSONObject();
                    try {
                        paramObject.put("c", loginStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = "";
                    try {
                        data = URLEncoder.encode(paramObject.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    ApiConfig config = new ApiConfig();
                    // Uses a different action value from loadPrices; the reply is told apart only
                    // by mode.
                    String url = UrlBuilder.build(config.baseUrl, "?action=ubZK8DuqJq15rXAfsuzmNb0NR2_2");

                    new PriceFetchTask().execute(new String[]{url, data});
                    // Skips the re-enable below, so the button stays disabled until onPostExecute.
                    return;
                } else {
                    SnackbarUtils.showSnackbar(mBtn_publishitemprice, "Please Update price for atleast one item!          ", Snackbar.LENGTH_LONG, "Action", null);
                }
                // Reached after the empty-selection snackbar, leaving the button usable.
                mBtn_publishitemprice.setEnabled(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_priceheader);

        Toolbar mToolbar_title = (Toolbar) findViewById(R.id.toolbar);
        mToolbar_title.setTitleTextColor(Color.WHITE);
        getDelegate().setSupportActionBar(mToolbar_title);
        // The toolbar up arrow is then handled by onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Local database that loadPrices and the publish click read the active user from.
        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Sent as the fourth login element; it is 0 when the preference is absent.
        user_type = pref.getInt("user_type", 0);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the ListView attaches it as a footer below.
        View footer = inflater.inflate(R.layout.item_pricefooter, null, false);
        mBtn_publishitemprice = (Button) footer.findViewById(R.id.btn_itempriceconfirm);
        Button mBtn_manageitem = (Button) mToolbar_title.findViewById(R.id.btn_manageitem);
        mText_samevalue = (TextView) findViewById(R.id.text_samevalue);
        mText_date = (TextView) findViewById(R.id.current_date);
        mList_priceitems = (ListView) findViewById(R.id.priceitems);
        LinearLayout head = (LinearLayout) findViewById(R.id.linear);

        mBtn_publishitemprice.setOnClickListener(new ClickDispatcher(this));


        mBtn_manageitem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(itemPriceActivity.this, manageItemActivity.class);
                startActivity(intent);
            }
        });

        // The span covers indices 3 to 27. "3. " takes 0 to 2, and "Get previous day's price" is
        // 24 characters, ending at the text length of 27, so only the numbering stays unlinked.
        String text = "3. Get previous day's price";
        Spannable textSpan = new SpannableString(text);

        // Clickable link that reloads the list with the previous day's prices
        textSpan.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View tv) {
                mode = 1;
                day_flag = true;
                loadPrices();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(true);
            }
        }, 3, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mText_samevalue.setText(textSpan);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        mText_samevalue.setMovementMethod(LinkMovementMethod.getInstance());

        mPriceItems = new ArrayList<>();
        // Added before any adapter is set, since older Android releases reject addFooterView after
        // setAdapter.
        mList_priceitems.addFooterView(footer);


        // hh gives a 1 to 12 hour and "a" adds the AM/PM marker; Locale.US keeps that marker in
        // English.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);

        try {
            dateString= sdf.format(myCalendar.getTime());
            mText_date.setText("1. You are updating the prices as on " + dateString);
        }catch (ParseException e){
            e.printStackTrace();
        }

        // The first load sends day_flag as false.
        loadPrices();
    }

    /**
     * Requests the price list for the active user, and a successful reply rebuilds the list
     * because mode is 1. When offline, it only shows a snackbar and sends nothing.
     */
    public void loadPrices() {

        ConnectivityManager conn = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
            SnackbarUtils.showSnackbar(mBtn_publishitemprice, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
        } else {
        JSONArray login_details = new JSONArray();
        // Same user lookup as publishing; here the cursor is closed once read.
        Cursor mCursor_login = db.rawQuery("SELECT userid,apikey,mobpin,merchant_id FROM users WHERE status=1", null);
        String apikey = "";
        String mobpin = "";
        if(mCursor_login.moveToFirst()){
            userid = mCursor_login.getInt(0);
            apikey = mCursor_login.getString(1);
            mobpin = mCursor_login.getString(2);
            merchant_id = mCursor_login.getString(3);

        }
        mCursor_login.close();
        // For userid 7 and user_type 2, the array reads [7,apikey,mobpin,2,merchant_id,false]
        // before encoding.
        login_details.put(userid);
        login_details.put(apikey);
        login_details.put(mobpin);
        login_details.put(user_type);
        login_details.put(merchant_id);
        login_details.put(day_flag);


        String loginStr = "";
        try {
            loginStr = URLEncoder.encode(login_details.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject paramObject = new JSONObject();
        try {
            paramObject.put("c", loginStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = "";
        try {
            data = URLEncoder.encode(paramObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Dismissed first thing in onPostExecute, whatever the reply.
        progress = ProgressDialog.show(this, "", "Loading...", true);
        mode = 1;
        ApiConfig config = new ApiConfig();
        String url = UrlBuilder.build(config.baseUrl, "?action=ubZK8DuqJq15rXAfsuzmNb0NR2");
        new PriceFetchTask().execute(new String[]{url, data});
         }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu has no entries.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow gives the same destination choice as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Raw AsyncTask used for both requests. doInBackground receives [url, data] and hands them to
     * LogUtils.logWtfAndReturn off the main thread. onPostExecute then handles the reply on the
     * main thread according to mode.
     */
    public class PriceFetchTask extends AsyncTask {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] paramsObj) {
            // The String[] passed to execute arrives as the varargs array itself, so this cast
            // holds.
            final String[] params = (String[]) paramsObj;
            // onPostExecute casts this result to String, so it must be a String or null.
            return LogUtils.logWtfAndReturn(params[0], params[1], "stream");
        }

        // Activity that started this task
        public itemPriceActivity getActivity() {
            return itemPriceActivity.this;
        }

        @Override
        public void onPostExecute(Object responseObj) {
            String response = (String) responseObj;
            // Both loadPrices and publishing set progress before calling execute, so it is
            // non-null here.
            progress.dismiss();
            // Re-enabled for every reply, failures included.
            mBtn_publishitemprice.setEnabled(true);
            try {
                // A null or "0" response counts as a failure and shows a toast. A non-empty array
                // whose first element is not an object leaves jsonObject null; the resulting
                // exception is caught below and shows the same toast.
                if (response != null && !"0".equals(response)) {
                    JSONObject jsonObject = null;
                    // An empty array ends here with no message.
                    JSONArray jarr = new JSONArray(response);
                    if (jarr.length() != 0) {
                        try {
                            jsonObject = jarr.getJSONObject(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The expected reply is an array whose first object has boolean "s",
                        // message "m" and optionally "itemlist"; a missing "s" throws and ends in
                        // the generic toast.
                        boolean isSuccess = jsonObject.getBoolean("s");
                        // Stored before the success check, so a failed or publish reply also
                        // replaces item_list.
                        item_list = jsonObject.has("itemlist") ? jsonObject.getJSONArray("itemlist") : new JSONArray();
                        if (!isSuccess) {
                            AlertDialog.Builder errbuilder = new AlertDialog.Builder(itemPriceActivity.this);
                            errbuilder.setMessage(jsonObject.getString("m"))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new EmptyPriceDialogListener(this));
                            errbuilder.show();
                        } else {
                            // Each item must carry item_id, item_name, min_mprice, max_mprice and
                            // is_trading; a missing field throws into the generic toast before the
                            // adapter is replaced.
                            if (mode == 1) {
                                mPriceItems.clear();
                                // Fresh lists on each load; the adapter below gets these same
                                // objects, which the publish click reads from.
                                min_mlist = new ArrayList();
                                max_mlist = new ArrayList();
                                if (item_list.length() > 0) {
                                    for (int i = 0; i < item_list.length(); i++) {
                                        JSONObject itemJson = item_list.getJSONObject(i);
                                        int item_id = itemJson.getInt("item_id");
                                        String item_name = itemJson.getString("item_name");
                                        min_price = itemJson.getString("min_mprice");
                                        max_price = itemJson.getString("max_mprice");
                                        int trading = itemJson.getInt("is_trading");
                                        mPriceItems.add(new PriceItem(item_id, item_name, trading));
                                        min_mlist.add(min_price);
                                        max_mlist.add(max_price);
                                    }
                                }
                                // A new adapter on every list load; an empty item_list gives an
                                // empty list with only the footer.
                                adapter = new PriceListAdapter(itemPriceActivity.this, mPriceItems, max_mlist, min_mlist);
                                mList_priceitems.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                            if (mode == 2) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(itemPriceActivity.this);
                                builder.setMessage(jsonObject.getString("m"))
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new HomeRedirectListener(this));
                                builder.show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(itemPriceActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(itemPriceActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
