/*
 * Which constructor ran decides the mode: the picker one leaves mItems null and the home one sets
 * it, and getCount, getItem and getView all branch on that null test. Home rows are built from a
 * MerchantItem plus the shared item_meta object. A button tap first writes a userinteractions row
 * through recordInteraction, using the stored user id and database. It then calls back into
 * homePageActivity, or saves the merchant id and opens the profile screen. No view is recycled:
 * every getView call inflates a new row.
 */
package api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.e.krishidesk.homePageActivity;
import com.e.krishidesk.merchantActivity;
import com.e.krishidesk.merchantProfileView;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ss.krishidesk.R;

/**
 * Merchant rows in two forms. Built for merchantActivity it shows the A-Z picker: letter header
 * rows and merchant rows (name, contact, mobile). Built for homePageActivity it shows each
 * merchant with its contact, location, the server's prices (plist, item names from item_meta) and
 * buttons to call, message on WhatsApp or open the profile; each of those taps is stored in
 * userinteractions, which the start-up sync uploads.
 */
public class MerchantAdapter extends BaseAdapter {
    /** Kinds of row action stored in userinteractions.type. */
    public static final int ACTION_CALL = 1, ACTION_WHATSAPP = 2, ACTION_PROFILE = 3;

    /**
     * Used in both modes to get the layout inflater.
     */
    public Context mContext;
    /** The picker's rows; null for the home list. */
    public List<MerchantEntry> mEntries;
    /** The home list's rows; null for the picker. */
    public List<MerchantItem> mItems;
    /**
     * Set only by the home constructor. The button handlers call it, and those handlers exist only
     * on home rows.
     */
    public homePageActivity mHome;
    /** Server "items": "_" + item id -> {item_name}. */
    public JSONObject mItemMeta;
    /**
     * Written into every userinteractions row as userid.
     */
    public int mUserId;
    /**
     * The database recordInteraction writes into. It must be open and hold the userinteractions
     * table while home rows can be tapped.
     */
    public SQLiteDatabase mDb;

    /**
     * Picker mode: mItems, mHome and mDb stay null, so recordInteraction and the button handlers
     * are never reached.
     */
    public MerchantAdapter(merchantActivity context, ArrayList<MerchantEntry> entries) {
        this.mContext = context;
        this.mEntries = entries;
    }

    /**
     * Home mode: mEntries stays null. The same object serves as both mContext and mHome.
     */
    public MerchantAdapter(homePageActivity context, List<MerchantItem> items, JSONObject itemMeta, int userId, SQLiteDatabase db) {
        this.mContext = context;
        this.mHome = context;
        this.mItems = items;
        this.mItemMeta = itemMeta;
        this.mUserId = userId;
        this.mDb = db;
    }

    @Override
    public int getCount() {
        // A non-null mItems means the home list, otherwise the picker list.
        return mItems != null ? mItems.size() : mEntries.size();
    }

