/*
 * Lets the active user book a token: pick a branch, a date and an expected time slot, add catalog
 * items with quantities, then submit. onCreate reads the active user from the local erp_agri
 * database and works out merchantId from it and from preferences. It then calls fetchTokenData,
 * whose reply fills itemList and properties. onClick checks each entry of fieldIds against its
 * server-supplied properties, writes the accepted values back under "cv", and posts them with the
 * item array. Both requests run through TokenRequestTask, and the shared requestMode field (1 for
 * load, 2 for submit) tells onPostExecute how to read the reply.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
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

import base.BaseActivity;
import util.UrlBuilder;
import api.AgriDatabaseHelper;
import api.ApiConfig;
import api.AppPrefs;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.LogUtils;
import api.SnackbarUtils;
import api.TokenItem;
import api.TokenItemClickListener;
import api.TokenListAdapter;
import api.TokenNameAdapter;
import ss.krishidesk.R;

public class tokenActivity extends BaseActivity {
    /**
     * requestMode must be set before a TokenRequestTask starts, because onPostExecute reads it to
     * pick a branch: 1 loads items and properties, 2 shows the booking result.
     */
    public int userId = 0, userType = 0, requestMode = 0;
    public String quantity = "";
    public boolean dialogShowing = false;
    public String apiKey = "", mobilePin = "";
    /**
     * Item catalog from the "itemlist" key of the load reply. Each entry is read for item_id,
     * item_name, item_munit and unit_name when the pick dialog opens.
     */
    public JSONArray itemList = new JSONArray();
    public int itemId = 0, measureUnit = 0;
    public String itemName = "";
    public String unitName;

    public ListView itemListView, dialogListView;
    public Spinner timeSpinner;
    public EditText dateField, branchField;
    public Button addItemsButton, submitButton;
    public TokenListAdapter itemAdapter;
    public TokenNameAdapter dialogAdapter;
    public List<TokenItem> selectedItems;
    public List<TokenItem> dialogItems;
    /**
     * Raw list read by index alongside selectedItems during submit, so the entry at index i is the
     * quantity text for selectedItems.get(i).
     */
    public List quantities;
    public LinearLayout contentLayout, footerLayout, noItemsLayout;
    public SQLiteDatabase database;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Per-field settings keyed by field id, replaced wholesale by the "props" object of the load
     * reply. Submit also writes each accepted value into it under "cv" and sends the whole object
     * to the server.
     */
    public JSONObject properties = new JSONObject();
    /**
     * Keys have the form "_" plus the item id. Any catalog item whose key is present is left out
     * of the pick dialog.
     */
    public JSONObject addedItems = new JSONObject();
    public JSONObject currentItem = new JSONObject();
    /**
     * Rebuilt from scratch on each submit, so items from an earlier attempt are not sent again.
     */
    public JSONArray itemsArray = new JSONArray();
    public int merchantId = 0, customerId = 0;
    public String profilePath = "";
    public Calendar calendar = Calendar.getInstance();
    public ProgressDialog progressDialog = null;
    public boolean formValid = false;
    public AlertDialog alertDialog = null;
    /**
     * Order matters: submit checks fields in this order and stops at the first failure, so only
     * that field's message is shown. Each id must also match a view id and a label id with the
     * "_label" suffix.
     */
    public String fieldIds[] = new String[]{"token_merchantid" , "token_requestdate", "token_requesttime", "token_remarks"};

    /**
     * Appends "*" to the label whose resource id is found by name. getIdentifier returns 0 for an
     * unknown name, and the tvId > 0 test then skips it. A missing key or a missing "r" flag
     * throws JSONException, which is only printed, so that label stays unmarked.
     */
    public static void markRequiredField(tokenActivity activity, String key, String viewId) {
        try {
            final JSONObject prop = activity.properties.getJSONObject(key);
            final boolean required = prop.getBoolean("r");
            final int tvId = activity.getResources().getIdentifier(viewId, "id", activity.getPackageName());
            if (required && tvId > 0) {
                final TextView tvLabel = (TextView) activity.findViewById(tvId);
                tvLabel.setText((tvLabel.getText().toString() + "*"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        // When the pick dialog is open, back only closes it, yet finish() below still runs in both
        // branches, so the activity closes either way.
        ActivityStack.pop();
        if (dialogShowing) {
            dialogShowing = false;
            alertDialog.dismiss();
        } else {
            SharedPreferences pref = getApplicationContext().getSharedPreferences("Pref_activity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // The stored value must be exactly "home" to go to homePageActivity. A missing key
            // yields "" and leads to MainActivity.
            String activity = pref.getString("home", "");

            if ("home".equals(activity)) {
                startActivity(new Intent(this, homePageActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Closes the handle opened in onCreate. Every query in this class runs on that one handle,
        // so none may run after this.
        database.close();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // If extras exist but hold no "profile_path", profilePath becomes null. The "".equals test
        // further down then treats it as set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            profilePath = extras.getString("profile_path");
            //The key argument here must match that used in the other activity
        }

        // Opened here and closed only in onDestroy. It serves the user and merchant queries below
        // and the spinner-value lookup during submit.
        database = this.openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Header and footer are inflated unattached and later added to the list, so the form
        // scrolls together with the chosen items.
        View header = inflater.inflate(R.layout.activity_token_header, null, false);
        View footer = inflater.inflate(R.layout.activity_token_footer, null, false);

        itemListView = (ListView) findViewById(R.id.tokenitem);
        itemListView = (ListView) findViewById(R.id.tokenitem);

        TextView tvMerchantId = header.findViewById(R.id.token_merchantid_label);
        TextView tvtokenrequesttime = header.findViewById(R.id.token_requesttime_label);
        TextView tvtokenrequestdate = header.findViewById(R.id.token_requestdate_label);
        TextView tvRemarks = header.findViewById(R.id.token_remarks_label);

        contentLayout = header.findViewById(R.id.linear2);
        addItemsButton = header.findViewById(R.id.add_items);
        noItemsLayout = header.findViewById(R.id.no_items);

        branchField = header.findViewById(R.id.token_merchantid);
        timeSpinner = header.findViewById(R.id.token_requesttime);
        dateField = header.findViewById(R.id.token_requestdate);

        EditText etRemarks = footer.findViewById(R.id.token_remarks);

        submitButton = footer.findViewById(R.id.btn_update);
        footerLayout = footer.findViewById(R.id.linear);

        submitButton.setOnClickListener(new ClickDispatcher(this));
        coordinatorLayout = findViewById(R.id.cl);

        Cursor curUserDets;
        // Only the first row with status=1 is read. If there is none, the ids stay 0 and the
        // credentials stay "".
        curUserDets = database.rawQuery("SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1", null);

        if (curUserDets.moveToFirst()) {
            userId = curUserDets.getInt(0);
            apiKey = curUserDets.getString(1);
            mobilePin = curUserDets.getString(2);
            merchantId = curUserDets.getInt(3);
            customerId = curUserDets.getInt(4);
            userType = curUserDets.getInt(5);
        }
        curUserDets.close();


        // initiate the item list
        selectedItems = new ArrayList<>();
        dialogItems = new ArrayList<>();

        // initiate the adapter
        itemAdapter = new TokenListAdapter(this, selectedItems, quantities);

        // attach the adapter to the list
        itemListView.setAdapter(itemAdapter);
        // Header and footer become rows of itemListView. The activity-level findViewById used in
        // submit validation is meant to reach their fields through this list.
        itemListView.addHeaderView(header);
        itemListView.addFooterView(footer);
        quantities = new ArrayList();

        // def_merchant_id replaces the merchant_id read above whenever a status=1 row exists, even
        // when its value is 0.
        Cursor curUser = database.rawQuery("SELECT def_merchant_id,displayname,mobile_no FROM users where status=1", null);

        if (curUser.moveToFirst()) {
            merchantId = curUser.getInt(0);
        }
        curUser.close();

        // Falls back to the merchant stored under "homepage"/"home_merchantid". The success branch
        // of onPostExecute writes that same key after a booking.
        if (merchantId == 0) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("homepage", Context.MODE_PRIVATE);
            if (sp != null) {
                merchantId = sp.getInt("home_merchantid", 0);
            }
        }

        // Builds 15 one-hour slots from time 6 to 20, after a placeholder at index 0. Traces: 6
        // gives "06AM - 7AM", 10 gives "10AM - 11AM", 11 gives "11AM - 12PM", 12 gives "12PM -
        // 01PM", 13 gives hour 1 and "01PM - 02PM", and 20 gives hour 8 and "08PM - 09PM".
        int time = 6;
        List<String> timeslots = new ArrayList<String>();
        timeslots.add("--Select expected time--");
        while (time < 21) {
            if (time <= 11) {
                if (time == 11) {
                    timeslots.add(time + "AM" + " - " + (time + 1) + "PM");
                } else if (time == 10) {
                    timeslots.add(time + "AM" + " - " + (time + 1) + "AM");
                } else {
                    timeslots.add("0" + time + "AM" + " - " + (time + 1) + "AM");
                }
            } else if (time == 12) {
                timeslots.add((time) + "PM" + " - " + 0 + (1) + "PM");
            } else {
                int hour = time - 12;
                timeslots.add("0" + hour + "PM" + " - 0" + (hour + 1) + "PM");
            }
            time++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeslots);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(dataAdapter);

        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        sharedPrefs.edit();

        // Any non-empty (or null) profilePath replaces the merchant with "MyPref"/"merchant_id1",
        // which may be 0 if that key was never stored.
        if (!"".equals(profilePath)) {
            merchantId = sharedPrefs.getInt("merchant_id1", 0);
            requestMode = 1;
        }

        // Must run after merchantId is settled above, because the load request sends merchantId as
        // its last element.
        fetchTokenData();
        // Each max(case ...) column picks the meta value stored under one rel_propid (5, 4, 6, 7),
        // with '-' when that row is absent. This folds a merchant's meta rows into a single row.
        // Only column 1, the branch name from propid 5, is used below.
        Cursor projection = database.rawQuery("select mc.merchant_id," +
                "max(case when mcm.rel_propid=5 then mcm.prop_value else '-' end) mcm_branchname," +
                "max(case when mcm.rel_propid=4 then mcm.prop_value else '-' end) mcm_contactname," +
                "max(case when mcm.rel_propid=6 then mcm.prop_value else '-' end) mcm_mobile," +
                "max(case when mcm.rel_propid=7 then mcm.prop_value else '-' end) mcm_phone "
                + " from merchants mc left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid where mc.merchant_id='" + merchantId + "'", null);

        if (projection.getCount() != 0) {
            while (projection.moveToNext()) {
                String merchantBranch = projection.getString(1);
                branchField.setText(merchantBranch);
            }
        }
        projection.close();

        branchField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens merchantActivity marked with user_path "token". This screen reads the
                // chosen merchant from preferences in onCreate.
                Intent intent = new Intent(tokenActivity.this, merchantActivity.class);
                intent.putExtra("user_path", "token");
                startActivity(intent);

            }
        });

        addItemsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Items are tied to a branch, so the dialog opens only after a branch name is
                // shown.
                if (TextUtils.isEmpty(branchField.getText().toString())) {
                    SnackbarUtils.showSnackbar(addItemsButton, "Select Branch Name", Snackbar.LENGTH_LONG, "Action", null);

                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(tokenActivity.this);
                // The dialog cannot be cancelled by touch. It closes through btnClose or through
                // onBackPressed, which checks dialogShowing.
                builder.setCancelable(false);

                ViewGroup viewGroup = findViewById(android.R.id.content);
                View dialogView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dailog_tokenitemnames, viewGroup, false);
                builder.setView(dialogView);

                alertDialog = builder.create();

                alertDialog.show();
                // Tells onBackPressed to dismiss the dialog. btnClose clears the flag again.
                dialogShowing = true;
                dialogListView = (ListView) alertDialog.findViewById(R.id.tokennamelist);
                ImageButton btnClose = alertDialog.findViewById(R.id.btn_close);

                // Rebuilt on every open from itemList minus the ids in addedItems. An entry with a
                // missing key throws JSONException and is skipped alone, not the whole list.
                dialogItems.clear();
                if (itemList.length() > 0) {
                    for (int i = 0; i < itemList.length(); i++) {
                        try {
                            JSONObject jsono = itemList.getJSONObject(i);
                            int itemid = jsono.getInt("item_id");
                            String itemname = jsono.getString("item_name");
                            int MUnit = jsono.getInt("item_munit");
                            String MUnitName = jsono.getString("unit_name");
                            if (!addedItems.has("_" + itemid)) {
                                // New picks start with an empty quantity "", which submit later
                                // rejects unless it is filled in.
                                dialogItems.add(new TokenItem(itemid, itemname, "", MUnit, MUnitName));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    dialogListView.setOnItemClickListener(new TokenItemClickListener(tokenActivity.this));
                    dialogAdapter = new TokenNameAdapter(tokenActivity.this, dialogItems);
                    dialogListView.setAdapter(dialogAdapter);
                    dialogAdapter.notifyDataSetChanged();
                    dialogListView.setOnItemClickListener(new TokenItemClickListener(tokenActivity.this));
                }
                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialogShowing = false;
                        alertDialog.dismiss();
                    }
                });

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                };
                builder.setOnCancelListener(onCancelListener);
            }
        });

        // Writes the picked day into the shared calendar, so reopening the picker starts on the
        // last choice. The text uses dd/MM/yyyy, the slash-separated form that validateDateOfBirth
        // splits.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "dd/MM/yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                dateField.setText(sdf.format(calendar.getTime()));
            }

        };

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog dPickerDialog = new DatePickerDialog(tokenActivity.this, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Days before the current moment cannot be picked. The date check in
                // validateDateOfBirth also rejects earlier dates typed in some other way.
                dPickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dPickerDialog.show();
            }
        });
    }

    /**
     * Runs the submit flow only when the given view is submitButton. In order: network check,
     * quantity check per item, field validation, merchant override, item count check, then the
     * post.
     */
    public void onClick(View view) {
        if (view == submitButton) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is neither connected nor connecting, stops the submit
            // before any validation.
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
            if (!BooleanUtils.unboxBoolean(isConnected)) {
                SnackbarUtils.showSnackbar(submitButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                submitButton.setEnabled(true);
                return;
            }

            if (selectedItems.size() > 0) {

                itemsArray = new JSONArray();

                // Builds one {item_id, item_munit, item_apxqty} object per chosen item, with the
                // quantity taken from the same index in quantities. The first item with an empty
                // quantity stops the submit and names that item in the message.
                for (int i = 0; i < selectedItems.size(); i++) {
                    try {
                        currentItem = new JSONObject();
                        currentItem.put("item_id", selectedItems.get(i).itemId);
                        currentItem.put("item_munit", selectedItems.get(i).measureUnit);
                        currentItem.put("item_apxqty", quantities.get(i).toString());
                        quantity = quantities.get(i).toString();
                        itemsArray.put(currentItem);
                        if ("".equals(quantity)) {
                            Snackbar snackbar = Snackbar.make(submitButton, "Please enter the quantity of " + selectedItems.get(i).itemName + "          ", Snackbar.LENGTH_LONG);
                            snackbar.setAction("Action", null);
                            snackbar.show();
                            submitButton.setEnabled(true);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reset on each submit. The loop below clears it and breaks at the first invalid
            // field.
            formValid = true;
            for (String field_id : this.fieldIds) {
                String curval = "";
                String errors = "", validationmsg = "";
                boolean disabled = false;

                try {

                    JSONObject fieldprops = new JSONObject();

                    // When properties lacks this id, fieldprops stays empty and getInt("ft")
                    // throws. The catch below only prints it, so that field is skipped and
                    // formValid stays true.
                    if (properties.has(field_id)) {
                        fieldprops = properties.getJSONObject(field_id);
                    }
                    int fieldtype = fieldprops.getInt("ft");
                    String validation = fieldprops.getString("p");
                    boolean required = fieldprops.getBoolean("r");
                    int propertyid = fieldprops.getInt("ptid");
                    disabled = fieldprops.getBoolean("e");
                    String defaultval = fieldprops.getString("pv");
                    String label = "";

                    AppPrefs appPrefs = new AppPrefs();
                    if (appPrefs.getFieldLabels().has(field_id)) {
                        label = appPrefs.getFieldLabels().getString(field_id);
                    }

                    // The field id is also the view id name, for example "token_requestdate"
                    // resolves to the date EditText.
                    int id = getResources().getIdentifier(field_id, "id", getPackageName());

                    EditText et = null;

                    // The "ft" value selects how the value is read: 1 and 3 from an EditText, 2
                    // from the selected Spinner text, and 4 from a Switch as "1" or "0".
                    if (fieldtype == 1 || fieldtype == 3) {
                        et = (EditText) findViewById(id);
                        curval = et.getText().toString();
                    }

                    if (fieldtype == 2) {
                        curval = ((Spinner) findViewById(id)).getSelectedItem().toString();
                    }

                    // The test is case-sensitive, so the spinner placeholder "--Select expected
                    // time--" still enters this branch. For type 2 it is compared with "--" plus
                    // label plus "--".
                    if (!curval.contains("--select")) {
                        // Validate for Empty
                        if (required) {
                            if ((fieldtype == 1 || fieldtype == 3) && "".equals(curval)) {
                                errors = "r";
                            } else if (fieldtype == 2 && ("--" + label + "--").equals(curval)) {
                                errors = "r";
                            }
                        }
                    }

                    if (fieldtype == 4) {
                        Switch s = (Switch) findViewById(id);
                        curval = s.isChecked() ? "1" : "0";
                    }

                    // A second required check against the "--select " plus label plus "--"
                    // placeholder form. For types 1 and 3 it repeats the empty-text test.
                    if (required && (((fieldtype == 1 || fieldtype == 3) && "".equals(curval))
                            || (fieldtype == 2 && ("--select " + label + "--").equals(curval)))) {
                        errors = "r";
                    }

                    // Validate for Pattern
                    if (!"r".equals(errors) || !required || fieldtype == 2) {
                        if (!"".equals(curval)) {
                            if ("".equals(validation) || fieldtype != 1) {
                                if (fieldtype == 3) {
                                    validationmsg = validateDateOfBirth(curval);
                                    if (!"".equals(validationmsg)) {
                                        errors = "p";
                                    }
                                }
                            } else {
                                // The "p" value names one key of this table. An unknown key makes
                                // getString throw JSONException, which is printed, and the field
                                // is then skipped without a "cv".
                                JSONObject patternsObj = new JSONObject();
                                try {
                                    patternsObj.put("mobile", "^[0-9]{10}$");
                                    patternsObj.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                                    patternsObj.put("pin", "^[0-9]{6}$");
                                    patternsObj.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                                    patternsObj.put("email", "^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
                                    patternsObj.put("string", "^[a-zA-Z\\s]*$");
                                    patternsObj.put("aadhaar", "^[1-9]{1}[0-9]{11}$");
                                    patternsObj.put("wholenumber1", "^[1-9][0-9]*$");
                                    patternsObj.put("gstin", "^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
                                    patternsObj.put("cust_password", "^[\\S]{6,}$");
                                    patternsObj.put("phone", "^[0-9]*$");
                                    patternsObj.put("pan", "^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
                                    patternsObj.put("decimal", "^[0-9]+(\\.([0-9]{1,2}))?$");
                                    patternsObj.put("ifsc", "^[A-Z]{4}0[A-Z0-9]{6}$");
                                    patternsObj.put("prprefix", "^[A-Z]{4}$");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // String.matches needs the whole value to match. For example,
                                // "98765" fails the "mobile" pattern, which demands exactly ten
                                // digits.
                                if (!curval.matches(patternsObj.getString(validation))) {
                                    errors = "p";
                                }
                            }
                        }
                    }

                    // Messages are pinned to the top of the coordinator layout by changing the
                    // snackbar's gravity.
                    if (!"".equals(errors)) {
                        if ("r".equals(errors)) {
                            Snackbar snackbar;
                            if (fieldtype == 1) {
                                // This label gets only the snackbar, with the label as its text.
                                // Every other text field also gets an inline error on the
                                // EditText.
                                if (label.equals("Select Shop Name")) {
                                    snackbar = Snackbar.make(coordinatorLayout, label, Snackbar.LENGTH_LONG);

                                } else {
                                    et.setError(label + " required");
                                    snackbar = Snackbar.make(coordinatorLayout, label + " required", Snackbar.LENGTH_LONG);
                                }
                                View snackbarview = snackbar.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarview.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                snackbarview.setLayoutParams(params);
                                snackbar.show();
                            } else {
                                snackbar = Snackbar.make(coordinatorLayout, label + " required", Snackbar.LENGTH_LONG);
                                View snackbarview = snackbar.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarview.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                snackbarview.setLayoutParams(params);
                                snackbar.show();
                            }

                        }

                        // Only types 1 and 3 can reach "p", and both set et, so the inline error
                        // always has a view. validationmsg is the date message, or "Invalid " plus
                        // label for a regex failure.
                        if ("p".equals(errors)) {
                            if ("".equals(validationmsg)) {
                                validationmsg = "Invalid " + label;
                            }
                            et.setError(validationmsg);
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, validationmsg, Snackbar.LENGTH_LONG);
                            View snackbarview = snackbar.getView();
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarview.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            snackbarview.setLayoutParams(params);
                            snackbar.show();
                        }

                        formValid = false;
                        break;
                    }

                    // Spinners that have a positive "ptid" send an id rather than the visible
                    // text. The id comes from AgriDatabaseHelper.getUserDefinedTypeId, looked up
                    // with the text and that property id.
                    if (fieldtype == 2 || fieldtype == 4) {

                        if (fieldtype == 2 && propertyid > 0) {
                            AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
                            int optval = databaseHelper.getUserDefinedTypeId(database, curval, propertyid);
                            curval = String.valueOf(optval);
                        }
                    } else if (fieldtype != 1 && fieldtype != 3) {
                        // other field types carry no value
                        continue;
                    }
                    // fieldprops is the object held inside properties, so this "cv" travels in the
                    // submitted payload. An absent field gets an empty local object whose "cv" is
                    // not sent.
                    fieldprops.put("cv", curval);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!formValid) {
                return;
            }

            try {
                if (merchantId != 0) {
                    // The merchant field shows a branch name, so its "cv" is replaced with the
                    // numeric merchantId before sending. When merchantId is 0, the text value
                    // stays.
                    properties.getJSONObject("token_merchantid").put("cv", merchantId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Checked after field validation, so a form with valid fields but no items shows this
            // message.
            if (selectedItems.size() == 0) {
                SnackbarUtils.showSnackbar(submitButton, "Please Add Your Items          ", Snackbar.LENGTH_LONG, "Action", null);
                submitButton.setEnabled(true);
                return;
            }

            if (quantities.equals("")) {
                SnackbarUtils.showSnackbar(submitButton, "Please Add Your Items          ", Snackbar.LENGTH_LONG, "Action", null);
                submitButton.setEnabled(true);
                return;
            }

            JSONArray arrRegVals = new JSONArray();
            // Stays disabled until onPostExecute re-enables it, so a second tap cannot post the
            // same booking while the first is in flight.
            submitButton.setEnabled(false);
            progressDialog = ProgressDialog.show(tokenActivity.this, "", "Loading...", true);

            // Positional payload: userId, apiKey, mobilePin, userType, customerId, properties,
            // itemsArray. The JSON text is URL-encoded, wrapped as {"c": encoded}, and that object
            // is URL-encoded again as the body.
            arrRegVals.put(userId);
            arrRegVals.put(apiKey);
            arrRegVals.put(mobilePin);
            arrRegVals.put(userType);
            arrRegVals.put(customerId);
            arrRegVals.put(properties);
            arrRegVals.put(itemsArray);

            String encoded = "";
            try {
                encoded = URLEncoder.encode(arrRegVals.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            JSONObject objEncode = new JSONObject();
            try {
                objEncode.put("c", encoded);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String postData = "";

            try {
                postData = URLEncoder.encode(objEncode.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Set just before execute so onPostExecute treats the reply as a booking result. The
            // action query differs from the load request only by the "_2" suffix.
            requestMode = 2;
            String urlPath = new ApiConfig().baseUrl;
            urlPath = UrlBuilder.build(urlPath, "?action=FvhCtrdk7JiXueL8zvZJP4oM4h_2");
            new TokenRequestTask().execute(urlPath, postData);
        }
    }

    /**
     * Returns "" when the date passes, or a message otherwise. The checks run in sequence without
     * stopping, so the last failing check decides the message. Example: "05/13/2030" fails only
     * the month check. A non-numeric part makes Integer.parseInt throw NumberFormatException,
     * which is not caught here.
     */
    public String validateDateOfBirth(String dob) {
        String errors = "";

        if (!TextUtils.isEmpty(dob)) {
            String[] dateSplit = dob.split("/");
            if (dateSplit.length != 3) {
                errors = "Date of birth should be in DD/MM/YYYY format";
            } else {
                if (Integer.parseInt(dateSplit[0]) > 31) {
                    errors = "Date of birth invalid. Please enter in DD/MM/YYYY format";
                }
                if (Integer.parseInt(dateSplit[1]) > 12) {
                    errors = "Month in date of birth invalid. Please enter in DD/MM/YYYY format";
                }

                String year = dateSplit[2] + "";
                if (year.length() != 4) {
                    errors = " Year of birth invalid. Please enter in DD/MM/YYYY format";
                }

                // A date earlier than now is not accepted
                Calendar selectedSalesDateLC = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                selectedSalesDateLC.set(Integer.parseInt(dateSplit[2]),
                        Integer.parseInt(dateSplit[1]) - 1,
                        Integer.parseInt(dateSplit[0]));
                long diffInMillisec = today.getTimeInMillis() - selectedSalesDateLC.getTimeInMillis();
                // A date whose instant lies more than 2 ms before now gives "Invalid Sales Date".
                // This overrides any earlier message.
                if (diffInMillisec > 2) {
                    errors = "Invalid Sales Date";
                }
            }
        }

        return errors;
    }


    public void fetchTokenData() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        // Offline shows the snackbar and returns without starting the task. itemList and
        // properties then stay empty, so the pick dialog has no entries and submit validation
        // skips every field.
        if (!BooleanUtils.unboxBoolean(isConnected)) {
            SnackbarUtils.showSnackbar(submitButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
            return;
        }

        String encoded = "";
        // Load payload: userId, apiKey, mobilePin, userType, customerId, merchantId, encoded twice
        // in the same way as the submit body.
        JSONArray arrRegValsLs = new JSONArray();
        arrRegValsLs.put(userId);
        arrRegValsLs.put(apiKey);
        arrRegValsLs.put(mobilePin);
        arrRegValsLs.put(userType);
        arrRegValsLs.put(customerId);
        arrRegValsLs.put(merchantId);

        try {
            encoded = URLEncoder.encode(arrRegValsLs.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject objEncode = new JSONObject();
        try {
            objEncode.put("c", encoded);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String postData = "";
        try {
            postData = URLEncoder.encode(objEncode.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The progress dialog is dismissed in onPostExecute on every path that reaches it.
        progressDialog = ProgressDialog.show(tokenActivity.this, "", "Loading...", true);
        requestMode = 1;
        String urlPath = new ApiConfig().baseUrl;
        urlPath = UrlBuilder.build(urlPath, "?action=FvhCtrdk7JiXueL8zvZJP4oM4h");
        new TokenRequestTask().execute(urlPath, postData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Runs one request per instance. AsyncTask allows execute only once per instance, which is why
     * each caller builds a new task.
     */
    public class TokenRequestTask extends AsyncTask<String, String, String> {
        public final tokenActivity tokenActivity = tokenActivity.this;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Hides the form while a request is in flight. onPostExecute shows it again before it
            // reads the reply.
            contentLayout.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... params) {
            // Runs off the main thread. It hands the URL and the encoded body to
            // LogUtils.logWtfAndReturn and returns its string to onPostExecute.
            return LogUtils.logWtfAndReturn(params[0], params[1], "stream");
        }

        @Override
        public void onPostExecute(String strJson) {
            // These UI resets run before any checks on the reply, so even a failed or unreadable
            // reply leaves the form visible and submit enabled.
            contentLayout.setVisibility(View.VISIBLE);
            footerLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            submitButton.setEnabled(true);
            // A null reply or the literal "0" counts as a failed call and only shows a toast.
            if (strJson == null || "0".equals(strJson)) {
                Toast.makeText(tokenActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // The reply must be a JSON array whose first element is an object with a boolean
                // "s". Text that is not an array, or any other exception, ends in the outer catch,
                // which only prints it.
                JSONArray jsonArray = new JSONArray(strJson);
                if (jsonArray.length() != 0) {
                    JSONObject json = null;
                    try {
                        json = jsonArray.getJSONObject(0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    boolean success = json.getBoolean("s");

                    if (success) {

                        if (requestMode == 1) {
                            // Missing keys fall back to empty containers, so a reply without
                            // "props" leaves every field without settings and submit validation
                            // skips them.
                            itemList = json.has("itemlist") ? json.getJSONArray("itemlist") : new JSONArray();
                            properties = json.has("props") ? json.getJSONObject("props") : new JSONObject();

                            // Marks required labels once the field settings arrive, because
                            // markRequiredField reads the "r" flag from the new properties.
                            for (int i = 0; i < fieldIds.length; i++) {
                                markRequiredField(tokenActivity.this, fieldIds[i], fieldIds[i] + "_label");
                            }
                            progressDialog.dismiss();
                        }

                        if (requestMode == 2) {
                            // Reads the booking reply. "m" is the message and "token_code" is
                            // shown in the bottom sheet. Missing keys fall back to "" or 0.
                            String message = json.has("m") ? json.getString("m") : "";
                            int tokenid = json.has("token_id") ? json.getInt("token_id") : 0;
                            String tokencode = json.has("token_code") ? json.getString("token_code") : "";

                            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(tokenActivity.this);
                            // The sheet cannot be cancelled, so it closes only through its own
                            // buttons.
                            bottomSheetDialog.setCancelable(false);
                            ViewGroup viewGroup = findViewById(android.R.id.content);
                            View dialogView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dailog_tokenbooking, viewGroup, false);
                            bottomSheetDialog.setContentView(dialogView);
                            bottomSheetDialog.show();

                            TextView msg = bottomSheetDialog.findViewById(R.id.success_msg);
                            TextView code = bottomSheetDialog.findViewById(R.id.token_code);
                            Button gotoHome = bottomSheetDialog.findViewById(R.id.go_to_home);
                            Button btnDone = bottomSheetDialog.findViewById(R.id.done);

                            code.setText(tokencode);
                            msg.setText(message);
                            // Stores the booked merchant under the same "homepage" key that
                            // onCreate reads as its fallback when no default merchant is set.
                            if (merchantId != 0) {
                                SharedPreferences sp = getApplicationContext().getSharedPreferences("homepage", Context.MODE_PRIVATE);
                                SharedPreferences.Editor home = sp.edit();
                                home.putInt("home_merchantid", merchantId);
                                home.commit();
                            }

                            gotoHome.setOnClickListener(new GoHomeClickListener(this));
                            btnDone.setOnClickListener(new DoneClickListener(this));
                        }
                        progressDialog.dismiss();
                    } else {
                        // A reply with "s" false shows the server's "m" text in a dialog that can
                        // only be closed with OK.
                        AlertDialog.Builder builder = new AlertDialog.Builder(tokenActivity.this);
                        String message = json.getString("m");
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        EmptyDialogClickListener yesButtonListener = new EmptyDialogClickListener(this);

                        builder.setPositiveButton("OK", yesButtonListener);

                        builder.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
