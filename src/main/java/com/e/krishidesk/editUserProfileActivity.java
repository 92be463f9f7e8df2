/*
 * Lets a signed-in user edit a customer profile and sends it to the server. The field definitions
 * and current values live in one JSON object read from shared preferences. onCreate fills text
 * boxes and spinners from that JSON and the local SQLite tables, and the state and district
 * spinners cascade: picking a state stores its territory id and reloads the districts under it,
 * and picking a district does the same for taluks. On submit, validateField runs over the fields
 * in fieldNames order, writes each view's value (or its looked-up id) into the JSON's "cv"
 * entries, and stops at the first failure. The JSON is then wrapped with the active user's stored
 * values, URL-encoded and posted by SaveProfileTask, whose reply either opens the profile screen
 * or shows the server's message.
 */
package com.e.krishidesk;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AgriDatabaseHelper;
import api.ApiClient;
import api.ApiConfig;
import api.AppPrefs;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.SnackbarUtils;
import base.BaseActivity;
import ss.krishidesk.R;
import util.UrlBuilder;

public class editUserProfileActivity extends BaseActivity {

    public Button submitButton;
    public SQLiteDatabase database;
    public Spinner stateSpinner,districtSpinner,talukSpinner;
    /**
     * propsJson is the raw profile JSON text from the "propsdetails" preferences; branchName is
     * filled by the merchant branch query in onCreate.
     */
    public String propsJson="",branchName="";
    public static final int defaultIndex = 0;
    public EditText branchInput;
    /**
     * Keyed by the entries of fieldNames; each entry is an object read here for "ft", "p", "r",
     * "ptid", "e", "pv" and "cv". The view fills and validateField read it, and the cascading
     * spinners and validateField write "cv" into it, so this object is what onClick finally sends.
     */
    public JSONObject profileJson=new JSONObject();
    /**
     * Filled from the first configurations row after a successful save, then written back with the
     * same values.
     */
    public String masterDataFlag="",lastSync="",stateValue="",districtValue="",talukValue="",pincodeValue="";
    public ProgressDialog loadingDialog = null;
    public CoordinatorLayout snackbarParent;
    /**
     * Read from the active users row; they are sent as the second and third entries of the request
     * array.
     */
    public String apiKey="",mobPin="";
    public String merchantIdText="",customerId="";
    /**
     * user_id and userType come from the active users row. merchantId starts from the
     * "merchant_id1" preference and falls back to the profile's customer_branch "cv" when that
     * preference is 0.
     */
    public int user_id=0,userType=0,merchantId=0;
    /**
     * Last territory id looked up by either cascading spinner listener; both listeners share it.
     */
    public int selectedTerritoryId = 0;
    /**
     * Set to true at the start of each submit and left false when a field fails.
     */
    public Boolean valid=false;

