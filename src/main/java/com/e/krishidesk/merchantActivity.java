/*
 * Lists merchants from the local database, grouped under first-letter headers, and lets the user
 * pick one. onCreate runs a single query that keeps merchants with a branch row and spreads their
 * meta rows into contact, branch, mobile and phone columns. It then walks the sorted rows,
 * inserting a header entry whenever the first letter changes, and hands the list to
 * MerchantAdapter with MerchantClickListener handling taps. The user_path extra decides where Back
 * leads.
 */
package com.e.krishidesk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import api.DeviceUtils;
import api.MerchantAdapter;
import api.MerchantClickListener;
import api.MerchantEntry;
import base.BaseActivity;
import ss.krishidesk.R;

public class merchantActivity extends BaseActivity {
    /**
     * branchName ends up holding the title-cased branch of the last row read. userPath stays empty
     * when the intent has no extras.
     */
    public String branchName = "", userPath = "";
    public SQLiteDatabase db;

    public ListView listView;
    public ArrayList<MerchantEntry> merchants;
    public MerchantAdapter merchantAdapter;
    public LinearLayout noDataView;

    @Override
    public void onBackPressed() {
        // The profile editor and the registration form ("editprofile" or no user_path) are still
        // open below the picker: Back just closes it and returns to them.
        if (!"main".equals(userPath) && !"token".equals(userPath)) {
            finish();
            return;
        }
        ActivityStack.clear();
        Intent intent;
        // Only "main" or "token" reach this point, so any other value never gets here.
        if (userPath.equals("main")) {
            intent = new Intent(this, MainActivity.class);
        }else{
            intent = new Intent(this, tokenActivity.class);
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = openOrCreateDatabase("erp_agri", Context.MODE_PRIVATE, null);
        setContentView(R.layout.activity_branch_name);

        listView = (ListView) findViewById(R.id.branchitem);
        noDataView = findViewById(R.id.no_data);
        merchants = new ArrayList<MerchantEntry>();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userPath = bundle.getString("user_path");
        }
        // The join keeps only merchants that have a rel_propid=5 (branch) row (mcm); the CASE
        // columns pivot all of the merchant's meta rows (mm). firstchar is the upper-cased first
        // letter of the trimmed branch value, or '#' when it is null.
        String query ="select mc.merchant_id,merchant_code,upper(ifnull(substr(trim(mcm.prop_value),1,1),'#')) firstchar,"
                + "max(case when mm.rel_propid=4 then mm.prop_value else '-' end) mcm_contactname,"
                + "max(case when mm.rel_propid=5 then mm.prop_value else '-' end) mcm_branchname,"
                + "max(case when mm.rel_propid=6 then mm.prop_value else '-' end) mcm_mobile,"
                + "max(case when mm.rel_propid=7 then mm.prop_value else '-' end) mcm_phone "
                + " from merchants mc "
                + "inner join merchantmeta mcm on mcm.rel_fieldid=mc.merchant_id and mcm.rel_propid=5 "
                + "left join merchantmeta mm on mm.rel_fieldid=mc.merchant_id "
                + "group by mc.merchant_id order by lower(mcm.prop_value) asc";
        Cursor merchantcursor = db.rawQuery(query, null);
        // With no rows, the list stays empty and the no-data view is shown below.
        if (merchantcursor.getCount() != 0) {
            String prevChar = "";
            int rowCount = 0;
            while (merchantcursor.moveToNext()) {
                int merchantId = merchantcursor.getInt(0);
                String merchantCode = merchantcursor.getString(1);
                String firstChar = merchantcursor.getString(2);
                String contactName = merchantcursor.getString(merchantcursor.getColumnIndex("mcm_contactname"));
                String branchName = merchantcursor.getString(merchantcursor.getColumnIndex("mcm_branchname"));
                // Each row overwrites the field. The same title-cased value is used for this row's
                // entry.
                this.branchName = new DeviceUtils().toTitleCase(branchName);
                String mobileNo = merchantcursor.getString(merchantcursor.getColumnIndex("mcm_mobile"));
                String phone = merchantcursor.getString(merchantcursor.getColumnIndex("mcm_phone"));

                // a header row starts each new first letter
                if (!firstChar.equals(prevChar) || rowCount == 0) {
                    // A header entry has id 0, only the letter, and the flag true. For example,
                    // branches "agra", "Alwar" and "Bhopal" give the letters A, A and B and the
                    // list header A, agra, Alwar, header B, Bhopal. rowCount==0 forces a header
                    // for a first row whose letter is "", such as a branch made only of spaces,
                    // which would otherwise equal prevChar.
                    merchants.add(new MerchantEntry(0, firstChar.toUpperCase(Locale.ROOT), "", "", "", "", true));
                }

                merchants.add(new MerchantEntry(merchantId, this.branchName, merchantCode, contactName, mobileNo, phone, false));
                prevChar = firstChar;
                rowCount++;
            }
        }
        merchantcursor.close();
        merchantAdapter = new MerchantAdapter(merchantActivity.this, merchants);
        listView.setAdapter(merchantAdapter);
        listView.setTextFilterEnabled(true);
        merchantAdapter.notifyDataSetChanged();
        // Taps are handled by MerchantClickListener, which is given this activity.
        listView.setOnItemClickListener(new MerchantClickListener(this));
        if (merchants.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onDestroy() {
        // The list is read once in onCreate; nothing uses the database after it.
        db.close();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
