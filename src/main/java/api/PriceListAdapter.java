package api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.e.krishidesk.MainActivity;
import com.e.krishidesk.itemPriceActivity;

import java.util.List;

import ss.krishidesk.R;

/**
 * Price rows in two forms. Built for MainActivity it shows the day's price board, one read-only
 * row per item (name and min - max). Built for itemPriceActivity with the min and max lists it
 * shows boxes to type each item's prices, and writes every edit back into those lists by row
 * index, where the screen reads them when publishing.
 */
public class PriceListAdapter extends BaseAdapter {
    public Context mContext;
    public List<PriceItem> mItems;
    /** Null for the read-only board. */
    public List mMaxPrices, mMinPrices;

    public PriceListAdapter(MainActivity context, List<PriceItem> items) {
        this.mContext = context;
        this.mItems = items;
    }

    public PriceListAdapter(itemPriceActivity context, List<PriceItem> items, List maxPrices, List minPrices) {
        this.mContext = context;
        this.mItems = items;
        this.mMaxPrices = maxPrices;
        this.mMinPrices = minPrices;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int location) {
        return mItems.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final PriceItem item = mItems.get(position);

        // If either list is null, the read-only board is shown.
        if (mMinPrices == null || mMaxPrices == null) {
            view = inflater.inflate(R.layout.single_pricelist, null);
            TextView nameView = view.findViewById(R.id.pricelist_name);
            TextView priceView = view.findViewById(R.id.pricelist_price);
            nameView.setText(item.itemName);
            // Only both empty shows "-". A single empty price gives e.g. "20 - ".
            if ("".equals(item.minPrice) && "".equals(item.maxPrice)) {
                priceView.setText("-");
            } else {
                priceView.setText(item.minPrice + " - " + item.maxPrice);
            }
            return view;
        }

        // A new row on every call means a watcher is never left on a recycled view writing into
        // another item's index.
        view = inflater.inflate(R.layout.single_priceitem, null);
        TextView nameView = view.findViewById(R.id.priceitem_name);
        final EditText minEdit = view.findViewById(R.id.priceitem_min);
        final EditText maxEdit = view.findViewById(R.id.priceitem_max);

        nameView.setText(item.itemName);
        // The boxes are filled before the watchers are added, so filling them writes nothing back.
        minEdit.setText(mMinPrices.get(position).toString());
        maxEdit.setText(mMaxPrices.get(position).toString());

        minEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // set keeps the list size; " 25 " is stored as "25".
                mMinPrices.set(position, s.toString().trim());
            }
        });
        maxEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mMaxPrices.set(position, s.toString().trim());
            }
        });
        return view;
    }
}
