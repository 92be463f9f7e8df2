/*
 * Shows a customer registration form whose field definitions come from a JSON string saved in the
 * "propsdetails" preferences, and submits it to the server. onCreate parses that JSON into
 * formData, marks required labels, looks up the branch name in the local SQLite database, and
 * fills text fields and spinners from each field's "cv" value. Choosing a state or district
 * cascades into reloading the district or taluk spinner from territorydetails. The confirm click
 * runs validateField over fieldKeys, which writes each accepted value back into "cv", then posts
 * the encoded form through SubmitRegistrationTask. On success, that task rewrites the
 * configurations row, inserts a users row built from the reply, closes the database and opens the
 * next screen.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

import base.BaseActivity;
import util.MessageBuilder;
import util.UrlBuilder;
import api.AgriDatabaseHelper;
import api.ApiClient;
import api.ApiConfig;
import api.AppPrefs;
import api.BooleanUtils;
import api.ClickDispatcher;
import api.SnackbarUtils;

/**
 * formData and database are shared by onCreate, the spinner listeners, validateField, onClick and
 * the inner task, so every step reads and writes the same form state.
 */
public class userRegisterDetailsActivity extends BaseActivity 
{
    public static final int DEFAULT_ZERO = 0;
	    public CoordinatorLayout coordinatorLayout;
	    /**
	     * Filled from the server reply's "is_admin" flag on success, and decides which screen
	     * opens after registration.
	     */
	    public Boolean isAdmin = false;
	    /**
	     * Created in onClick just before the request is sent, and dismissed in onPostExecute.
	     */
	    public ProgressDialog progressDialog = null;
	    public Button confirmButton;
	    public SQLiteDatabase database;
	    /**
	     * Raw JSON text of the form definition, read from the "propsdetails" preferences and
	     * parsed into formData.
	     */
	    public String propsDetails ="";
	    public String branchName = "";
	    /**
	     * Holds the territory id last resolved by either the state listener or the district
	     * listener.
	     */
	    public int stateId;
	    public EditText branchInput;
	    public String merchantId="";
	    public Boolean isValid = false;
	    public String mobileNumber="";
	    public int userId=0;
	    public int userType=0;
	    public String customerName="";
	    public String customerGender="";
	    public String customerId = "";
	    public String activationCode="";
	    public Spinner stateSpinner;
	    public Spinner districtSpinner;
	    public Spinner talukSpinner;
	    /**
	     * 0 means no branch is known; a non-zero value is written into the branch field's "cv"
	     * before submitting.
	     */
	    public int branchId=0;
	    /**
	     * Each key maps to an object whose "ft" is the field type, "p" a pattern name, "r" the
	     * required flag, "ptid" the prefill type id, and "cv" the current value sent to the
	     * server.
	     */
	    public JSONObject formData = new JSONObject();
    /**
     * The order here sets both the fill order in onCreate and the validation order in onClick,
     * where the first failing field stops the check.
     */
    public String[] fieldKeys = { "customer_name", "customer_gender", "customer_branch", "customer_email", "customer_address", "customer_district", "customer_taluk", "customer_state", "customer_pincode", "customer_location" };

	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_user_register_details);
	    confirmButton = (Button)findViewById(R.id.btn_customerconfirm);
	    TextView nameLabel = (TextView)findViewById(R.id.customer_name_label);
	    TextView genderLabel = (TextView)findViewById(R.id.customer_gender_label);
	    TextView branchLabel = (TextView)findViewById(R.id.customer_branch_label);
	    TextView emailLabel = (TextView)findViewById(R.id.customer_email_label);
	    TextView addressLabel = (TextView)findViewById(R.id.customer_address_label);
	    TextView districtLabel = (TextView)findViewById(R.id.customer_district_label);
	    TextView talukLabel = (TextView)findViewById(R.id.customer_taluk_label);
	    TextView stateLabel = (TextView)findViewById(R.id.customer_state_label);
	    TextView pincodeLabel = (TextView)findViewById(R.id.customer_pincode_label);
	    TextView locationLabel = (TextView)findViewById(R.id.customer_location_label);

	    coordinatorLayout = (CoordinatorLayout) findViewById(R.id.c1);

	    EditText nameInput = (EditText)findViewById(R.id.customer_name);
	    Spinner genderSpinner = (Spinner)findViewById(R.id.customer_gender);
	    branchInput = (EditText)findViewById(R.id.customer_branch);
	    EditText emailInput = (EditText)findViewById(R.id.customer_email);
	    /*Edit Text captures Address input for the form.*/
	    EditText addressInput = (EditText)findViewById(R.id.customer_address);
	    /*Territory spinner loads District options and submits the selected value.*/
	     districtSpinner = (Spinner)findViewById(R.id.customer_district);
	    /*Territory spinner loads Taluk options and submits the selected value.*/
	     talukSpinner = (Spinner)findViewById(R.id.customer_taluk);
	    /*Territory spinner loads State options and submits the selected value.*/
	     stateSpinner = (Spinner)findViewById(R.id.customer_state);
	    /*Edit Text captures Pincode input for the form.*/
	    EditText pincodeInput = (EditText)findViewById(R.id.customer_pincode);
	    /*Edit Text captures Location input for the form.*/
	    EditText locationInput = (EditText)findViewById(R.id.customer_location);
		
		confirmButton.setOnClickListener(new ClickDispatcher(this) );
	    
	    // The database opened here stays open for the life of the screen and is closed only after
	    // a successful registration.
	    database = this.openOrCreateDatabase("erp_agri", MODE_PRIVATE, null);

		// Clears the "homepage" preferences every time this screen is created.
		SharedPreferences localSharedPreferences = getSharedPreferences("homepage", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();
		localEditor.clear();
		localEditor.apply();

		SharedPreferences marchentPreference = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor marchentEditor = marchentPreference.edit();

		// A branch stored under "merchant_id1" takes priority; the form JSON's branch is used only
		// when this reads 0.
		branchId = marchentPreference.getInt("merchant_id1", 0);
		String existingBranchName = marchentPreference.getString("branch_name", "");


		SharedPreferences propsdetails = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor propsDetailsEditor = propsdetails.edit();

		// These stored identity values are sent as the leading entries of the post array in
		// onClick.
		propsDetails = propsdetails.getString("propsdetails", "");
		customerId = propsdetails.getString("customer_id", "");
		userType  = propsdetails.getInt("user_type", 0);
		mobileNumber = propsdetails.getString("mobile_number", "");
		merchantId = propsdetails.getString("merchant_id", "");
		userId  = propsdetails.getInt("user_id", 0);
		activationCode = propsdetails.getString("activation_code", "");

		try
		{
		    // If the stored string is empty or not valid JSON, the constructor throws, formData
		    // keeps its empty object, and each later lookup fails and is caught on its own.
		    formData = new JSONObject(this.propsDetails);
			customerName = formData.getJSONObject("customer_name").getString("cv");
			if(branchId==0)
			{
			    branchId=formData.getJSONObject("customer_branch").getInt("cv");
			}
			customerGender = formData.getJSONObject("customer_gender").getString("cv");
		}
		catch ( JSONException e )
		{
		    e.printStackTrace();
		}
	    
	    /*Required fields get a "*" appended to their label.*/
	    for(int i=0; i<fieldKeys.length; i++)
	    {	
			String mKey = fieldKeys[i];
			String mKeyVal = fieldKeys[i] + "_label";
			JSONObject fieldInfo = null;
			try
			{
			    fieldInfo = formData.getJSONObject(mKey);
				boolean isFieldRequired = fieldInfo.getBoolean("r");
				// getIdentifier returns 0 when no view id named "<key>_label" exists, which the
				// check below skips.
				int resourceId = this.getResources().getIdentifier(mKeyVal, "id", this.getPackageName());
		        if(isFieldRequired&&resourceId >0)
		        {
			        TextView fieldLabel = (TextView)findViewById(resourceId);
			        fieldLabel.setText(fieldLabel.getText().toString()+"*");
		        }
			}
			catch ( JSONException e )
			{
			    e.printStackTrace();
			}
	    }

		// Tapping the branch field saves formData before leaving. Each passing validateField call
		// copies the on-screen name or gender into "cv" first, so those values survive the trip.
		// commit writes synchronously, so the data is stored before the next screen starts.
		branchInput.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
	                    isValid =validateField("customer_name");
	                    isValid =validateField("customer_gender");
	                	SharedPreferences propsdetails = getApplicationContext().getSharedPreferences("propsdetails", Context.MODE_PRIVATE);
	                	SharedPreferences.Editor propsDetailsEditor = propsdetails.edit();
	                	propsDetailsEditor.putString("propsdetails", formData.toString());
	            		propsDetailsEditor.commit();
	            		Intent intent = new Intent(userRegisterDetailsActivity.this, merchantActivity.class);
                	    startActivity(intent);
                    }
                }
      );

		// When a real state is chosen, its level-2 territory id is stored in customer_state "cv"
		// before the district spinner is reloaded. loadTerritorySpinner reads that "cv" as the
		// parent id. For example, a state with ter_id 7 gives the district query "ter_typeid=3 and
		// parent_terid=7".
		stateSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected( AdapterView < ? > parent, View view, int position, long id )
                    {
	                    String selectedName = stateSpinner.getSelectedItem().toString();
	                    boolean hasSelected = (!"--Select state--".equals(selectedName));
	                    String customerDist = "";
	                    String distCV = "";
	                    try
	                    {
	                        new AppPrefs();
	                        // The label is used to build the district placeholder, and the saved
	                        // district "cv" is the entry to preselect.
	                        customerDist = AppPrefs.getFieldLabels().getString("customer_district");
	                        distCV = formData.getJSONObject("customer_district").getString("cv");
	                    }
	                    catch ( JSONException e )
	                    {
	                        e.printStackTrace();
	                    }
					    if(hasSelected)
					    {
						    stateId = new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(database, selectedName, 2);
							try
							{
							    formData.getJSONObject("customer_state").put("cv", stateId);
							}
							catch ( JSONException e )
							{
							    e.printStackTrace();
							}
						    loadTerritorySpinner(districtSpinner, customerDist, 3, distCV, "customer_district");
					    }
                    }

                    @Override
                    public void onNothingSelected( AdapterView < ? > parent )
                    {

                    }
                }
        );

	    // Does the same for districts as the state listener: the level-3 id goes into
	    // customer_district "cv", which then becomes the parent id for the level-4 taluk list.
	    districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		    {
			    String selectedDistrict = districtSpinner.getSelectedItem().toString();
			    boolean hasSelected = (!"--Select district--".equals(selectedDistrict));
			    String customerTaluk = "";
			    String talukCV = "";
			    try
			    {
				    new AppPrefs();
				    customerTaluk = AppPrefs.getFieldLabels().getString("customer_taluk");
				    talukCV = formData.getJSONObject("customer_taluk").getString("cv");
			    }
			    catch ( JSONException e )
			    {
				    e.printStackTrace();
			    }
			    if(hasSelected)
			    {
				    stateId = new AgriDatabaseHelper(getApplicationContext()).getTerritoryId(database, selectedDistrict, 3);
				    try
				    {
					    formData.getJSONObject("customer_district").put("cv", stateId);
				    }
				    catch ( JSONException e )
				    {
					    e.printStackTrace();
				    }
				    loadTerritorySpinner(talukSpinner, customerTaluk, 4, talukCV, "customer_taluk");
			    }
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent)
		    {

		    }
	    });

	    // Looks up the branch name stored as merchantmeta property 5 for branchId; if several rows
	    // come back, the last row's name wins.
	    String branchQuery = MessageBuilder.of("select mc.merchant_id,mcm.prop_value mcm_branchname " +
			    " from merchants mc left join merchantmeta mcm on mc.merchant_id=mcm.rel_fieldid and mcm.rel_propid=5" +
			    " where mc.merchant_id='").append(branchId).append("'").toString();

	    Cursor branchcursor = database.rawQuery(branchQuery, null);
	    int branchcount = branchcursor.getCount();
	    if(branchcount!=0)
	    {
		    String lastBranchName="";
		    while(branchcursor.moveToNext())
		    {
			    lastBranchName=branchcursor.getString(1);
			    branchName=lastBranchName;
		    }
		    try
		    {
			    // The branch "cv" becomes the readable name only when one was found; onClick later
			    // replaces it with branchId whenever that is non-zero.
			    if(!"".equals(lastBranchName))
			    {
				    formData.getJSONObject("customer_branch").put("cv",lastBranchName);
			    }
		    }
		    catch ( JSONException e )
		    {
			    e.printStackTrace();
		    }
	    }
	    branchInput.setText(branchName);

	    /*Fills every form field with its current value.*/
	    for(int i=0; i<fieldKeys.length; i++)
	    {
		    String mKey = fieldKeys[i];
		    String mKeyVal = fieldKeys[i];
		    JSONObject fieldInfo = null;
		    try
		    {
			    // A key missing from formData gets an empty object, whose getInt("ft") throws, so
			    // that field is skipped rather than filled.
			    if(formData.has(mKey))
			    {
				    fieldInfo = formData.getJSONObject(mKey);
			    }
			    else
			    {
				    fieldInfo = new JSONObject();
			    }
			    String fieldType = ""+fieldInfo.getInt("ft");
			    String questionText = ""+fieldInfo.getString("p");
			    boolean isFieldRequired = fieldInfo.getBoolean("r");
			    int prefillFieldType = fieldInfo.getInt("ptid");
			    String fieldLabel = "";
				new AppPrefs();
			    if(AppPrefs.getFieldLabels().has(mKey))
			    {
				    fieldLabel = AppPrefs.getFieldLabels().getString(mKey);
			    }
			    int resourceId = this.getResources().getIdentifier(mKeyVal, "id", this.getPackageName());
			    String cv = ""+fieldInfo.getString("cv");
			    // Chooses how to fill the field: a spinner with a prefill type lists user-defined
			    // types; a spinner with ptid 0 lists territories by key (state level 2, district
			    // 3, taluk 4); a text field gets its "cv" directly. Other field types are not
			    // filled here.
			    if(Integer.parseInt(fieldType)==2&&prefillFieldType>0)
			    {
					AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
				    populateSpinner((Spinner)findViewById(resourceId), fieldLabel, prefillFieldType, Integer.parseInt(cv));
			    }
			    else if(Integer.parseInt(fieldType)==2&&prefillFieldType==0 && "customer_state".equals(mKey))
			    {
				    // For the state key, loadTerritorySpinner uses parent id "1", so this lists
				    // the level-2 territories under parent 1.
				    loadTerritorySpinner((Spinner)findViewById(resourceId), fieldLabel, 2, cv, mKey);
			    }
			    else if(Integer.parseInt(fieldType)==2&&prefillFieldType==0 && "customer_district".equals(mKey))
			    {
				    loadTerritorySpinner((Spinner)findViewById(resourceId), fieldLabel, 3, cv, mKey);
			    }
			    else if(Integer.parseInt(fieldType)==2&&prefillFieldType==0 && "customer_taluk".equals(mKey))
			    {
				    loadTerritorySpinner((Spinner)findViewById(resourceId), fieldLabel, 4, cv, mKey);
			    }
			    else if(Integer.parseInt(fieldType)==1)
			    {
				    EditText editInput = (EditText)findViewById(resourceId);
				    editInput.setText(cv);
			    }
		    }
		    catch ( JSONException e )
		    {
			    e.printStackTrace();
		    }
			isValid=true;
	    }
	}
	


	/*Local validation keeps invalid input off the server.*/
	public final boolean validateField(String fieldName)
	{
		// Returns false only when a required or pattern error is found. A JSONException, such as a
		// missing key or an unknown pattern name, is caught and leaves the result true without
		// writing "cv". The field's view is found by an id equal to the field key, for example
		// R.id.customer_email.
		int fieldType,prefillFieldType;
		boolean bValidate = true;

		try
		{
			String fieldId = fieldName, errType = "";
			JSONObject fieldInfo = formData.has(fieldId) ? formData.getJSONObject(fieldId) : new JSONObject();
			fieldType = fieldInfo.getInt("ft");
			String regExp =fieldInfo.getString("p");
			boolean isFieldRequired = fieldInfo.getBoolean("r");
			prefillFieldType =fieldInfo.getInt("ptid");

			boolean isEditable =fieldInfo.getBoolean("e");
			String prefillValue = fieldInfo.getString("pv");
			String fieldLabel = "";
			new AppPrefs();
			if(AppPrefs.getFieldLabels().has(fieldId))
			{
				fieldLabel = AppPrefs.getFieldLabels().getString(fieldId);
			}

			String errMsg = "";
			int resourceId = this.getResources().getIdentifier(fieldId, "id", this.getPackageName());
			EditText mEditText = null;
			Spinner mSpinner = null;
			String fieldVal = "";
			/*Field types: 1 text, 2 spinner, 3 date, 4 switch.*/
			if(fieldType==1||fieldType==3)
			{
				mEditText = (EditText)findViewById(resourceId);
				fieldVal = mEditText.getText().toString();
			}
			if(fieldType==2)
			{
				mSpinner = (Spinner)findViewById(resourceId);
				fieldVal = mSpinner.getSelectedItem().toString();
			}
			// Flags a required field whose text is empty, or whose spinner shows a bare
			// "--label--" entry; values containing "--Select" are left to the check below.
			if(!fieldVal.contains("--Select")&&isFieldRequired&&((fieldType==1||fieldType==3 )&&"".equals(fieldVal)|| fieldType==2 &&("--"+fieldLabel+"--").equals(fieldVal)))
			{
				errType = "r";
			}
			if(fieldType==4)
			{
				Switch mSwitch = (Switch)findViewById(resourceId);
				fieldVal = mSwitch.isChecked() ? "1" : "0";
			}
			// The placeholder text "--Select <label>--" matches the first entry that
			// populateSpinner and loadTerritorySpinner add, so a spinner left on index 0 counts as
			// empty.
			if(isFieldRequired&&((fieldType==1||fieldType==3)&&"".equals(fieldVal)|| fieldType==2 &&("--Select "+fieldLabel+"--").equals(fieldVal)))
			{
				errType = "r";
			}
			else if(!"".equals(fieldVal))
			{
				// "p" names a key in the table below. For example, p "pin" with the value "56001"
				// fails ^[0-9]{6}$, giving a pattern error shown as "Invalid " plus the label.
				if(!"".equals(regExp)&&fieldType==1)
				{
					JSONObject regExpressions = new JSONObject();
					try
					{
						regExpressions.put("mobile","^[0-9]{10}$");
						regExpressions.put("address","[A-Za-z0-9'.\\-\\s,]+");
						regExpressions.put("pin","^[0-9]{6}$");
						regExpressions.put("address","[A-Za-z0-9'.\\-\\s,]+");
						regExpressions.put("email","^[_a-z0-9]+(.[_a-z0-9]+)*@[a-z0-9-]+(.[a-z0-9-]+)*(.[a-z]{2,})$");
						regExpressions.put("string","^[a-zA-Z\\s]*$");
						regExpressions.put("aadhaar","^[1-9]{1}[0-9]{11}$");
						regExpressions.put("wholenumber1","^[1-9][0-9]*$");
						regExpressions.put("gstin","^[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z]{1}[1-9A-Z]{1}Z[0-9A-Z]{1}$");
						regExpressions.put("cust_password","^[\\S]{6,}$");
						regExpressions.put("phone","^[0-9]*$");
						regExpressions.put("pan","^[A-Z]{5}[0-9]{4}[A-Z]{1}$");
						regExpressions.put("decimal","^[0-9]+(\\.([0-9]{1,2}))?$");
						regExpressions.put("ifsc","^[A-Z]{4}0[A-Z0-9]{6}$");
						regExpressions.put("prprefix","^[A-Z]{4}$");
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
					if(!fieldVal.matches(regExpressions.getString(regExp)))
					{
						errType = "p";
					}
				}
				else if(fieldType==3)
				{
					// A non-empty message from validateDateOfBirth becomes the shown error text.
					errMsg = validateDateOfBirth(fieldVal,fieldType);
					if( !"".equals(errMsg))
					{
						errType = "p";
					}
				}
			}
			// On success, text and date values are stored as typed and switches as "1" or "0".
			// Spinner text is mapped back to its database id; any other field type returns true
			// without storing anything.
			if("".equals(errType))
			{
				/*Spinner values are stored as their type or territory id.*/
				if(fieldType==1||fieldType==3)
				{
				    //Do nothing
				}
				else if(fieldType==2||fieldType==4)
				{
					if(fieldType==2 && prefillFieldType>0)
					{
						AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
						// The chosen description is converted back to the rel_typeid of its
						// userdefinedtypes row under this prefill type.
						int typeId = databaseHelper.getUserDefinedTypeId(database, fieldVal, prefillFieldType);
						fieldVal = ""+typeId;
					}
					if(fieldType==2 && prefillFieldType==0 && "customer_state".equals(fieldName))
					{
						AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
						// The state, district and taluk names are resolved at territory levels 2,
						// 3 and 4 respectively.
						int stateId = databaseHelper.getTerritoryId(database, fieldVal, 2);
						fieldVal = ""+stateId;
					}
					if(fieldType==2 && prefillFieldType==0 && "customer_district".equals(fieldName))
					{
						AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
						int distId = databaseHelper.getTerritoryId(database, fieldVal, 3);
						fieldVal = ""+distId;
					}
					if(fieldType==2 && prefillFieldType==0 && "customer_taluk".equals(fieldName))
					{
						AgriDatabaseHelper databaseHelper = new AgriDatabaseHelper(getApplicationContext());
						int talukId = databaseHelper.getTerritoryId(database, fieldVal, 4);
						fieldVal = ""+talukId;
					}
				}
				else
				{
					return true;
				}
				// The value stored here is what onClick later sends inside formData.
				fieldInfo.put("cv", fieldVal);
				bValidate = true;
			}
			else if("r".equals(errType))
			{
				if(fieldType==1)
				{
					mEditText.setError(fieldLabel+" required");
					Snackbar snackbar = Snackbar
						    .make(coordinatorLayout, fieldLabel+" required", Snackbar.LENGTH_LONG);
					View snackbarView = snackbar.getView();
					ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
					CoordinatorLayout.LayoutParams par = (CoordinatorLayout.LayoutParams) params;
					par.gravity = Gravity.TOP;
					snackbarView.setLayoutParams(par);
					snackbar.show();
				}
				else
				{
					Snackbar snackbar = Snackbar
				      .make(coordinatorLayout, fieldLabel+" required", Snackbar.LENGTH_LONG);
					View snackbarView = snackbar.getView();
					ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
					CoordinatorLayout.LayoutParams par = (CoordinatorLayout.LayoutParams) params;
					par.gravity = Gravity.TOP;
					snackbarView.setLayoutParams(par);
					snackbar.show();
				}
				bValidate = false;
			}
			// Pattern errors fall back to "Invalid <label>" when no date message exists. Only text
			// and date fields show the message, but the field still fails either way.
			if("p".equals(errType))
			{
				if("".equals(errMsg))
				{
					errMsg = "Invalid "+fieldLabel;
				}
				if(fieldType==1||fieldType==3)
				{
					mEditText.setError(errMsg);
					Snackbar snackbar = Snackbar.make(coordinatorLayout, errMsg, Snackbar.LENGTH_LONG);
					View snackbarView = snackbar.getView();
					ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
					CoordinatorLayout.LayoutParams par = (CoordinatorLayout.LayoutParams) params;
					par.gravity = Gravity.TOP;
					snackbarView.setLayoutParams(par);
					snackbar.show();
				}
				bValidate = false;
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	    return bValidate;
	}

/**
 * Inner, non-static task, so it can reach formData, database, confirmButton and progressDialog.
 * params[0] is the URL and params[1] the already encoded body.
 */
public class SubmitRegistrationTask extends AsyncTask<String, Void, String>
{

	@Override
	protected String doInBackground ( String... params )
	{
		String url = params[0];

		String postData = params[1];
			ApiClient httpHandler = new ApiClient();
			return httpHandler.post(url, postData );
	}

	@Override
	protected void onPostExecute(String result)
	{
		// A null or "0" reply is treated as failure: it shows a toast, closes the dialog and
		// enables the button again.
		if(result ==null || "0".equals(result) )
		{
			Toast.makeText(userRegisterDetailsActivity.this, "something went wrong try again..",Toast.LENGTH_SHORT).show();
			progressDialog.dismiss();
			confirmButton.setEnabled(true);
		}
		else
		{
		    try
		    {
			    JSONArray response = new JSONArray(result);
			    // The reply is a JSON array whose first object holds "s" (status) and optionally
			    // "m" (message). An empty array counts as a failed request.
			    if(response.length()!=0)
			    {
				    JSONObject json_data = response.getJSONObject(0);
				    boolean status = json_data.getBoolean("s");
				    String message = json_data.has("m") ? json_data.getString("m") : "";
					if(status)
					{
						isAdmin = json_data.has("is_admin") ? json_data.getBoolean("is_admin") : false;
						// getInt accepts numeric strings, so "cv" values stored as text such as
						// "560001" still read as ints. An empty or non-numeric value throws and
						// lands in the catch below.
						int custzipInt=formData.getJSONObject("customer_pincode").getInt("cv");
						int stateInt=formData.getJSONObject("customer_state").getInt("cv");
						int distInt=formData.getJSONObject("customer_district").getInt("cv");
						int talukInt=formData.getJSONObject("customer_taluk").getInt("cv");

						// A territory column holding "-1" is unset and takes the value from the
						// form, so a saved state of "-1" with form state 7 becomes "7". A saved
						// value other than "-1" is kept.
						String strConfigDetails = "SELECT masterdata_flag,lastsync,state,district,taluk,pincode FROM configurations";

						Cursor cursor = database.rawQuery(strConfigDetails, null);

						String masterDataFlag,lastSynced,state,district,taluk,pincode ;
						masterDataFlag="";
						lastSynced="";
						state="-1";
						district="-1";
						taluk="-1";
						pincode = "";
						if(cursor.moveToFirst())
						{
						    masterDataFlag=cursor.getString(0);
						    lastSynced=cursor.getString(1);
						    if("-1".equals(cursor.getString(2)))
						    {
							    state=""+stateInt;
						    }
						    else
						    {
							    state=cursor.getString(2);
						    }
						    if("-1".equals(cursor.getString(3)))
						    {
							    district=""+distInt;
						    }
						    else
						    {
							    district=cursor.getString(3);
						    }
						    if("-1".equals(cursor.getString(4)))
						    {
							    taluk=""+talukInt;
						    }
						    else
						    {
							    taluk=cursor.getString(4);
						    }
						    pincode=cursor.getString(5);
						}
						cursor.close();
						// Replaces the single configurations row. If no row existed before, the
						// defaults ("-1" territories and empty strings) are written instead.
						database.execSQL("delete from configurations");

						String insertconfig="INSERT INTO configurations VALUES('"+masterDataFlag +"','"+ lastSynced+"','"+state+"','"+district+"','"+taluk+"','"+pincode+"');";
						database.execSQL(insertconfig);

						// The 14 "?" placeholders, among 20 positional columns, are bound in the
						// order of the array below. That order and the users table's column order
						// must stay in step.
						String insertusers="INSERT INTO users VALUES("+
							        "?," +
								    "?,"+
								    "''," +
								    "?,"+
								    "?," +
								    " ?,"+
								    "?,"+
									"1,"+
								    "?,"+
								    "?,"+
								    "0,"+
								    "0," +
									" '', " +
								    "?, "+
								    "'1',"+
								    "?," +
								    "?,"+
								    "?,"+
								    "?,"+
								    "?"+
							   ");";
						database.execSQL(insertusers, new Object[] {
								json_data.getInt("i"),
								mobileNumber,
								userType,
								customerName,
								json_data.getString("k"),
								json_data.getString("p"),
								mobileNumber,
								mobileNumber,
								json_data.getString("hsk"),
								customerGender,
								json_data.getString("cid"),
								json_data.getString("mid"),
								String.valueOf(branchId),
								String.valueOf(custzipInt)
						});
						// Closing the database here means this activity cannot run another query
						// afterwards; it leaves for the next screen right away.
						database.close();
						Intent intent;
						// Admins go to SplashScreenActivity; everyone else goes to
						// homePageActivity.
						if (isAdmin) {
							intent = new Intent(userRegisterDetailsActivity.this, SplashScreenActivity.class);
						} else {
							intent = new Intent(userRegisterDetailsActivity.this, homePageActivity.class);
						}
						startActivity(intent);
						confirmButton.setEnabled(true);
					}
				    else
				    {
					    // A false status shows the server's "m" text in a dialog that cannot be
					    // cancelled. A reply without "m" throws here and ends in the error toast.
					    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(userRegisterDetailsActivity.this);
					    String alertMessage = json_data.getString("m");
					    alertDialogBuilder.setMessage(alertMessage);
					    alertDialogBuilder.setCancelable(false);
					    RegisterDetailsDismissListener okListener = new RegisterDetailsDismissListener(this);
					    alertDialogBuilder.setPositiveButton("OK", okListener);
					    alertDialogBuilder.show();
				    }
					// Runs for both status outcomes, showing the server message, which may be
					// empty, and then clearing the busy state.
					Snackbar snackbar = Snackbar.make(confirmButton, message, Snackbar.LENGTH_LONG);
					snackbar.setAction("Action", null);
					snackbar.show();
					confirmButton.setEnabled(true);
				    progressDialog.dismiss();
			    }
			    else
			    {
				    Toast.makeText(userRegisterDetailsActivity.this, "something went wrong try again..",Toast.LENGTH_SHORT).show();
				    progressDialog.dismiss();
				    confirmButton.setEnabled(true);
			    }
		    }
		    catch ( Exception e )
		    {
			    e.printStackTrace();
			    Toast.makeText(userRegisterDetailsActivity.this, "something went wrong try again..",Toast.LENGTH_SHORT).show();
			    progressDialog.dismiss();
			    confirmButton.setEnabled(true);
		    }
		}
	}
}
	
	public void onClick(View v)
	{
		// Only the confirm button is handled; other views passed in are ignored.
		if(v==confirmButton)
		{
			// Clears this screen's own preferences file before each submit attempt.
			SharedPreferences localCustomerPreference = getSharedPreferences("userRegisterDetailsActivity", Context.MODE_PRIVATE);
			SharedPreferences.Editor customerPreferenceEditor = localCustomerPreference.edit();
			customerPreferenceEditor.clear();
			customerPreferenceEditor.apply();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			boolean isConnected = info != null && info.isConnectedOrConnecting();
			// Without an active or connecting network, nothing is validated or sent.
			if(!BooleanUtils.unboxBoolean(isConnected))
			{
				SnackbarUtils.showSnackbar(confirmButton, "You are offline. Please turn on the network for authentication          ",Snackbar.LENGTH_LONG,"Action",null);
				confirmButton.setEnabled(true);
			}
			else
			{
				isValid =true;
				// Validation stops at the first failing field, so only one error message shows at
				// a time.
				for(int i=0;i<fieldKeys.length;i++)
				{
					isValid = validateField(fieldKeys[i]);
					if(!isValid){break;}
				}
				if(!isValid)
				{
					return;
				}

				try
				{
					// Overwrites the branch "cv", which may hold the name set in onCreate, with
					// the numeric branchId.
					if(branchId!=0)
					{
					    formData.getJSONObject("customer_branch").put("cv", branchId);
					}
				}
				catch ( JSONException e )
				{
				    e.printStackTrace();
				}
				try
				{
					formData.getJSONObject("customer_branch").put("cv", branchId);
				}
				catch ( JSONException e )
				{
				    e.printStackTrace();
				}
				String postURL="";
				JSONArray postArray = new JSONArray();
				String postParams = "";
				// The button is disabled before sending so a second tap cannot post twice; every
				// path in onPostExecute enables it again.
				confirmButton.setEnabled(false);
				progressDialog = ProgressDialog.show(this, "", "Loading...", true);

				// The server gets a positional array: mobile number, user type, activation code,
				// user id, customer id, merchant id, then the whole formData.
				postArray.put(mobileNumber);
				postArray.put(userType);
				postArray.put(activationCode);
				postArray.put(userId);
				postArray.put(customerId);
				postArray.put(merchantId);
				postArray.put(formData);
				try
				{
				    // The body is encoded twice: the array JSON is URL-encoded, wrapped as {"c":
				    // ...}, and that wrapper is URL-encoded again. A space becomes "+" in the
				    // first pass, and that "+" becomes "%2B" in the second.
				    postParams = URLEncoder.encode(postArray.toString(), "UTF-8");
				}
				catch ( UnsupportedEncodingException e )
				{
				    e.printStackTrace();
				}

				JSONObject jsonObject = new JSONObject();
				try
				{
				    jsonObject.put("c", postParams);
				} catch (JSONException e) {
				    e.printStackTrace();
				}
				String postBody = "";
				try
				{
				    postBody = URLEncoder.encode(jsonObject.toString(), "UTF-8");
				}
				catch ( UnsupportedEncodingException e )
				{
				    e.printStackTrace();
				}
				ApiConfig apiconfig  = new ApiConfig();
				postURL = apiconfig.baseUrl;

				postURL = UrlBuilder.build(postURL,"?action=N3105db850de1788d22389d7aa19a80eb_3");
				
				// execute runs the post off the main thread; onPostExecute then handles the reply
				// on the main thread.
				SubmitRegistrationTask registrationTask = new SubmitRegistrationTask();
				registrationTask.execute(postURL,postBody);
			}
		}
	}
	
	/*Local validation keeps invalid input off the server.*/
	public String validateDateOfBirth(String dateOfBirth,int fieldType)
	{
		// Returns an empty string when the value is valid, empty, or not a date field (type 3).
		// "2020-01-05" fails the DD/MM/YYYY format, and "5/13/2020" passes the format but fails
		// month 1–12. Only day 1–31 and month 1–12 are checked.
		String errMsg = "";
		if(fieldType==3&&!TextUtils.isEmpty(dateOfBirth))
		{
			String dateParts[] = dateOfBirth.split("/");
			if(dateParts.length!=3||!dateOfBirth.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{4}"))
			{
				errMsg = "Date of birth should be in DD/MM/YYYY format";
			}
			else
			{
				int day = Integer.parseInt(dateParts[0]);
				int month = Integer.parseInt(dateParts[1]);
				String year = ""+dateParts[2];
				if(day<1||day>31||month<1||month>12)
				{
					SnackbarUtils.showSnackbar(confirmButton, "Check the date of birth of bride / groom",Snackbar.LENGTH_LONG,"Action",null);
					errMsg = "Invalid Date Of birth";
				}
			}
		}
		return errMsg;
	}

	/**
	 * Lists the userdefinedtypes descriptions under par_typeid, after a placeholder unless the
	 * label is ".". The row whose rel_typeid equals uniqueIdentifier is preselected at its index
	 * plus one, to skip the placeholder. For example, ids 4, 9, 12 with identifier 9 select
	 * position 2; no match selects position 0.
	 */
	public void populateSpinner(Spinner filterSpinner,String fieldLabel,int prefillFieldType, int uniqueIdentifier)
	{
		int selectedId = 0;
	    ArrayList<String> spinnerArray = new ArrayList<String>();
	    if(!".".equals(fieldLabel))
	    {
		    spinnerArray.add("--Select " + fieldLabel + "--");
	    }
		String strFilterQuery = "SELECT udt_desc,rel_typeid FROM userdefinedtypes where par_typeid=" + prefillFieldType;
		Cursor cursor = database.rawQuery(strFilterQuery, null);
		int cursorCount = cursor.getCount();
		if(cursorCount!=0)
		{
		    int index=0;
		    while(cursor.moveToNext())
		    {
			    int colId = cursor.getInt(1);
			    if(uniqueIdentifier>0&&uniqueIdentifier==colId){selectedId = index+1;}
			    spinnerArray.add(cursor.getString(0));
			    index++;
		    }
		}
		cursor.close();
	    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
	       this, android.R.layout.simple_spinner_item, spinnerArray);
	    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    filterSpinner.setAdapter(spinnerArrayAdapter);
	    filterSpinner.setSelection(selectedId);
	}
	    
	    /*Lists the territories of one level below the currently chosen parent.*/
	    public final void loadTerritorySpinner(Spinner spinnerControl,String preText,int territoryLevel, String customerTerritory, String regKey)
	    {
	    	// The parent id comes from formData: a taluk uses the district "cv", a district uses
	    	// the state "cv", and a state uses "1". A JSON failure sets it to "0". Any other
	    	// regKey gets only the placeholder.
	    	int selectedId = 0;
		    ArrayList<String> spinnerArray = new ArrayList<String>();
		    if(!"".equals(preText))
		    {
			    spinnerArray.add("--Select " + preText + "--");
		    }
	    if(regKey.equals("customer_state")||regKey.equals("customer_district")||regKey.equals("customer_taluk"))
	    {
		String parentId = "1";
		try
		{
			JSONObject parentField;
			if(regKey.equals("customer_taluk"))
			{
			    parentField = formData.getJSONObject("customer_district");
				parentId = parentField.getString("cv");
			}
			else
			if(regKey.equals("customer_district"))
			{
			    parentField = formData.getJSONObject("customer_state");
				parentId = parentField.getString("cv");
			}
		}
		catch ( JSONException e )
		{
		    e.printStackTrace();
		    parentId = "0";
		}
		String strTypeTmp = " ter_typeid="+territoryLevel;
		String strParTmp = " and parent_terid=";
			String query = strTypeTmp + strParTmp + parentId;
			String strFilterQuery = "SELECT ter_name,ter_id FROM territorydetails where " + query;
			Cursor cursor = database.rawQuery(strFilterQuery, null);
		int cursorCount = cursor.getCount();
			if(cursorCount!=0)
			{
			    int index=0;
			    while(cursor.moveToNext())
			    {
				    int colId = cursor.getInt(1);
					// customerTerritory must parse as an int; a value of 0 or less preselects
					// nothing. For example, "15" matching the second row's ter_id selects position
					// 2.
					if(Integer.parseInt(customerTerritory)>0&&Integer.parseInt(customerTerritory)==colId)
					{
					    selectedId =index+1;
					}
				    spinnerArray.add(cursor.getString(0));
				    index++;
			    }
			}
		}
		    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
			       this, android.R.layout.simple_spinner_item, spinnerArray);
			    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			    spinnerControl.setAdapter(spinnerArrayAdapter);
			    spinnerControl.setSelection(selectedId);
	    }
	    
	    /**
	     * The back key is consumed, so pressing back does nothing on this screen; all other keys
	     * get the default handling.
	     */
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			} 
			return super.onKeyDown(keyCode, event);
		}
}
