/*
 * Builds the vendor registration form from per-field rules held as JSON, checks the input, posts
 * it, and then records the registered user locally. onCreate loads the rules from preferences into
 * formData, fills each input from its "cv", and wires the state and district spinners so that
 * choosing one reloads the list below it. formData is the shared state: the spinner listeners and
 * validateField write each field's current value into its "cv", and both the posted form and
 * saveUser read it back. Confirm runs onClick, which validates the fields in fieldKeys order.
 * RegistrationTask then posts off the main thread and, on success, saveUser writes configurations
 * and users before the next screen opens.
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
import android.view.Gravity;
import android.view.KeyEvent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ss.krishidesk.R;

import api.AgriDatabaseHelper;
import api.ApiClient;
import api.ApiConfig;
import api.AppPrefs;
import api.ClickDispatcher;
import api.SnackbarUtils;
import base.BaseActivity;
import util.UrlBuilder;

/**
 * The vendor's registration form, opened after the OTP is confirmed: the counterpart of
 * userRegisterDetailsActivity for the merchant_* fields. The field rules come as JSON from the
 * "propsdetails" preferences (field key to ft, p, r, ptid, e, pv, cv), the form is sent to the
 * server and, on success, the returned user is written into the local "erp_agri" database.
 */
public class merchantRegistrationDetailsActivity extends BaseActivity
{
    /**
     * Parent of the top snackbars from showError; it must be a CoordinatorLayout, because
     * showError casts the snackbar's layout params to that type.
     */
    public CoordinatorLayout coordinatorLayout;
    /**
     * Shown by onClick while the request runs and dismissed by RegistrationTask; it stays null
     * until the first send.
     */
    public ProgressDialog progressDialog = null;
    public Button confirmButton;
    /**
     * The local "erp_agri" database, opened once in onCreate and shared by the spinner loaders,
     * validateField's id lookups and saveUser.
     */
    public SQLiteDatabase database;
    /**
     * These values are read from the "propsdetails" preferences in onCreate, with "" or 0 when a
     * key is absent, and go unchanged into the post array; mobileNumber and activationCode also go
     * into the users row.
     */
    public String mobileNumber = "";
    public String customerId = "";
    public String merchantId = "";
    public String activationCode = "";
    public int userId = 0;
    public int userType = 0;
    public Spinner stateSpinner;
    public Spinner districtSpinner;
    public Spinner talukSpinner;
    /**
     * Starts as an empty object, so a missing or unreadable props string leaves it empty rather
     * than null.
     */
    public JSONObject formData = new JSONObject();
    /* Each key is a props key and also the id of its input in the layout ("<key>_label" for its label). */
    public String[] fieldKeys = { "merchant_branchname", "merchant_category", "merchant_contactname", "merchant_mobile",
            "merchant_offphone", "merchant_email", "merchant_address", "merchant_state", "merchant_district",
            "merchant_taluk", "merchant_pincode", "merchant_location", "merchant_gstin" };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_registration_details);
        confirmButton = (Button) findViewById(R.id.btn_merchantconfirm);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.c1);
        stateSpinner = (Spinner) findViewById(R.id.merchant_state);
        districtSpinner = (Spinner) findViewById(R.id.merchant_district);
        talukSpinner = (Spinner) findViewById(R.id.merchant_taluk);
        // The dispatcher is given this activity; onClick ignores any view but the confirm button.
        confirmButton.setOnClickListener(new ClickDispatcher(this));

        database = openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

        // As for a new customer, the merchant remembered by the home page is forgotten.
        getSharedPreferences("homepage", Context.MODE_PRIVATE).edit().clear().apply();

        // getString and getInt return their defaults when a key is absent, but a key stored with
        // another type throws ClassCastException.
        SharedPreferences propsdetails = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
        customerId = propsdetails.getString("customer_id", "");
        userType = propsdetails.getInt("user_type", 0);
        mobileNumber = propsdetails.getString("mobile_number", "");
        merchantId = propsdetails.getString("merchant_id", "");
        userId = propsdetails.getInt("user_id", 0);
        activationCode = propsdetails.getString("activation_code", "");
        try
        {
            // An empty or malformed string throws here and leaves formData empty; the loop below
            // then skips every field, and validateField lets each one pass.
            formData = new JSONObject(propsdetails.getString("propsdetails", ""));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The listeners are set before the loop fills the lists; a selection event for the
        // placeholder row returns at once inside the listener.
        stateSpinner.setOnItemSelectedListener(new TerritorySelectListener("merchant_state", districtSpinner, "merchant_district"));
        // Only state and district get listeners: a taluk choice reloads nothing and is read only
        // at validation.
        districtSpinner.setOnItemSelectedListener(new TerritorySelectListener("merchant_district", talukSpinner, "merchant_taluk"));

        /*Required fields get a "*" appended to their label; every field shows its current value.*/
        for (String key : fieldKeys)
        {
            try
            {
                // Throws for a key missing from the props, so that field keeps its layout defaults
                // and the loop moves on to the next key.
                JSONObject fieldInfo = formData.getJSONObject(key);
                // getIdentifier returns 0 when the layout has no such id, so a field without a
                // label view is left unmarked.
                int labelId = getResources().getIdentifier(key + "_label", "id", getPackageName());
                if (fieldInfo.getBoolean("r") && labelId > 0)
                {
                    TextView fieldLabel = (TextView) findViewById(labelId);
                    fieldLabel.setText(fieldLabel.getText().toString() + "*");
                }
                int fieldType = fieldInfo.getInt("ft");
                int prefillFieldType = fieldInfo.getInt("ptid");
                // cv is the field's current value; for lists it is an id, which toInt turns into
                // the row to preselect, giving 0 for text that isn't a number.
                String cv = "" + fieldInfo.getString("cv");
                int resourceId = getResources().getIdentifier(key, "id", getPackageName());
                // ptid > 0 marks a list of user-defined types under that parent type; for example,
                // ptid 5 with cv "7" lists the types under 5 and preselects the one whose
                // rel_typeid is 7.
                if (fieldType == 2 && prefillFieldType > 0)
                {
                    populateSpinner((Spinner) findViewById(resourceId), label(key), prefillFieldType, toInt(cv));
                }
                else if (fieldType == 2 && territoryLevel(key) > 0)
                {
                    // Location lists take their entries from territorydetails; fieldKeys puts
                    // state before district before taluk, so each child loads under the parent id
                    // already in formData.
                    loadTerritorySpinner((Spinner) findViewById(resourceId), label(key), territoryLevel(key), cv, key);
                }
                else if (fieldType == 1 || fieldType == 3)
                {
                    ((EditText) findViewById(resourceId)).setText(cv);
                }
                else if (fieldType == 4)
                {
                    ((Switch) findViewById(resourceId)).setChecked("1".equals(cv));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** The field's label from AppPrefs, or "" when it has none. */
    public String label(String key)
    {
        // optString gives "" for a missing key; the same label builds the "--Select ...--"
        // placeholder in the loaders, the listener and validateField, so their placeholder checks
        // all agree.
        return AppPrefs.getFieldLabels().optString(key, "");
    }

    /** Territory level of the location fields: 2 state, 3 district, 4 taluk; 0 for the others. */
    public int territoryLevel(String key)
    {
        // These levels are the ter_typeid values queried in territorydetails and passed to
        // getTerritoryId; the state list itself is read under parent 1.
        if ("merchant_state".equals(key)) return 2;
        if ("merchant_district".equals(key)) return 3;
        if ("merchant_taluk".equals(key)) return 4;
        return 0;
    }

    /**
     * Parses after trimming the ends, so " 12 " gives 12; text that isn't a whole number, such as
     * "" or "12.5", gives 0, which the spinner code treats as nothing selected.
     */
    public int toInt(String value)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * On a state (or district) choice, stores its territory id as the field's "cv" and reloads the
     * list below it, which is filtered by that id.
     */
    public class TerritorySelectListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * key is the parent field; childSpinner and childKey are the list that depends on it.
         */
        public final String key;
        public final Spinner childSpinner;
        public final String childKey;

        public TerritorySelectListener(String key, Spinner childSpinner, String childKey)
        {
            this.key = key;
            this.childSpinner = childSpinner;
            this.childKey = childKey;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // getSelectedItem is the row's text; the territory id is then looked up by that name
            // at the parent's level.
            String selectedName = parent.getSelectedItem().toString();
            // The placeholder row has no territory, so choosing it keeps the old cv and leaves the
            // child list as it is.
            if (("--Select " + label(key) + "--").equals(selectedName))
            {
                return;
            }
            // A new helper is made for each selection; only its lookup is used, against this
            // activity's open database.
            int territoryId = new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(database, selectedName, territoryLevel(key));
            try
            {
                // cv is stored as a number; getString reads it back as text (12 as "12"), which
                // loadTerritorySpinner uses as the parent id in the child query.
                formData.getJSONObject(key).put("cv", territoryId);
                // The child's own cv picks the row to preselect; if that territory isn't under the
                // new parent, no row matches and the child shows its placeholder.
                String childCV = formData.getJSONObject(childKey).getString("cv");
                loadTerritorySpinner(childSpinner, label(childKey), territoryLevel(childKey), childCV, childKey);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /*Local validation keeps invalid input off the server; a valid value is written into "cv".*/
    public boolean validateField(String fieldId)
    {
        try
        {
            // The has() check avoids a direct failure, but the empty object then throws at getInt,
            // so a field missing from formData ends in the catch below.
            JSONObject fieldInfo = formData.has(fieldId) ? formData.getJSONObject(fieldId) : new JSONObject();
            int fieldType = fieldInfo.getInt("ft");
            String regExp = fieldInfo.getString("p");
            boolean isFieldRequired = fieldInfo.getBoolean("r");
            int prefillFieldType = fieldInfo.getInt("ptid");
            String fieldLabel = label(fieldId);
            // The key doubles as the view id, so each cast below must match the widget the layout
            // has for that key.
            int resourceId = getResources().getIdentifier(fieldId, "id", getPackageName());
            EditText mEditText = null;
            String fieldVal = "";
            /*Field types: 1 text, 2 spinner, 3 date, 4 switch.*/
            if (fieldType == 1 || fieldType == 3)
            {
                mEditText = (EditText) findViewById(resourceId);
                // Only surrounding spaces are trimmed; inner spaces stay and are tested against
                // the pattern.
                fieldVal = mEditText.getText().toString().trim();
            }
            else if (fieldType == 2)
            {
                Object selected = ((Spinner) findViewById(resourceId)).getSelectedItem();
                // An empty adapter gives a null selection, which counts as empty.
                fieldVal = selected == null ? "" : selected.toString();
            }
            else if (fieldType == 4)
            {
                // A switch always yields "1" or "0", so it is never empty, and a required switch
                // passes whether it is on or off.
                fieldVal = ((Switch) findViewById(resourceId)).isChecked() ? "1" : "0";
            }
            else
            {
                // Unknown field types are not checked and keep their cv.
                return true;
            }
            // A spinner still on its placeholder counts as empty; && binds tighter than ||, so the
            // placeholder test applies only to type 2.
            boolean isEmpty = "".equals(fieldVal) || fieldType == 2 && ("--Select " + fieldLabel + "--").equals(fieldVal);
            // The required check comes first; an optional empty field passes without the pattern
            // check.
            if (isFieldRequired && isEmpty)
            {
                if (mEditText != null)
                {
                    mEditText.setError(fieldLabel + " required");
                }
                showError(fieldLabel + " required");
                return false;
            }
            // Only text fields (type 1) are matched against a pattern, and dates (type 3) are
            // checked only for presence. String.matches must cover the whole value: with p
            // "mobile", "9876543210" passes and "98765" fails.
            if (!isEmpty && fieldType == 1 && !"".equals(regExp) && !fieldVal.matches(pattern(regExp)))
            {
                mEditText.setError("Invalid " + fieldLabel);
                showError("Invalid " + fieldLabel);
                return false;
            }
            /*Spinner values are stored as their type or territory id.*/
            if (fieldType == 2 && isEmpty)
            {
                // An optional list left unchosen is sent as "0".
                fieldVal = "0";
            }
            else if (fieldType == 2 && prefillFieldType > 0)
            {
                // The shown name is replaced by the id of the type with that name under parent
                // ptid, so the server receives an id, not the text.
                fieldVal = "" + new AgriDatabaseHelper(getApplicationContext()).getUserDefinedTypeId(database, fieldVal, prefillFieldType);
            }
            else if (fieldType == 2 && territoryLevel(fieldId) > 0)
            {
                // Location lists are handled the same way, looked up by name at the field's
                // territory level; a state already chosen through the listener gets the same id
                // again here.
                fieldVal = "" + new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(database, fieldVal, territoryLevel(fieldId));
            }
            // fieldInfo is the object held inside formData, so this write changes the posted form;
            // fields validated before a later failure keep their new cv.
            fieldInfo.put("cv", fieldVal);
        }
        catch (JSONException e)
        {
            // A field the server did not describe in full is skipped and passes.
            e.printStackTrace();
        }
        return true;
    }

    /** The regular expression that the props' "p" names (the same table as the customer form); "" matches anything. */
    public String pattern(String name)
    {
        // The table is rebuilt on each call; a name absent from it falls back to a pattern that
        // matches any text, so an unknown p never fails a field.
        JSONObject regExpressions = new JSONObject();
        try
        {
            // For example, "mobile" requires exactly ten digits and "pin" exactly six.
            regExpressions.put("mobile", "^[0-9]{10}$");
            regExpressions.put("address", "[A-Za-z0-9'.\\-\\s,]+");
            regExpressions.put("pin", "^[0-9]{6}$");
            regExpressions.put("email", "^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
            regExpressions.put("string", "^[a-zA-Z\\s]*$");
            regExpressions.put("aadhaar", "^[1-9]{1}[0-9]{11}$");
            regExpressions.put("wholenumber1", "^[1-9][0-9]*$");
            regExpressions.put("gstin", "^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
            regExpressions.put("cust_password", "^[\\S]{6,}$");
            regExpressions.put("phone", "^[0-9]*$");
            regExpressions.put("pan", "^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
            regExpressions.put("decimal", "^[0-9]+(\\.([0-9]{1,2}))?$");
            regExpressions.put("ifsc", "^[A-Z]{4}0[A-Z0-9]{6}$");
            regExpressions.put("prprefix", "^[A-Z]{4}$");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return regExpressions.optString(name, "[\\s\\S]*");
    }

    /** A snackbar at the top of the form. */
    public void showError(String message)
    {
        // Snackbar.make takes the given CoordinatorLayout as the parent, so the snackbar view's
        // params are CoordinatorLayout.LayoutParams and the cast below holds.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        CoordinatorLayout.LayoutParams par = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        // Gravity TOP moves the snackbar from its default place at the bottom to the top of the
        // layout.
        par.gravity = Gravity.TOP;
        snackbarView.setLayoutParams(par);
        snackbar.show();
    }

    /**
     * Confirm handler (through api.ClickDispatcher): checks the network, validates every field, then
     * sends [mobile, user type, activation code, user id, customer id, merchant id, form].
     */
    public void onClick(View v)
    {
        // The dispatcher may route other views here; only the confirm button starts a send.
        if (v != confirmButton)
        {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, or one that is neither connected nor connecting, the send stops
        // here before any field is validated or written.
        if (info == null || !info.isConnectedOrConnecting())
        {
            SnackbarUtils.showSnackbar(confirmButton, "You are offline. Please turn on the network for authentication", Snackbar.LENGTH_LONG, "Action", null);
            return;
        }
        for (String key : fieldKeys)
        {
            // Stops at the first failing field in fieldKeys order, so only one error shows at a
            // time.
            if (!validateField(key))
            {
                return;
            }
        }
        // The button is disabled and the dialog shown before the request, so a second tap can't
        // start another send; onPostExecute restores both.
        confirmButton.setEnabled(false);
        progressDialog = ProgressDialog.show(this, "", "Loading...", true);

        // Seven entries in a fixed order; formData goes last, with each cv as validateField left
        // it: ids for lists and "1" or "0" for switches.
        JSONArray postArray = new JSONArray();
        postArray.put(mobileNumber);
        postArray.put(userType);
        postArray.put(activationCode);
        postArray.put(userId);
        postArray.put(customerId);
        postArray.put(merchantId);
        postArray.put(formData);
        String postParams = "";
        try
        {
            // The array is URL-encoded, placed under "c", and the wrapper is encoded again.
            JSONObject jsonObject = new JSONObject();
            // Worked through: a space in the form becomes "+" here and a quote becomes "%22"; the
            // second encode turns those into "%2B" and "%2522".
            jsonObject.put("c", URLEncoder.encode(postArray.toString(), "UTF-8"));
            postParams = URLEncoder.encode(jsonObject.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException | JSONException e)
        {
            // If either step throws, postParams stays "" and that empty body is still sent.
            e.printStackTrace();
        }
        // UrlBuilder only joins the two strings, so the base address supplies everything before
        // the query.
        String postURL = UrlBuilder.build(new ApiConfig().baseUrl, "?action=N3105db850de1788d22389d7aa19a80eb_3");
        // The task receives the URL and then the body, as params[0] and params[1].
        new RegistrationTask().execute(postURL, postParams);
    }

    /**
     * Posts the encoded form on a background thread; on success stores the configuration and the
     * new user, then opens the next screen.
     */
    public class RegistrationTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Runs off the main thread; the reply comes back as text, and onPostExecute treats
            // null or "0" as failure.
            return new ApiClient().post(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // No reply, or the bare "0", ends the send: the dialog closes, the button comes back,
            // and the form is left as it is for another try.
            if (result == null || "0".equals(result))
            {
                Toast.makeText(merchantRegistrationDetailsActivity.this, "something went wrong try again..", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                confirmButton.setEnabled(true);
                return;
            }
            try
            {
                // The reply is a JSON array whose first object carries "s" (success), "m"
                // (message) and, on success, the user's keys that saveUser reads.
                JSONArray response = new JSONArray(result);
                if (response.length() == 0)
                {
                    return;
                }
                JSONObject json_data = response.getJSONObject(0);
                String message = json_data.optString("m", "");
                // getBoolean throws when "s" is missing, which goes to the catch below and leaves
                // the button re-enabled.
                if (json_data.getBoolean("s"))
                {
                    // A missing is_admin counts as false, which leads to the home page; true leads
                    // to the splash screen.
                    boolean isAdmin = json_data.optBoolean("is_admin", false);
                    // saveUser runs before the next screen starts; if it throws, no screen opens
                    // and the catch below re-enables the button.
                    saveUser(json_data);
                    Intent intent = new Intent(merchantRegistrationDetailsActivity.this,
                            isAdmin ? SplashScreenActivity.class : homePageActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(merchantRegistrationDetailsActivity.this);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setCancelable(false);
                    // setCancelable(false) leaves OK as the only way out of the dialog; its
                    // listener receives this task.
                    alertDialogBuilder.setPositiveButton("OK", new RegistrationAlertListener(this));
                    alertDialogBuilder.show();
                }
                // The message also shows as a snackbar, on success or failure, whenever it isn't
                // empty.
                if (!"".equals(message))
                {
                    SnackbarUtils.showSnackbar(confirmButton, message, Snackbar.LENGTH_LONG, "Action", null);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Runs for every reply that parses, including success just after finish().
            confirmButton.setEnabled(true);
            progressDialog.dismiss();
        }
    }

    /**
     * As for a customer: the one configurations row takes the form's state, district and taluk where
     * it holds "-1" (not set), and the new user becomes the active users row.
     */
    public void saveUser(JSONObject json_data) throws JSONException
    {
        String[] territory = { "-1", "-1", "-1" };
        String[] territoryKeys = { "merchant_state", "merchant_district", "merchant_taluk" };
        String masterDataFlag = "", lastSynced = "", pincode = "";
        // Only the first row is read; with no row, flag, lastsync and pincode stay "" and all
        // three territory values come from the form.
        Cursor cursor = database.rawQuery("SELECT masterdata_flag,lastsync,state,district,taluk,pincode FROM configurations", null);
        boolean hasRow = cursor.moveToFirst();
        if (hasRow)
        {
            masterDataFlag = cursor.getString(0);
            lastSynced = cursor.getString(1);
            pincode = cursor.getString(5);
        }
        for (int i = 0; i < 3; i++)
        {
            // Keeps the stored value unless it is "-1"; for example, stored state "12" with
            // district and taluk "-1", and form cv "45" and "300", gives 12, 45, 300.
            territory[i] = hasRow ? cursor.getString(2 + i) : "-1";
            if ("-1".equals(territory[i]))
            {
                // This cv is the id text validateField stored, and toInt turns a non-number into
                // 0; a form without that key makes saveUser throw.
                territory[i] = "" + toInt(formData.getJSONObject(territoryKeys[i]).optString("cv", "0"));
            }
        }
        cursor.close();
        // Deleting and then inserting keeps configurations at one row; the values are positional,
        // so they must follow the table's column order.
        database.execSQL("delete from configurations");
        database.execSQL("INSERT INTO configurations VALUES(?,?,?,?,?,?)",
                new Object[] { masterDataFlag, lastSynced, territory[0], territory[1], territory[2], pincode });

        // Each getString or getInt on the reply throws if its key is missing; configurations has
        // already been rewritten by then, so such a reply leaves the new configurations row with
        // no users row.
        String mid = json_data.getString("mid");
        // Contact name and pincode come from formData's validated cv; a missing field gives "" and
        // 0.
        String contactName = formData.has("merchant_contactname") ? formData.getJSONObject("merchant_contactname").optString("cv", "") : "";
        // In the users insert below, status 1 and activation_status '1' are fixed. The reply's mid
        // fills both merchant_id and def_merchant_id, and customer_id comes from the reply's cid,
        // not from customerId.
        int pincodeInt = formData.has("merchant_pincode") ? toInt(formData.getJSONObject("merchant_pincode").optString("cv", "0")) : 0;
        // users columns: userid, username, password, usertype, displayname, apikey, mobpin, status,
        // activation_code, mobile_no, remember, sync, lastsync, hskey, activation_status, bg_gender,
        // customer_id, merchant_id, def_merchant_id, pincode.
        database.execSQL("INSERT INTO users VALUES(?,?,'',?,?,?,?,1,?,?,0,0,'',?,'1','',?,?,?,?)", new Object[] {
                json_data.getInt("i"),
                mobileNumber,
                userType,
                contactName,
                json_data.getString("k"),
                json_data.getString("p"),
                activationCode,
                mobileNumber,
                json_data.getString("hsk"),
                json_data.getString("cid"),
                mid,
                mid,
                pincodeInt
        });
    }

    /*Fills a spinner from userdefinedtypes under parent type typeId and preselects selectedTypeId.*/
    public void populateSpinner(Spinner spinner, String fieldLabel, int typeId, int selectedTypeId)
    {
        // Row 0 is the placeholder, and selectedId takes the list size before each add, which is
        // the index the matched row will get. For example, rows A (rel 4) and B (rel 7) with
        // selectedTypeId 7 give [placeholder, A, B] and select 2; 0 or no match keeps the
        // placeholder.
        int selectedId = 0;
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("--Select " + fieldLabel + "--");
        // The id is bound as a parameter, not written into the SQL text; rows appear in the order
        // the query returns them.
        Cursor cursor = database.rawQuery("SELECT udt_desc,rel_typeid FROM userdefinedtypes where par_typeid=?",
                new String[] { String.valueOf(typeId) });
        while (cursor.moveToNext())
        {
            if (selectedTypeId > 0 && selectedTypeId == cursor.getInt(1))
            {
                selectedId = spinnerArray.size();
            }
            spinnerArray.add(cursor.getString(0));
        }
        cursor.close();
        setSpinnerItems(spinner, spinnerArray, selectedId);
    }

    /*Lists the territories of one level below the parent chosen in the form (states under 1).*/
    public void loadTerritorySpinner(Spinner spinner, String fieldLabel, int level, String currentValue, String key)
    {
        int selectedId = 0;
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("--Select " + fieldLabel + "--");
        // States are listed under parent "1"; district and taluk use the parent field's current
        // cv, which a choice in the parent list updates through TerritorySelectListener.
        String parentId = "1";
        try
        {
            if ("merchant_district".equals(key))
            {
                parentId = formData.getJSONObject("merchant_state").getString("cv");
            }
            else if ("merchant_taluk".equals(key))
            {
                parentId = formData.getJSONObject("merchant_district").getString("cv");
            }
        }
        catch (JSONException e)
        {
            // A missing parent field gives "0", and the list then holds whatever rows have parent
            // 0.
            parentId = "0";
        }
        // A cv that isn't a number gives 0, which preselects nothing.
        int current = toInt(currentValue);
        Cursor cursor = database.rawQuery("SELECT ter_name,ter_id FROM territorydetails where ter_typeid=? and parent_terid=?",
                new String[] { String.valueOf(level), parentId });
        while (cursor.moveToNext())
        {
            if (current > 0 && current == cursor.getInt(1))
            {
                selectedId = spinnerArray.size();
            }
            spinnerArray.add(cursor.getString(0));
        }
        cursor.close();
        setSpinnerItems(spinner, spinnerArray, selectedId);
    }

    public void setSpinnerItems(Spinner spinner, ArrayList<String> items, int selectedId)
    {
        // A new adapter is built on each load, so a reload replaces both the items and the
        // selection.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Index 0 is the placeholder whenever nothing matched.
        spinner.setSelection(selectedId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // As on the customer form, Back does not leave the form half filled.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Returning true consumes Back; every other key gets the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