    /**
     * Order matters: onClick validates in this order and stops at the first failing field, and the
     * branch click handler uses entries 0 and 1. Each name is also a view id, and with "_label"
     * appended it is a label id.
     */
    public String[] fieldNames = new String[] {"customer_name","customer_gender","customer_branch","customer_email","customer_address","customer_district","customer_state","customer_taluk","customer_pincode","customer_location"
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This one "erp_agri" handle serves every query and update in this class, including the
        // ones run from SaveProfileTask.
        database = openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

        TextView customerNameLabel = (TextView) findViewById(R.id.customer_name_label);
        TextView customerGenderLabel = (TextView) findViewById(R.id.customer_gender_label);
        TextView customerBranchLabel = (TextView) findViewById(R.id.customer_branch_label);
        TextView customerEmailLabel = (TextView) findViewById(R.id.customer_email_label);
        TextView customerAddressLabel = (TextView) findViewById(R.id.customer_address_label);
        TextView customerDistrictLabel = (TextView) findViewById(R.id.customer_district_label);
        TextView customerTalukLabel = (TextView) findViewById(R.id.customer_taluk_label);
        TextView customerStateLabel = (TextView) findViewById(R.id.customer_state_label);
        TextView customerPincodeLabel = (TextView) findViewById(R.id.customer_pincode_label);
        TextView customerLocationLabel = (TextView) findViewById(R.id.customer_location_label);
        this.snackbarParent = (CoordinatorLayout) findViewById(R.id.coordinator);
        EditText customerNameInput = (EditText) findViewById(R.id.customer_name);
        Spinner customerGenderInput = (Spinner) findViewById(R.id.customer_gender);
        this.branchInput=(EditText) findViewById(R.id.customer_branch);
        EditText customerEmailInput = (EditText) findViewById(R.id.customer_email);
        EditText customerAddressInput = (EditText) findViewById(R.id.customer_address);
        this.districtSpinner=(Spinner)findViewById(R.id.customer_district);
        this.talukSpinner=(Spinner)findViewById(R.id.customer_taluk);
        this.stateSpinner=(Spinner)findViewById(R.id.customer_state);
        EditText customerPincodeInput = (EditText) findViewById(R.id.customer_pincode);
        EditText customerLocationInput = (EditText) findViewById(R.id.customer_location);

        this.submitButton = (Button) findViewById(R.id.edit_user_profile);
        this.submitButton.setOnClickListener(new ClickDispatcher(this));

        Bundle args = this.getIntent().getExtras();
        SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        this.merchantId = sharedPreferences.getInt("merchant_id1", 0);
        String branchLabel = sharedPreferences.getString("branch_name", "");
        this.branchInput.setText(branchLabel);
        SharedPreferences propertyInfo = this.getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor11 = propertyInfo.edit();
        // An empty or missing string makes the JSONObject constructor throw. The catch then leaves
        // profileJson as the empty object it started as, and later lookups fall into their own
        // catch blocks.
        this.propsJson = propertyInfo.getString("propdetails", "");
        try {
            profileJson =  new JSONObject(propsJson);
            if(merchantId==0) {
                merchantId=profileJson.getJSONObject("customer_branch").getInt("cv");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only the first row with status=1 is read, because the break ends the loop after one
        // pass. Its values head the request array built in onClick.
        Cursor cursor = database.rawQuery("SELECT userid,apikey,mobpin,usertype,merchant_id,customer_id FROM users WHERE status=1",null);
        while (cursor.moveToFirst())
        {
            user_id=cursor.getInt(0);
            apiKey=cursor.getString(1);
            mobPin=cursor.getString(2);
            userType=cursor.getInt(3);
            merchantIdText=cursor.getString(4);
            customerId=cursor.getString(5);
            break;
        }
        cursor.close();

        /**
         * Label mandatory highlighting
         */
        for(int i=0; i < this.fieldNames.length; i++)
        {
            // getIdentifier returns 0 when no view has that name, hence the id > 0 test. A missing
            // field entry or "r" key throws and leaves the label unchanged. A required field whose
            // label reads "Email" becomes "Email*".
            String labelName = this.fieldNames[i]+"_label";
            try {
                JSONObject properties = this.profileJson.getJSONObject(this.fieldNames[i]);
                boolean mandatory = properties.getBoolean("r");
                int id = this.getResources().getIdentifier(labelName, "id", this.getPackageName());
                if(mandatory && id >0) {
                    TextView label = (TextView) this.findViewById(id);
                    label.setText(label.getText().toString()+"*");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Each validateField call that passes copies the on-screen name or gender into its "cv".
        // These calls therefore carry unsaved edits into the JSON stored below before the merchant
        // screen opens. Their return values are overwritten and not used.
        this.branchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                valid=validateField(fieldNames[0]);
                valid=validateField(fieldNames[1]);
                SharedPreferences propertyInfo = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor11 = propertyInfo.edit();
                // The profile is saved under the key "propdetails", which onCreate reads back. The
                // merchant screen opened next is told it came from "editprofile".
                editor11.putString("propdetails", profileJson.toString());
                editor11.commit();
                Intent i=new Intent(editUserProfileActivity.this,merchantActivity.class);
                i.putExtra("user_path","editprofile");
                startActivity(i);

            }
        });
        // Reads the merchant's branch name from merchantmeta rows with rel_propid 5. The left join
        // still returns the merchant row when no such meta row exists.
        String branchQuery="select mc.merchant_id,mcm.prop_value mcm_branchname  from merchants mc " +
                "left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid and mcm.rel_propid=5 " +
                "where mc.merchant_id='"+merchantId+"'";
        Cursor c= this.database.rawQuery(branchQuery,null);
        if( c.getCount() != 0)
        {
            // When there are several rows, the last name wins. A name equal to the text "null" is
            // not copied into customer_branch's "cv".
            while(c.moveToNext()) { this.branchName = c.getString(1); }
            try {
                if (!"null".equals(branchName)) {
                    this.profileJson.getJSONObject("customer_branch").put("cv", this.branchName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        c.close();
        // Picking a state stores its territory id as customer_state's "cv" and then rebuilds the
        // district list. loadTerritorySpinner reads that "cv" as the parent id, so the put must
        // happen before the reload.
        this.stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                // This holds the district's current "cv" (a territory
                // id). It is passed as selectedId so the district list preselects the saved
                // district.
                String  districtId = "";
                String stateValue = stateSpinner.getSelectedItem().toString();
                // Only the literal "--Select state--" counts as the placeholder here; when it is
                // selected, nothing is stored or reloaded.
                Boolean placeholderSelected = "--Select state--".equals(stateValue);
                String districtLabel = "";
                try {
                    new AppPrefs();
                    districtLabel = AppPrefs.getFieldLabels().getString("customer_district");
                    districtId = profileJson.getJSONObject("customer_district").getString("cv");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!placeholderSelected)
                {
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                    // Type 2 is the state level in loadTerritorySpinner's numbering, where 2 is
                    // state, 3 district and 4 taluk.
                    selectedTerritoryId = agriDatabaseHelper.getTerritoryId(database, stateValue, 2);
                    try {
                        profileJson.getJSONObject("customer_state").put("cv", selectedTerritoryId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loadTerritorySpinner(districtSpinner, districtLabel, 3, districtId, "customer_district");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The same cascade one level down: the chosen district's id goes into customer_district's
        // "cv", which loadTerritorySpinner then uses as the parent when listing taluks (type 4).
        // talukId preselects the saved taluk.
        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posn, long id)
            {
                String talukId = "";
                String district = districtSpinner.getSelectedItem().toString();
                Boolean placeholderSelected = "--Select district--".equals(district);
                String talukLabel = "";
                try {
                    new AppPrefs();
                    talukLabel = AppPrefs.getFieldLabels().getString("customer_taluk");
                    talukId = profileJson.getJSONObject("customer_taluk").getString("cv");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!placeholderSelected)
                {
                    AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(getApplicationContext());
                    selectedTerritoryId = agriDatabaseHelper.getTerritoryId(database, district, 3);
                    try {
                        profileJson.getJSONObject("customer_district").put("cv", selectedTerritoryId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    loadTerritorySpinner(talukSpinner, talukLabel, 4, talukId, "customer_taluk");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Fills each view from its field's "cv". List boxes with a "ptid" above 0 use
        // loadDropdown, and state, district and taluk with "ptid" 0 use loadTerritorySpinner at
        // types 2, 3 and 4. Text fields (ft 1) get the value as text.
        for (int i=0; i < this.fieldNames.length; i++)
        {
            String fieldName = this.fieldNames[i];
            JSONObject fieldInfo =null;
            try
            {
                // A field absent from profileJson gets an empty object, so getInt("ft") throws and
                // the catch skips that field.
                if (this.profileJson.has(fieldName))
                {
                    fieldInfo = this.profileJson.getJSONObject(fieldName);
                }
                else
                {
                    fieldInfo = new JSONObject();
                }
                int fieldType = fieldInfo.getInt("ft");
                String patternKey = fieldInfo.getString("p");
                Boolean required = fieldInfo.getBoolean("r");
                int udt = fieldInfo.getInt("ptid");
                String value = fieldInfo.getString("cv");
                new AppPrefs();
                String hint = AppPrefs.getFieldLabels().has(fieldName) ? AppPrefs.getFieldLabels().getString(fieldName) : "";
                int viewId = this.getResources().getIdentifier(fieldName, "id", this.getPackageName());
                // loadDropdown needs a number, so "cv" must hold a numeric id for these fields;
                // for example, "12" preselects the row whose rel_typeid is 12.
                if (fieldType == 2 && udt > 0)
                {
                    AgriDatabaseHelper agriDatabaseHelper  = new AgriDatabaseHelper(this.getApplicationContext());
                    this.loadDropdown((Spinner) this.findViewById(viewId), hint, udt, Integer.parseInt(value));
                }
                else if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_state")))
                {

                    // For states, loadTerritorySpinner uses parent "1", so every state under that
                    // root is listed.
                    this.loadTerritorySpinner((Spinner) this.findViewById(viewId), hint, 2, value, fieldName);
                }
                else if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_district")))
                {

                    this.loadTerritorySpinner((Spinner) this.findViewById(viewId), hint, 3, value, fieldName);
                }
                else if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_taluk")))
                {

                    this.loadTerritorySpinner((Spinner) this.findViewById(viewId), hint, 4, value, fieldName);
                }


                else if (fieldType == 1)
                {
                    EditText edittext = (EditText) this.findViewById(viewId);
                    edittext.setText(value);
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            this.valid=true;
        }
    }

    /**
     * Handles the submit button: it checks connectivity, validates, builds the request and starts
     * SaveProfileTask. The button stays disabled until onPostExecute enables it again.
     */
    public void onClick(View v)
    {
        if (v == this.submitButton)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a connection that is still being set up as
            // online.
            Boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
            if (!BooleanUtils.unboxBoolean(isConnected))
            {
                SnackbarUtils.showSnackbar(this.submitButton, "You are offline. Please turn on the network for authentication          ", Snackbar.LENGTH_LONG, "Action", null);
                this.submitButton.setEnabled(true);
                return;
            }
            this.valid=true;
            // The assignment inside the loop condition stores each result in valid and ends the
            // loop at the first false. Only the first failing field shows its message, and later
            // fields keep their old "cv". If all ten fields pass, valid stays true.
            for(int i=0; i < this.fieldNames.length && (this.valid=this.validateField(this.fieldNames[i])); i++){}
            if (!this.valid) return;

            try {
                if(this.merchantId!=0) {
                    this.profileJson.getJSONObject("customer_branch").put("cv", this.merchantId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                this.profileJson.getJSONObject("customer_branch").put("cv", 0);
                this.profileJson.getJSONObject("customer_pincode").getString("cv");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray inputArray = new JSONArray();
            //disable button
            this.submitButton.setEnabled(false);
            // onPostExecute undoes both the dialog and the disabled button on each of its paths.
            this.loadingDialog = ProgressDialog.show(editUserProfileActivity.this, "", "Loading...", true);
            // The entry order is fixed: user id, api key, mob pin, user type, customer id,
            // merchant id text, then the profile object.
            inputArray.put(this.user_id);
            inputArray.put(this.apiKey);
            inputArray.put(this.mobPin);
            inputArray.put(this.userType);
            inputArray.put(this.customerId);
            inputArray.put(this.merchantIdText);
            inputArray.put(this.profileJson);
            String encodedArray="";
            try
            {
                // The array is URL-encoded and placed under "c", and the wrapping object is
                // URL-encoded again, so each character is encoded twice. For example, a quote
                // becomes %22 in the first pass and %2522 in the second, and a space becomes + and
                // then %2B.
                encodedArray = URLEncoder.encode(inputArray.toString(),"UTF-8");
            }
            catch (UnsupportedEncodingException e) { e.printStackTrace(); }
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put("c", encodedArray);
            } catch (JSONException e){ e.printStackTrace();}
            String requestMessage ="";
            try {
                requestMessage = URLEncoder.encode(requestJson.toString(),"UTF-8");
            } catch (UnsupportedEncodingException e) { e.printStackTrace();}

            ApiConfig apiConfig = new ApiConfig();
            String url = UrlBuilder.build(apiConfig.baseUrl, "?action=VBZb5W4hhphZYbYcAGeI6eKNGI_2");
            String[] requestArgs = new String[] {url, requestMessage};
            // The task takes the URL and the encoded body as its two string arguments, in that
            // order.
            new SaveProfileTask().execute(requestArgs);

        }
    }

    /**
     * Reads one field's definition from profileJson, takes its value from the matching view, and
     * returns true when it passes. On success it writes the value, or for list boxes the id found
     * by name, to the field's "cv". On failure it shows a top snackbar and, for text fields, an
     * inline error.
     */
    public final boolean validateField(String fieldName)
    {
        String error = "";
        JSONObject propertyInfo= null;
        try
        {
            // For a field absent from profileJson, the new empty object makes the next getInt
            // throw; that lands in the final catch, which returns true.
            propertyInfo = this.profileJson.has(fieldName) ? this.profileJson.getJSONObject(fieldName) : new JSONObject();
            // ft: 1 text, 2 list box, 3 date, 4 switch
            int fieldType = propertyInfo.getInt("ft");
            String patternKey = propertyInfo.getString("p");
            Boolean required = propertyInfo.getBoolean("r");
            int udt = propertyInfo.getInt("ptid");
            Boolean edit = propertyInfo.getBoolean("e");
            String value = propertyInfo.getString("pv");
            new AppPrefs();
            String hint = AppPrefs.getFieldLabels().has(fieldName) ? AppPrefs.getFieldLabels().getString(fieldName) : "";
            int viewId = this.getResources().getIdentifier(fieldName, "id", this.getPackageName());
            EditText edittext = null;
            Spinner spinner = null;
            Switch sw = null;
            String invalid_msg = "";
            // The "pv" read above is not used. The checked value comes from the view: text for
            // types 1 and 3, the selected item for type 2, and "1" or "0" for type 4.
            value = "";
            if (fieldType == 1 || fieldType == 3)
            {
                edittext = (EditText) this.findViewById(viewId);
                value = edittext.getText().toString();
            }
            if (fieldType == 2)
            {
                spinner = (Spinner) this.findViewById(viewId);
                value = spinner.getSelectedItem().toString();
            }
            // A value containing "--Select" starts with no error. Otherwise a required empty text
            // or date field, or a list box showing "--hint--", starts as "r". The check below can
            // still set "r" or "p".
            error = value.contains("--Select") ? "" : (required && ((fieldType == 1 || fieldType == 3) && ("".equals(value)) || (fieldType == 2 && ("--" + hint + "--").equals(value))) ? "r" : "");
            if(fieldType == 4)
            {
                sw = (Switch)this.findViewById(viewId);
                value = sw.isChecked() ? "1": "0";
            }
            // A required empty text or date field, or a required list box still showing its own
            // placeholder, is "r"; for example, hint "Gender" with "--Select Gender--" selected.
            if (required && ((fieldType == 1 || fieldType == 3) && "".equals(value) || fieldType == 2 && ("--Select " + hint + "--").equals(value)))
            {
                error = "r";
            }
            else if (!"".equals(value))
            {
                // Pattern checks apply only to text fields that have a pattern key. Dates go to
                // checkDateOfBirth instead, and the other types pass once they are non-empty.
                if ("".equals(patternKey) || fieldType != 1)
                {
                    if (fieldType == 3)
                    {
                        invalid_msg = this.checkDateOfBirth(value, fieldType);
                        if (!"".equals(invalid_msg)) {
                            error = "p";
                        }
                    }
                }
                else
                {
                    // patternKey selects one of these patterns; an unknown key makes getString
                    // throw, and the outer catch then returns true. For example, "pin" accepts
                    // "560001" but rejects the five-digit "56001".
                    JSONObject regexPatterns = new JSONObject();
                    try {
                        regexPatterns.put("mobile", "^[0-9]{10}$");
                        regexPatterns.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                        regexPatterns.put("pin", "^[0-9]{6}$");
                        regexPatterns.put("address", "[A-Za-z0-9'.\\-\\s,]+");
                        regexPatterns.put("email", "^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
                        regexPatterns.put("string", "^[a-zA-Z\\s]*$");
                        regexPatterns.put("aadhaar", "^[1-9]{1}[0-9]{11}$");
                        regexPatterns.put("wholenumber1", "^[1-9][0-9]*$");
                        regexPatterns.put("gstin", "^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
                        regexPatterns.put("cust_password", "^[\\S]{6,}$");
                        regexPatterns.put("phone", "^[0-9]*$");
                        regexPatterns.put("pan", "^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
                        regexPatterns.put("decimal", "^[0-9]+(\\.([0-9]{1,2}))?$");
                        regexPatterns.put("ifsc", "^[A-Z]{4}0[A-Z0-9]{6}$");
                        regexPatterns.put("prprefix", "^[A-Z]{4}$");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!value.matches(regexPatterns.getString(patternKey))) {
                        error = "p";
                    }
                }
            }

            if (!"".equals(error))
            {
                if ("r".equals(error))
                {
                    // Only text fields get the inline error; list boxes and dates get just the
                    // snackbar.
                    if (fieldType == 1) {
                        edittext.setError(hint + " required");
                    }
                    // show the message at the top of the screen
                    Snackbar snackbar = Snackbar.make(this.snackbarParent, hint + " required", Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    // The cast holds because the snackbar is made on snackbarParent, a
                    // CoordinatorLayout. TOP gravity moves the snackbar from the bottom to the top
                    // of that layout.
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                    layoutParams.gravity = Gravity.TOP;
                    snackbarView.setLayoutParams(layoutParams);
                    snackbar.show();
                }
            }
            else
            {
                // Writes happen only for the four known types. Any other "ft" writes nothing and
                // returns true from the last line.
                if ((fieldType == 1) || (fieldType == 3) || (fieldType == 2) || (fieldType == 4))
                {
                    // List values are stored as ids: user-defined types through
                    // getUserDefinedTypeId with the field's "ptid", and state, district and taluk
                    // through getTerritoryId at types 2, 3 and 4.
                    if ((fieldType == 2) && (udt > 0))
                    {
                        AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(this.getApplicationContext());
                        value = String.valueOf(agriDatabaseHelper.getUserDefinedTypeId(this.database, value, udt));
                    }
                    if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_state")))
                    {
                        AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(this.getApplicationContext());
                        value = String.valueOf(agriDatabaseHelper.getTerritoryId(this.database, value, 2));

                    }
                    if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_district")))
                    {
                        AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(this.getApplicationContext());
                        value = String.valueOf(agriDatabaseHelper.getTerritoryId(this.database, value, 3));

                    }
                    if ((fieldType == 2) && (udt == 0) && (fieldName.equals("customer_taluk")))
                    {
                        AgriDatabaseHelper agriDatabaseHelper = new AgriDatabaseHelper(this.getApplicationContext());
                        value = String.valueOf(agriDatabaseHelper.getTerritoryId(this.database, value, 4));

                    }
                    // getJSONObject returns the instance stored inside profileJson, so this put
                    // updates the JSON that onClick sends.
                    propertyInfo.put("cv", value);
                    return true;
                }
            }
            // With no date message, the text is built from the hint; for example, hint "Email"
            // gives "Invalid Email".
            if("p".equals(error))
            {
                if ("".equals(invalid_msg)) {
                    invalid_msg = "Invalid " + hint;
                }
                edittext.setError(invalid_msg);
                Snackbar snackbar = Snackbar.make(this.snackbarParent, invalid_msg, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                layoutParams.gravity = Gravity.TOP;
                snackbarView.setLayoutParams(layoutParams);
                snackbar.show();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // Missing keys therefore count as valid, and nothing is written to "cv".
            return true;
        }
        return "".equals(error);

    }


    /**
     * Posts on a background thread and handles the reply on the main thread. onClick creates and
     * runs a new one for each submit.
     */
    public class SaveProfileTask extends AsyncTask
    {
        private SaveProfileTask(){}

        @Override
        public Object doInBackground(Object[] objects)
        {
            // The vararg array is the String[] built in onClick, so the cast holds: URL first,
            // body second.
            String args[] = (String[]) objects;
            String url = args[0];
            String urlParameters = args[1];
            String response ="";
            ApiClient apiClient = new ApiClient();
            response = apiClient.post(url,urlParameters);
            return response;
        }
        @Override
        public void onPostExecute(Object response)
        {
            String snackbarMessage = "";
            Boolean status = false;
            String res = (String) response;
            // A null reply or the text "0" counts as failure. Anything else must parse as a JSON
            // array whose first object holds a boolean "s" and an optional "m".
            if(res==null || ("0".equals(res)))
            {
                Toast.makeText(editUserProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                submitButton.setEnabled(true);
                loadingDialog.dismiss();
            }
            else{
                try {
                    JSONArray resultArr = new JSONArray(res);
                    if(resultArr.length()!=0)
                    {
                        JSONObject rs=resultArr.getJSONObject(0);
                        status = rs.getBoolean("s");
                        snackbarMessage = rs.has("m")?rs.getString("m"):"";
                        if(status){
                            // On success, the users row with status=1 gets this merchantId as
                            // def_merchant_id.
                            database.execSQL("update users set def_merchant_id='"+merchantId+"' WHERE status=1");
                            // The first configurations row is read, the table is emptied, and one
                            // row with the same six values is inserted with bound arguments. With
                            // an empty table the fields keep their previous values, starting from
                            // "". String.valueOf turns a null column into the text "null".
                            Cursor cursor = database.rawQuery("SELECT masterdata_flag,lastsync,state,district,taluk,pincode FROM configurations", null);
                            while (cursor.moveToFirst()) {
                                masterDataFlag = cursor.getString(0);
                                lastSync = cursor.getString(1);
                                stateValue = cursor.getString(2);
                                districtValue = cursor.getString(3);
                                talukValue = cursor.getString(4);
                                pincodeValue = cursor.getString(5);
                                break;
                            }
                            cursor.close();
                            cursor.close();
                            database.execSQL("delete from configurations");
                            database.execSQL("INSERT INTO configurations VALUES(?,?,?,?,?,?);", new Object[] {String.valueOf(masterDataFlag), String.valueOf(lastSync), String.valueOf(stateValue), String.valueOf(districtValue), String.valueOf(talukValue), String.valueOf(pincodeValue)});
                            // Opens the profile screen; the code after the if/else still shows the
                            // snackbar and dismisses the dialog.
                            Intent profileintent = new Intent(editUserProfileActivity.this, userProfileActivity.class);
                            editUserProfileActivity.this.startActivity(profileintent);
                            submitButton.setEnabled(true);
                        }
                        else{
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(editUserProfileActivity.this);
                            // getString throws when "m" is absent, which lands in the catch and
                            // shows the generic toast.
                            String message = rs.getString("m");
                            dialogBuilder.setMessage(message);
                            dialogBuilder.setCancelable(false);
                            /***
                             * alert dialog
                             */
                            UserProfileClickListener okListener = new UserProfileClickListener(this);
                            dialogBuilder.setPositiveButton("OK", okListener);

                            dialogBuilder.show();
                        }
                        // Runs after both outcomes and shows "m", or an empty message when the
                        // reply had none.
                        Snackbar.make( editUserProfileActivity.this.submitButton, snackbarMessage, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                    }
                    else{
                        Toast.makeText(editUserProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                        submitButton.setEnabled(true);
                        loadingDialog.dismiss();
                    }
                } catch (Exception e) {
                    // This catch covers JSON parse errors and database errors alike, and resets
                    // the button and dialog just as the other failure paths do.
                    e.printStackTrace();
                    Toast.makeText(editUserProfileActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Only validationType 3 is checked. A value that is not three "/"-separated numbers
     * (DD/MM/YYYY) gets the format message; a day outside 1-31 or a month outside 1-12 gives
     * "Invalid Date Of birth".
     */
    public String checkDateOfBirth(String enteredDate, int validationType) {
        String invalidDobMessage = "";
        if(validationType == 3) {
            if (!TextUtils.isEmpty(enteredDate)) {
                String[] dobDetails = enteredDate.split("/");
                // The regex ensures all three parts are digits, so the parseInt calls below cannot
                // fail. For example, "5/7/1990" passes the format check, while "05-07-1990" gets
                // the format message.
                if (dobDetails.length != 3 || !enteredDate.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}")) {
                    invalidDobMessage = "Date of birth should be in DD/MM/YYYY format";
                } else {
                    Integer dobDetailsDate = Integer.parseInt(dobDetails[0]);
                    Integer dobDetailsMonth = Integer.parseInt(dobDetails[1]);
                    String dobDetailsYear = dobDetails[2];


                    Objects.requireNonNull(dobDetailsYear);
                    // For example, "12/13/1990" fails because of month 13. That message is
                    // returned, and a separate snackbar is also shown on the submit button.
                    if (dobDetailsDate < 1 || dobDetailsDate > 31 || dobDetailsMonth < 1 || dobDetailsMonth > 12) {
                        invalidDobMessage="Invalid Date Of birth";
                        SnackbarUtils.showSnackbar(this.submitButton, "Check the date of birth of bride / groom" , Snackbar.LENGTH_LONG, "Action", null);
                    }
                }
            }
        }
        return invalidDobMessage;
    }
    /**
     * Fills a spinner with userdefinedtypes names whose par_typeid equals udt, headed by a
     * "--Select label--" placeholder unless the label is ".". It selects the row whose rel_typeid
     * equals selectedId. For example, rows A (7) and B (9) with selectedId 9 give index 2
     * (placeholder, A, B); selectedId 0 or no match selects index 0.
     */
    public void loadDropdown(Spinner spinner, String listBoxLabel, int udt, int selectedId)
    {
        ArrayList<String> listBoxValues = new ArrayList<String>();
        if(".".equals(listBoxLabel)) {}
        else{ listBoxValues.add("--Select " + listBoxLabel + "--"); }
        int selectIndex = 0;
        String listBoxQuery = "SELECT udt_desc,rel_typeid FROM userdefinedtypes where par_typeid="+udt;
        Cursor c = this.database.rawQuery(listBoxQuery,null);
        if( c.getCount() != 0) {
            int index = 0;
            while(c.moveToNext()) {
                // index + 1 skips the placeholder at position 0.
                if((selectedId>0) && (selectedId == c.getInt(1))) {
                    selectIndex = index + 1;
                }
                listBoxValues.add(c.getString(0));
                index++;
            }
        }
        c.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listBoxValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectIndex);
    }

    /**
     * Lists territorydetails names of type terTypeId under a parent: states under "1", districts
     * under customer_state's "cv", and taluks under customer_district's "cv". An empty label drops
     * the placeholder, and any other fieldName leaves only the placeholder. For example, a
     * customer_state "cv" of "4" with terTypeId 3 queries "ter_typeid=3 and parent_terid=4".
     */
    public final void loadTerritorySpinner(Spinner spinner, String listBoxLabel, int terTypeId, String selectedId, String fieldName)
    {
        ArrayList<String> listBoxValues = new ArrayList<String>();
        if("".equals(listBoxLabel)) {} else{ listBoxValues.add("--Select " + listBoxLabel + "--"); }
        int selectIndex = 0;
        String listBoxQuery="";
        if(fieldName.equals("customer_state") || fieldName.equals("customer_district") || fieldName.equals("customer_taluk")) {
            String parentId = "0";
            try {
                if(fieldName.equals("customer_taluk"))
                {
                    parentId = this.profileJson.getJSONObject("customer_district").getString("cv"); }
                else if(fieldName.equals("customer_district")) { parentId = this.profileJson.getJSONObject("customer_state").getString("cv"); }
                else { parentId = "1"; }
            } catch (JSONException e) { e.printStackTrace(); }
            String condition = " ter_typeid=" + terTypeId + " and parent_terid=" + parentId;
            listBoxQuery = "SELECT ter_name,ter_id FROM territorydetails where " + condition;
            Cursor c = this.database.rawQuery(listBoxQuery, null);
            if( c.getCount() != 0) {
                int index = 0;
                while(c.moveToNext()) {
                    // selectedId must be numeric for parseInt. "0", or no matching ter_id, leaves
                    // index 0 selected.
                    if(Integer.parseInt(selectedId) > 0 && (Integer.parseInt(selectedId) == c.getInt(1)) ) {
                        selectIndex = index + 1;
                    }
                    listBoxValues.add(c.getString(0));
                    index++;
                }
            }
            c.close();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listBoxValues);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectIndex);
    }
}
