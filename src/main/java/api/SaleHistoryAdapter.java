/*
 * Feeds a list of sale history records into a ListView, one row per record. getCount follows the
 * list size. getView inflates a fresh row on each call, ignoring the recycled view passed in,
 * fills its text fields from the record at that position and may colour the status label.
 */
package api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ss.krishidesk.R;
import util.MessageBuilder;

public class SaleHistoryAdapter extends BaseAdapter {
    public Context mContext;
    public List<SaleHistoryItem> mItems;

    public SaleHistoryAdapter(Context context, List<SaleHistoryItem> items) {
        this.mContext = context;
        this.mItems = items;

        // The inflater returned here is discarded; getView fetches its own from the system
        // service.
        LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int location) {
        // Returns the position itself, not the record, so callers must read mItems to get the
        // data.
        return location;
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // A new holder and row are built on every call, and nothing in this class reads back the
        // tag set below.
        final SaleHistoryHolder holder = new SaleHistoryHolder();
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the row root's layout parameters are not resolved against the list.
        view = vi.inflate(R.layout.single_salehistorylist, null);

        holder.itemName = view.findViewById(R.id.item_name);
        holder.sellingDate = view.findViewById(R.id.selling_date);
        holder.totalWeight = view.findViewById(R.id.total_weight);

        holder.totalAmount = view.findViewById(R.id.total_amount);
        holder.branchName = view.findViewById(R.id.branch_name);
        holder.itemStatus = view.findViewById(R.id.item_status);
        holder.itemCode = view.findViewById(R.id.item_code);

        view.setTag(holder);

        // Each field starts from a fresh builder that holds only its prefix, so no text carries
        // over between fields or rows.
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).itemName, holder.itemName);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).sellingDate, holder.sellingDate);

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).totalWeight, holder.totalWeight);
        // The amount gets a rupee prefix; e.g. "500" shows as "₹ 500".
        TextViewUtils.appendAndShow(MessageBuilder.of("₹ "), mItems.get(position).totalAmount, holder.totalAmount);

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).branchName, holder.branchName);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).status, holder.itemStatus);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).itemCode, holder.itemCode);
        // statusColor must be a string Color.parseColor accepts, such as "#RRGGBB"; a status with
        // no local label gives "Not Yet Added", and then the status keeps its own background.
        if (!"Not Yet Added".equals(mItems.get(position).statusColor)) {
            holder.itemStatus.setBackgroundColor(Color.parseColor(mItems.get(position).statusColor));
        }

        return view;
    }

    public class SaleHistoryHolder {
        public TextView itemName;
        public TextView sellingDate;
        public TextView totalWeight;
        public TextView totalAmount;
        public TextView branchName;
        public TextView itemStatus;
        public TextView itemCode;
    }
}