    @Override
    public Object getItem(int location) {
        return mItems != null ? mItems.get(location) : mEntries.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call instead of reusing the view passed in. The null
        // parent means the layout root's own layout params are not applied.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (mItems == null) {
            MerchantEntry entry = mEntries.get(position);
            view = inflater.inflate(R.layout.single_merchantentry, null);
            TextView headerView = view.findViewById(R.id.merchantentry_header);
            View rowView = view.findViewById(R.id.merchantentry_row);
            // Header rows show only the letter and hide the merchant part. Merchant rows hide the
            // header text.
            if (entry.isHeader) {
                headerView.setText(entry.branchName);
                rowView.setVisibility(View.GONE);
            } else {
                headerView.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.merchantentry_name)).setText(entry.branchName);
                ((TextView) view.findViewById(R.id.merchantentry_contact)).setText(entry.contactName);
                ((TextView) view.findViewById(R.id.merchantentry_mobile)).setText(entry.mobileNo);
            }
            return view;
        }

        final MerchantItem item = mItems.get(position);
        view = inflater.inflate(R.layout.single_merchantitem, null);
        ((TextView) view.findViewById(R.id.merchantitem_name)).setText(item.branchName);
        ((TextView) view.findViewById(R.id.merchantitem_contact)).setText(item.contactName + "  " + item.mobile);
        ((TextView) view.findViewById(R.id.merchantitem_location)).setText(item.location);
        ((TextView) view.findViewById(R.id.merchantitem_ldate)).setText("".equals(item.ldate) ? "" : "Prices of " + item.ldate);

        // One line per plist entry {item_id, min_mprice, max_mprice}, named from item_meta.
        StringBuilder prices = new StringBuilder();
        // Example: plist [{item_id:7, min_mprice:"20", max_mprice:"25"}] with item_meta "_7" =
        // {item_name:"Rice"} gives the line "Rice: 20 - 25". With no "_7" entry it gives "-: 20 -
        // 25", and a missing price shows as an empty string.
        for (int i = 0; i < item.plist.length(); i++) {
            JSONObject price = item.plist.optJSONObject(i);
            // Entries that are not JSON objects are skipped and add no line.
            if (price == null) {
                continue;
            }
            // A missing item_id reads as 0, so the lookup key becomes "_0".
            JSONObject meta = mItemMeta.optJSONObject("_" + price.optInt("item_id"));
            String name = meta != null ? meta.optString("item_name", "-") : "-";
            // A newline goes only between lines, so there is no trailing newline.
            if (prices.length() > 0) {
                prices.append("\n");
            }
            prices.append(name).append(": ").append(price.optString("min_mprice")).append(" - ").append(price.optString("max_mprice"));
        }
        TextView pricesView = view.findViewById(R.id.merchantitem_prices);
        // Shows "No prices yet" when plist is empty or every entry was skipped.
        pricesView.setText(prices.length() > 0 ? prices.toString() : "No prices yet");
        TextView moreView = view.findViewById(R.id.merchantitem_more);
        // A count of zero or less leaves the text empty.
        moreView.setText(item.icount > 0 ? item.icount + " more" : "");

        view.findViewById(R.id.merchantitem_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is recorded before contacting the merchant, so a row is stored even if
                // the call then does nothing.
                recordInteraction(item.merchantId, ACTION_CALL);
                mHome.contactMerchant(1, item.mobile);
            }
        });
        view.findViewById(R.id.merchantitem_whatsapp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordInteraction(item.merchantId, ACTION_WHATSAPP);
                // The call button passes 1 and this button passes 2 to contactMerchant, together
                // with the row's mobile number.
                mHome.contactMerchant(2, item.mobile);
            }
        });
        view.findViewById(R.id.merchantitem_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordInteraction(item.merchantId, ACTION_PROFILE);
                // merchantProfileView reads the merchant id from this preference.
                SharedPreferences.Editor edit = mHome.getSharedPreferences("homepage", Context.MODE_PRIVATE).edit();
                edit.putInt("home_merchantid", item.merchantId);
                // commit writes the preference synchronously, so the value is saved before the
                // profile screen starts and reads it.
                edit.commit();
                mHome.startActivity(new Intent(mHome, merchantProfileView.class));
            }
        });
        return view;
    }

    /** Stores one row action; the start-up sync uploads the table and then empties it. */
    public void recordInteraction(int merchantId, int type) {
        // Local time as "yyyy-MM-dd HH:mm:ss". The English locale keeps the digits ASCII whatever
        // the device locale.
        String viewDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        // The values are bound as arguments, so names and dates need no quoting. execSQL is not
        // wrapped here, so an SQL error propagates out of the tap handler.
        mDb.execSQL("INSERT INTO userinteractions (userid, rel_fieldid, type, view_date) VALUES (?, ?, ?, ?)",
                new Object[]{mUserId, merchantId, type, viewDate});
    }
}
