/*
 * Lists token requests, one row per request, showing the customer's name and mobile number, the
 * token code, an item count, the status and the date and time. Each getView call inflates a new
 * row, fills it from the request at that position, then may paint the status background.
 */
package api;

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

public class TokenRequestAdapter extends BaseAdapter {
    public Context mContext;
    /**
     * Holds the caller's list by reference, not a copy, so changes to it show after the list
     * redraws.
     */
    public List<TokenRequestItem> mItems;

    public TokenRequestAdapter(Context context, List<TokenRequestItem> items) {

        this.mContext = context;
        mItems = items;

        LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int location) {
        // Returns the position as the item; the request itself lives only in mItems.
        return location;
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {


        final TokenRequestHolder holder = new TokenRequestHolder();
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view argument is replaced, so a row is inflated for every visible position
        // on each redraw.
        view = vi.inflate(R.layout.single_tokenrequestitem, null);

        holder.customerName = view.findViewById(R.id.customer_name);
        holder.customerMobile = (TextView) view.findViewById(R.id.customer_mobile);
        holder.tokenCode = (TextView) view.findViewById(R.id.token_code);

        holder.itemCount = (TextView) view.findViewById(R.id.item_count);
        holder.itemStatus = (TextView) view.findViewById(R.id.item_status);
        holder.itemDateTime = (TextView) view.findViewById(R.id.item_date_time);

        view.setTag(holder);

        // A fresh builder per field keeps each view's text to its own value.
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).customerName, holder.customerName);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).customerMobile, holder.customerMobile);

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).tokenCode, holder.tokenCode);
        // Example: a count of 3 shows as "Item Count: 3".
        holder.itemCount.setText(MessageBuilder.of("Item Count: ").append(mItems.get(position).itemCount).toString());
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).status, holder.itemStatus);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).dateTime, holder.itemDateTime);

        // statusColor has to parse as a colour string, or Color.parseColor throws while the row is
        // drawn; a status with no local label gives "Not Yet Added" and keeps its own background.
        if (!"Not Yet Added".equals(mItems.get(position).statusColor)) {
            holder.itemStatus.setBackgroundColor(Color.parseColor(mItems.get(position).statusColor));
        }

        return view;
    }

    public class TokenRequestHolder {
        public TextView customerName;
        public TextView customerMobile;
        public TextView tokenCode;

        public TextView itemCount;
        public TextView itemStatus;
        public TextView itemDateTime;
    }
}
