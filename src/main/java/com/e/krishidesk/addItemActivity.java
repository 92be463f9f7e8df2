/*
 * Builds a screen for creating or updating an item. onCreate reads the active user's credentials
 * from the local SQLite database and fills the type and category spinners. When online, it sends a
 * load request whose reply supplies a products list and a per-field property object, itemProps.
 * ItemServerTask runs each request off the UI thread, and pendingAction tells its callback whether
 * to populate the form (1) or open manageItemActivity after a save (2). onClick validates every
 * key in fieldKeys against itemProps, writes the chosen values back into itemProps under "cv", and
 * posts the whole object with the same credentials. The spinner listeners, markRequired, fillField
 * and onClick all read or change itemProps and products, so they only work as intended after the
 * load reply has arrived.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import util.UrlBuilder;
import api.AgriDatabaseHelper;
import api.AppPrefs;
import api.ApiConfig;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.LogUtils;
import api.SnackbarUtils;

import ss.krishidesk.R;

public class addItemActivity extends BaseActivity {

    /**
     * Opened in onCreate and never replaced; every spinner loader and every id lookup through
     * AgriDatabaseHelper queries this handle.
     */
    public SQLiteDatabase database;
    public String apiKey;
    public String mobPin;
    public ProgressDialog progressDialog = null;
    /**
     * pendingAction is 1 while the load request from onCreate is in flight and 2 while the save
     * request from onClick is in flight; onPostExecute branches on it. itemId stays 0 for a new
     * item; a nonzero value from the intent extras puts the screen into update mode.
     */
    public int pendingAction = 0, userId = 0, userType = 0, merchantId = 0, itemId = 0,productIdValue=0;
    public Spinner productSpinner, typeSpinner, categorySpinner,unitSpinner;
    public EditText prnameEdit, prefixEdit;
    public CoordinatorLayout coordinatorLayout;
    public Boolean formValid = false;
    public LinearLayout contentLayout,otherOrganisationLayout;
    public String prefixValue="";
    /**
     * selectedProductIdText receives the "cv" of item_productid from the load reply and picks the
     * initial product row; "-1" selects nothing in loadProductSpinner.
     */
    public String selectedProductIdText = "-1",selectedProductName ="-1";
    /**
     * Rewritten by the product listener and by onClick; the value 0 is the case that opens the
     * extra name and prefix inputs.
     */
    public int selectedProductPid = -1;

    /**
     * Maps each key in fieldKeys to its property object. The load reply replaces it wholesale, and
     * onClick writes each field's final value into its "cv" entry before posting the whole object.
     */
    public JSONObject itemProps = new JSONObject();
    /**
     * Each element is read for "pid", "pname" and "prprefix"; the product spinner shows the pname
     * values in array order.
     */
    public JSONArray products = new JSONArray();

    public Button addButton;
    {
        // Gives mobPin an empty string, rather than null, when onCreate finds no active user row.
        mobPin = "";
    }

    /**
     * Each key is also the view id name of its input, and key + "_label" is the id name of its
     * label. Validation walks the keys in this order and stops at the first failure, so the order
     * decides which error the user sees first.
     */
    public String[] fieldKeys = new String[]{"item_productid", "item_prname", "item_prprefix", "item_name", "item_type", "item_category", "item_description", "item_munit"};
    @Override
    public void onBackPressed() {
        // Returns to manageItemActivity and finishes this screen, so Back does not leave the form
        // underneath the list.
        ActivityStack.clear();
        startActivity(new Intent(addItemActivity.this, manageItemActivity.class));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views and credentials must be in place before the listeners and the
        // load request use them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt yields 0 when the extras lack "item_id", which keeps the screen in add mode.
            itemId = bundle.getInt("item_id");
        }

        database = openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

        TextView  productIdLabel,prnameLabel,prefixLabel,nameLabel,typeLabel,categoryLabel,descLabel, unitLabel;
        productIdLabel = (TextView) findViewById(R.id.item_productid_label);
        prnameLabel = (TextView) findViewById(R.id.item_prname_label);
        prefixLabel = (TextView) findViewById(R.id.item_prprefix_label);
        nameLabel = (TextView) findViewById(R.id.item_name_label);
        typeLabel = (TextView) findViewById(R.id.item_type_label);
        categoryLabel = (TextView) findViewById(R.id.item_category_label);
        descLabel = (TextView) findViewById(R.id.item_description_label);
        unitLabel = (TextView) findViewById(R.id.item_munit_label);

        productSpinner = (Spinner) findViewById(R.id.item_productid);
        typeSpinner = (Spinner) findViewById(R.id.item_type);
        categorySpinner = (Spinner) findViewById(R.id.item_category);
        prnameEdit = (EditText) findViewById(R.id.item_prname);
        prefixEdit = (EditText) findViewById(R.id.item_prprefix);
        EditText nameEdit = (EditText) findViewById(R.id.item_name);
        EditText descEdit = (EditText) findViewById(R.id.item_description);
        unitSpinner = (Spinner) findViewById(R.id.item_munit);
        otherOrganisationLayout =(LinearLayout)findViewById(R.id.other_organisation);
        addButton = (Button) findViewById(R.id.btn_additem);
        coordinatorLayout = findViewById(R.id.cl);
        contentLayout = (LinearLayout) findViewById(R.id.linear);
        addButton.setOnClickListener(new ClickDispatcher(this));
        // Only the first row with status=1 is read; with no such row the ids stay 0 and apiKey
        // stays null, and those values still go into the request.
        Cursor usersCursor = database.rawQuery("SELECT userid,apikey,mobpin,merchant_id,customer_id,usertype FROM users WHERE status=1", null);
        if (usersCursor.moveToFirst()) {
            userId = usersCursor.getInt(0);
            apiKey = usersCursor.getString(1);
            mobPin = usersCursor.getString(2);
            merchantId = usersCursor.getInt(3);
            userType = usersCursor.getInt(5);
        }
        usersCursor.close();
        // Type and category rows come from userdefinedtypes with par_typeid 4 and 5; fillField may
        // later replace these adapters with ones that preselect a stored value.
        loadTypeSpinner(typeSpinner,"type",4);
        loadTypeSpinner(categorySpinner,"category",5);


        // Android also calls this when an adapter is set or a selection is made in code, so it
        // runs after loadProductSpinner as well as on a user choice.
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Resetting first means that a name not found in products, such as the placeholder
                // row, leaves the pid at -1 and takes the else branch below.
                selectedProductPid = -1;
                prnameEdit.setText("");
                prefixEdit.setText("");
                selectedProductName = productSpinner.getSelectedItem().toString();
                String pname ="",pprefix="";
                if (products.length() > 0) {
                    // The loop does not stop at a match, so if two products share a pname, the
                    // last one wins.
                    for (int productIndex = 0; productIndex < products.length(); productIndex++) {
                        JSONObject product = null;
                        try {
                            product = products.getJSONObject(productIndex);
                            if (product.getString("pname").equals(selectedProductName)) {
                                selectedProductPid = product.getInt("pid");
                                pname = product.getString("pname");
                                pprefix = product.getString("prprefix");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A product whose pid is 0 makes the name and prefix inputs required and shows the
                // extra layout, so the user types them in.
                if(selectedProductPid == 0){
                try {
                    itemProps.getJSONObject("item_prprefix").put("r", true);
                    itemProps.getJSONObject("item_prname").put("r", true);
                    markRequired("item_prname", "item_prname_label");
                    markRequired("item_prprefix", "item_prprefix_label");
                    otherOrganisationLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                }else {
                    // For any other product, the flags are cleared and the inputs are filled from
                    // the matched product and hidden. markRequired only appends an asterisk, so a
                    // label starred earlier keeps its star.
                    try {
                        itemProps.getJSONObject("item_prprefix").put("r", false);
                        itemProps.getJSONObject("item_prname").put("r", false);
                        markRequired("item_prname", "item_prname_label");
                        markRequired("item_prprefix", "item_prprefix_label");
                        prnameEdit.setText(pname);
                        prefixEdit.setText(pprefix);
                        otherOrganisationLayout.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
        // Unless the text equals "--Select unit--", the chosen unit name is turned into its id and
        // stored at once under item_munit "cv"; onClick converts the spinner text again on submit.
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                String unitName = unitSpinner.getSelectedItem().toString();
                int unitId;
                if (!("--Select unit--").equals(unitName)) {
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
                    unitId = agriDatabaseHelper.getUnitId(database, unitName);
                    try {
                        itemProps.getJSONObject("item_munit").put("cv", unitId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // When offline, no load request is sent, so products and itemProps stay empty and the form
        // is never filled.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
            SnackbarUtils.showSnackbar(addButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
        } else {
            // The server reads these values by position: userId, apiKey, mobPin, userType,
            // merchantId, itemId. The save request sends the same six and then itemProps.
            JSONArray getPropParams = new JSONArray();
            getPropParams.put(userId);
            getPropParams.put(apiKey);
            getPropParams.put(mobPin);
            getPropParams.put(userType);
            getPropParams.put(merchantId);
            getPropParams.put(itemId);
            String encodedGetParams;
            try {
                // The payload is encoded twice: the array text is URL-encoded, wrapped as the "c"
                // value of an object, and that object is URL-encoded again. For example "[5"
                // becomes "%5B5", and after wrapping and encoding again it appears as
                // "%7B%22c%22%3A%22%255B5…", with each earlier % turned into %25.
                encodedGetParams = URLEncoder.encode(getPropParams.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encodedGetParams = "";
            }

            JSONObject wrappedGetParams = new JSONObject();
            try {
                wrappedGetParams.put("c", encodedGetParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                encodedGetParams = URLEncoder.encode(wrappedGetParams.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encodedGetParams = "";
            }


            // The dialog is dismissed in onPostExecute; pendingAction must be set before execute
            // so the callback knows this is the load reply.
            progressDialog = ProgressDialog.show(addItemActivity.this, "", "Loading...", true);
            pendingAction = 1;
            String actionUrl = UrlBuilder.build(new ApiConfig().baseUrl, "?action=dkKiwOTQEDbslwQhhErKTSO61T_2");
            new ItemServerTask().execute(new String[]{actionUrl, encodedGetParams});
        }
    }
    /**
     * Takes two strings, the URL and the encoded body, and hands whatever string comes back to
     * onPostExecute on the UI thread.
     */
    public class ItemServerTask extends AsyncTask<String, Void, String> {
        private ItemServerTask() {
        }

        @Override
        public String doInBackground(String... params) {
            // params[0] is the URL and params[1] the doubly encoded body built by the caller.
            return LogUtils.logWtfAndReturn(params[0], params[1], "stream");
        }

        @Override
        public void onPostExecute(String result) {
            // The form is shown again and the button re-enabled on every outcome, success or
            // failure, before the reply is examined.
            contentLayout.setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            addButton.setEnabled(true);
            // A null result or the text "0" counts as failure and only shows a toast; the form
            // keeps its previous state.
            if (result == null || "0".equals(result))
            {
                Toast.makeText(addItemActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
            }
            else {
                    try {
                        // The reply must be a JSON array whose first element is an object. An
                        // empty array is ignored silently, and any parse failure is caught by the
                        // outer handler.
                        JSONArray responseArray = new JSONArray(result);
                        if (responseArray.length() != 0) {
                            try {
                                JSONObject responseObject = null;
                                try {
                                    responseObject = responseArray.getJSONObject(0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // When the boolean under "s" is false, the text under "m" is shown
                                // in a dialog that cannot be cancelled.
                                if (responseObject.getBoolean("s")) {
                                    if (pendingAction == 1) {
                                        // Missing keys fall back to empty containers, so later
                                        // loops run zero times rather than throwing.
                                        products = responseObject.has("products") ? responseObject.getJSONArray("products") : new JSONArray();
                                        itemProps = responseObject.has("props") ? responseObject.getJSONObject("props") : new JSONObject();
                                        try {
                                            // If item_productid or its "cv" is missing, the
                                            // previous value stays, "-1" on first load, and no
                                            // product is preselected.
                                            selectedProductIdText = itemProps.getJSONObject("item_productid").getString("cv");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        loadProductSpinner(products, selectedProductIdText);
                                        // In update mode the product cannot be changed; only the
                                        // other fields can be edited.
                                        if(itemId != 0){
                                            productSpinner.setEnabled(false);
                                            setTitle("Update Item");
                                            addButton.setText("Update");
                                        }
                                        // Labels are starred before values are filled. Filling may
                                        // set spinner selections, which fires the listeners that
                                        // read and change itemProps.
                                        for (int fieldIndex = 0; fieldIndex < fieldKeys.length; fieldIndex++) {
                                            markRequired(fieldKeys[fieldIndex], fieldKeys[fieldIndex] + "_label");
                                        }
                                        for (int i = 0; i < fieldKeys.length; i++) {
                                            fillField(fieldKeys[i], fieldKeys[i]);
                                            formValid = true;
                                        }
                                        progressDialog.dismiss();
                                    }
                                    // After a successful save, the reply opens the item list.
                                    if (pendingAction == 2) {
                                        Intent intent = new Intent(addItemActivity.this, manageItemActivity.class);
                                        startActivity(intent);
                                    }
                                } else {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(addItemActivity.this);
                                    alertBuilder.setMessage(responseObject.getString("m"));
                                    alertBuilder.setCancelable(false);
                                    alertBuilder.setPositiveButton("OK", new AddItemClickListener(this));
                                    alertBuilder.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The label view is found by resource name; getIdentifier returns 0 when no such id exists,
     * which the check below skips. If the key or its "r" flag is missing, the JSONException is
     * caught and the label is left unchanged.
     */
    public void markRequired(String fieldKey, String fieldId) {
        try {
            boolean isRequired = itemProps.getJSONObject(fieldKey).getBoolean("r");
            int fieldResourceId = getResources().getIdentifier(fieldId, "id", getPackageName());
            if (isRequired && fieldResourceId > 0) {
                TextView label = findViewById(fieldResourceId);
                // The replace keeps a single trailing star across repeated calls: "Name*" becomes
                // "Name**" and then "Name*" again.
                label.setText((label.getText().toString() + "*").replace("**", "*"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the submit path only for the add button. Every field must pass validation, in fieldKeys
     * order, before anything is sent.
     */
    public void onClick(View v) {
        if (v == addButton) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (!BooleanUtils.unboxBoolean(networkInfo != null && networkInfo.isConnectedOrConnecting())) {
                SnackbarUtils.showSnackbar(addButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                addButton.setEnabled(true);
                return;
            }
            formValid = true;

            // The loop stops at the first invalid field, so at most one error is shown per tap.
            int fieldIndex = 0;
            while (fieldIndex < fieldKeys.length) {
                String errorType;
                String fieldKey = fieldKeys[fieldIndex];

                // a field whose properties cannot be read does not stop the submission
                boolean valid = true;
                try {
                    JSONObject fieldMeta = itemProps.has(fieldKey) ? itemProps.getJSONObject(fieldKey) : new JSONObject();
                    // "ft" selects the input kind: 1 or 3 is an EditText, 2 a Spinner, 4 a Switch.
                    int fieldType = fieldMeta.getInt("ft");
                    String regexKey = fieldMeta.getString("p");
                    boolean isRequired = fieldMeta.getBoolean("r");
                    int typeId = fieldMeta.getInt("ptid");
                    fieldMeta.getBoolean("e");
                    fieldMeta.getString("pv");
                    AppPrefs prefs = new AppPrefs();
                    // Labels come from AppPrefs, and an empty string is used when a key has no
                    // label. The text is used in messages and in the spinner placeholder
                    // comparison.
                    String labelText = prefs.getFieldLabels().has(fieldKey) ? prefs.getFieldLabels().getString(fieldKey) : "";
                    Resources resources = getResources();
                    EditText fieldEdit = null;
                    String fieldValue = "";

                    // Each field key doubles as the view id name of its input.
                    int fieldResourceId =resources.getIdentifier(fieldKey, "id", getPackageName());
                    if (fieldType == 1 || fieldType == 3) {
                        fieldEdit = (EditText) findViewById(fieldResourceId);
                        fieldValue = fieldEdit.getText().toString();
                    }
                    if (fieldType == 2) {
                        fieldValue = ((Spinner) findViewById(fieldResourceId)).getSelectedItem().toString();
                    }
                    errorType = "";
                    // Spinner text containing "--Select" skips this block; the required check for
                    // that case is done again further down.
                    if (!fieldValue.contains("--Select") && isRequired) {
                        if ((fieldType == 1 || fieldType == 3) && ("".equals(fieldValue))) {
                            errorType = "r";
                        }
                        if (fieldType == 2 && ("--" + labelText + "--").equals(fieldValue)) {
                            errorType = "r";
                        }

                    }

                    // A switch always yields "1" or "0", so it never fails the required check.
                    if (fieldType == 4) {
                        Switch sw = (Switch) findViewById(fieldResourceId);
                        if (sw.isChecked()) {
                            fieldValue = "1";
                        } else {
                            fieldValue = "0";
                        }
                    }

                    // For a spinner, only the exact text "--Select " + labelText + "--" counts as
                    // empty, so the check matches only when the label text equals the one used
                    // when the spinner was built.
                    if (isRequired) {
                        if ((fieldType == 1 || fieldType == 3) && ("".equals(fieldValue))) {
                            errorType = "r";
                        } else if (fieldType == 2 && ("--Select " + labelText + "--").equals(fieldValue)) {
                            errorType = "r";
                        }
                    }
                    // The pattern check applies only to text fields of kind 1 with a nonempty
                    // value and a nonempty pattern key. An unknown key throws from getString,
                    // which is caught, so that field is skipped rather than failed.
                    if (!("").equals(fieldValue) && !("").equals(regexKey) && fieldType == 1) {
                        JSONObject regexMap = new JSONObject();
                        try {
                            regexMap.put("mobile", "^[0-9]{10}$");
                            regexMap.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                            regexMap.put("pin", "^[0-9]{6}$");
                            regexMap.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                            regexMap.put("email", "^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
                            regexMap.put("string", "^[a-zA-Z\\s]*$");
                            regexMap.put("aadhaar", "^[1-9]{1}[0-9]{11}$");
                            regexMap.put("wholenumber1", "^[1-9][0-9]*$");
                            regexMap.put("gstin", "^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
                            regexMap.put("cust_password", "^[\\S]{6,}$");
                            regexMap.put("phone", "^[0-9]*$");
                            regexMap.put("pan", "^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
                            regexMap.put("decimal", "^[0-9]+(\\.([0-9]{1,2}))?$");
                            regexMap.put("ifsc", "^[A-Z]{4}0[A-Z0-9]{6}$");
                            // For example, with key "prprefix", "ABCD" passes, while "ABC" or
                            // "AbCD" fails and sets error type "p".
                            regexMap.put("prprefix", "^[A-Z]{4}$");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String regex = regexMap.getString(regexKey);
                        if (!fieldValue.matches(regex)) {
                            errorType = "p";
                        }
                    }
                    // Each message is shown in a Snackbar moved to the top of the
                    // CoordinatorLayout by changing its gravity. Only kind 1 fields also get an
                    // inline error on the EditText.
                    if (!"".equals(errorType)) {
                        if ("r".equals(errorType)) {
                            if (fieldType == 1) {
                                fieldEdit.setError(labelText + " required");
                                Snackbar snack = Snackbar.make(coordinatorLayout, labelText + " required", Snackbar.LENGTH_LONG);
                                View view = snack.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                view.setLayoutParams(params);
                                snack.show();
                            } else {
                                Snackbar snack = Snackbar.make(coordinatorLayout, labelText + " required", Snackbar.LENGTH_LONG);
                                View view = snack.getView();
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                                params.gravity = Gravity.TOP;
                                view.setLayoutParams(params);
                                snack.show();
                            }
                        }

                        // Error type "p" is only set for kind 1 fields, so fieldEdit is always
                        // assigned when this branch runs.
                        if ("p".equals(errorType)) {
                            String errorText = "Invalid " + labelText;
                            fieldEdit.setError(errorText);
                            Snackbar snack = Snackbar.make(coordinatorLayout, errorText, Snackbar.LENGTH_LONG);
                            View view = snack.getView();
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            view.setLayoutParams(params);
                            snack.show();
                        }
                        valid = false;

                    } else if (fieldType == 1 || fieldType == 2 || fieldType == 3 || fieldType == 4) {
                        if (fieldType == 2) {
                            // A positive "ptid" means the options come from userdefinedtypes under
                            // that parent, so the text is mapped to that type's id.
                            if (typeId > 0) {
                                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
                                fieldValue = String.valueOf(agriDatabaseHelper.getUserDefinedTypeId(database, fieldValue, typeId));
                            }

                            // For the product field, the pname is mapped to its pid. If no name
                            // matches, for example the placeholder, the field keeps its display
                            // text.
                            if (typeId == 0 && "item_productid".equals(fieldKey) && products.length() > 0) {
                                selectedProductName = productSpinner.getSelectedItem().toString();
                                for (int k = 0; k < products.length(); k++) {
                                    JSONObject product;
                                    try {
                                        product = products.getJSONObject(k);
                                        if (product.getString("pname").equals(selectedProductName)) {
                                            selectedProductPid = product.getInt("pid");
                                            fieldValue = String.valueOf(selectedProductPid);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // merchant_state and merchant_district map through territory levels 2
                            // and 3.
                            if ("merchant_state".equals(fieldKey) && typeId == 0) {
                                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
                                fieldValue = String.valueOf(agriDatabaseHelper.getTerritoryId(database, fieldValue, 2));
                            }

                            if ("merchant_district".equals(fieldKey) && typeId == 0) {
                                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
                                fieldValue = String.valueOf(agriDatabaseHelper.getTerritoryId(database, fieldValue, 3));
                            }
                            // The unit name is mapped to its id whatever "ptid" holds.
                            if ( "item_munit".equals(fieldKey)) {
                                AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
                                fieldValue = String.valueOf(agriDatabaseHelper.getUnitId(database, fieldValue));
                            }

                        }

                        // Values are stored as strings; onClick later reads item_productid's "cv"
                        // with getInt, which also accepts a numeric string.
                        fieldMeta.put("cv", fieldValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A field that throws leaves valid at true, so formValid only turns false through
                // an explicit error above.
                formValid = valid;

                if (!formValid) {
                    break;
                }
                fieldIndex++;
            }
            if(!formValid){
                return;
            }

            // When the chosen product has pid 0, the typed prefix must differ from every nonempty
            // prefix in products. For example, if "ABCD" is typed and a product already has
            // "ABCD", the method returns without sending anything or showing a message.
            prefixValue = prefixEdit.getText().toString();
            try {
                productIdValue = itemProps.getJSONObject("item_productid").getInt("cv");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(products.length() > 0){
                if(productIdValue == 0) {
                    for (int i = 0; i < products.length(); i++) {
                        try {
                            JSONObject jsonObject = products.getJSONObject(i);
                            if(!jsonObject.getString("prprefix").equals("")){
                                if(jsonObject.getString("prprefix").equals(prefixValue)){
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
                JSONArray postParams = new JSONArray();
                // The button stays disabled until onPostExecute re-enables it, which blocks a
                // second submit while the first is pending.
                addButton.setEnabled(false);
                progressDialog = ProgressDialog.show(addItemActivity.this, "", "Loading...", true);
                postParams.put(userId);
                postParams.put(apiKey);
                postParams.put(mobPin);
                postParams.put(userType);
                postParams.put(merchantId);
                postParams.put(itemId);
                // itemProps goes in whole, with every field's "cv" as set by the loop above, after
                // the six credential values.
                postParams.put(itemProps);

                String encodedParams = "";
                try {
                    encodedParams = URLEncoder.encode(postParams.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("c", encodedParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    encodedParams = URLEncoder.encode(requestBody.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    encodedParams = "";
                }
                // Marks the reply as a save, so onPostExecute opens the item list instead of
                // refilling the form.
                pendingAction = 2;
                String url = UrlBuilder.build(new ApiConfig().baseUrl, "?action=dkKiwOTQEDbslwQhhErKTSO61T_3");
                new ItemServerTask().execute(new String[]{url, encodedParams});


        }
    }

    /**
     * Puts a field's stored "cv" into its input. Sub-type spinners, the product spinner and the
     * unit spinner are rebuilt with that value preselected, and kind 1 text fields get the text.
     * Other kinds are left as they are. A missing key or property throws a JSONException, which is
     * caught, so the field stays empty.
     */
    public boolean fillField(String fieldKey, String containerId) {
        try {
            JSONObject fieldMeta = itemProps.has(fieldKey) ? itemProps.getJSONObject(fieldKey) : new JSONObject();
            int fieldType = fieldMeta.getInt("ft");
            fieldMeta.getString("p");
            fieldMeta.getBoolean("r");
            int parentTypeId = fieldMeta.getInt("ptid");
            String fieldValue = fieldMeta.getString("cv");
            String fieldName = fieldKey;
            AppPrefs appPrefs = new AppPrefs();
            String labelText = appPrefs.getFieldLabels().has(fieldName) ? appPrefs.getFieldLabels().getString(fieldName) : "";
            int fieldId = getResources().getIdentifier(fieldName, "id", getPackageName());
            // The parent-type branch is checked first, so a spinner with a positive "ptid" uses
            // loadSubTypeSpinner even if its key is item_productid or item_munit.
            if (fieldType == 2 && parentTypeId > 0) {
                new AgriDatabaseHelper(addItemActivity.this.getApplicationContext());
              loadSubTypeSpinner((Spinner) findViewById(fieldId), labelText, parentTypeId, Integer.parseInt(fieldValue));
            } else if (fieldType == 2 && parentTypeId == 0&& ("item_productid").equals(fieldName)) {
                loadProductSpinner(products,fieldValue);
            }else if (fieldType == 2 && (("item_munit").equals(fieldName))) {
                loadUnitSpinner((Spinner) findViewById(fieldId),fieldValue);
            }
            else if (fieldType == 1){
                EditText input = (EditText) findViewById(fieldId);
                input.setText(fieldValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);

    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Position 0 always holds "--Select " + subtype + "--", followed by each udt_desc under the
     * given parent. typeId is an int, so concatenating it into the SQL only ever adds digits.
     */
    public void loadTypeSpinner(Spinner spinner, String subtype, int typeId) {
        ArrayList array = new ArrayList();
        array.add("--Select " + subtype + "--");
        Cursor cursor = database.rawQuery("SELECT udt_desc FROM userdefinedtypes where par_typeid=" + typeId, null);
        if (!(cursor.getCount() == 0)) {
            while (cursor.moveToNext()) {
                array.add(cursor.getString(0));
            }
        }
        cursor.close();
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
    }
    /**
     * Same as loadTypeSpinner, but it preselects the row whose rel_typeid equals relTypID, and a
     * subtype of "." leaves out the placeholder.
     */
    public void loadSubTypeSpinner(Spinner spinner, String subtype, int typeId, int relTypID) {
        ArrayList array = new ArrayList();
        if (!".".equals(subtype)) {
            array.add("--Select " + subtype + "--");
        }
        Cursor cursor = database.rawQuery("SELECT udt_desc,rel_typeid FROM userdefinedtypes where par_typeid=" + typeId, null);
        int i = 0, sel = 0;
        if (!(cursor.getCount() == 0)) {
            while (cursor.moveToNext()) {
                // sel is shifted by one for the placeholder. For example, with rel_typeid values
                // 7, 9 and 12 and relTypID 9, the match is at i = 1, so sel = 2. A later match
                // overrides an earlier one, and no match leaves the selection at 0.
                if (relTypID >= 0 && relTypID == cursor.getInt(1)) {
                    sel = i + 1;
                }
                array.add(cursor.getString(0));
                i++;
            }
        }
        cursor.close();
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(sel);
    }

    /**
     * unitId must be an integer string, since it is parsed once per row. The list shows unit
     * names, and the matching id selects its row.
     */
    public final void loadUnitSpinner(Spinner spinner, String unitId) {
        ArrayList array = new ArrayList();
        array.add("--Select Unit--");
        Cursor cursor = database.rawQuery("SELECT id,unit_name,unit_symbol FROM measurementunits " , null);
        int sel = 0;
        // With an empty table, unitId is never parsed, so only the placeholder is shown and any
        // unitId string is accepted. For example, unitId "3" with ids 1, 3 and 5 gives sel = 2.
        if (!(cursor.getCount() == 0)) {
            int i = 0;
            while (cursor.moveToNext()) {
                if (Integer.parseInt(unitId) == cursor.getInt(0)) {
                    sel = i + 1;
                }
                array.add(cursor.getString(1));
                i++;
            }
        }
        cursor.close();
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(sel);
    }

    /**
     * Always fills the productSpinner field, whatever spinner the caller meant, and sets its
     * selection, which in turn fires the product listener.
     */
    public void loadProductSpinner(JSONArray productsArray, String productId) {
        ArrayList array = new ArrayList();
        array.add("--Select Product--");
        int sel = 0;
        if (productsArray.length() > 0) {
            int i = 0;
            for (int productIndex = 0; productIndex < productsArray.length(); productIndex++) {
                JSONObject product  = null;
                try {
                    product = productsArray.getJSONObject(productIndex);

                    // Pids are compared as strings, so "12" matches only a pid whose text is
                    // exactly "12". A negative productId such as "-1" never selects a row. For
                    // example, productId "12" with pids 4 and 12 gives sel = 2.
                    if (Integer.parseInt(productId) >= 0 && product.getString("pid").equals(productId)) {
                        sel = i + 1;
                    }
                    array.add(product.getString("pname"));
                    // i is increased only after a product has been read and added, so sel stays
                    // aligned with adapter positions even when an element fails to parse.
                    i++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        productSpinner.setAdapter(arrayAdapter);
        productSpinner.setSelection(sel);
    }

}
