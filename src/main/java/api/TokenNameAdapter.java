/*
 * Shows a list of token items as rows that display each item's name. getView inflates a fresh row
 * per call and sets the name view from the item at that position.
 */
package api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import ss.krishidesk.R;
import util.MessageBuilder;

public class TokenNameAdapter extends BaseAdapter {
    public Context mContext;
    public List<TokenItem> mItems;

    public TokenNameAdapter(Context context, List<TokenItem> items) {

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
        // Returns the position, not the TokenItem, so the data must be read from mItems.
        return location;
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final TokenNameHolder holder = new TokenNameHolder();
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated every time, and the recycled view passed in is overwritten.
        view = vi.inflate(R.layout.single_tokennameitem, null);

        holder.nameView = view.findViewById(R.id.items_name);
        EditText qtyEdit = (EditText) view.findViewById(R.id.item_qty);

        view.setTag(holder);

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).itemName, holder.nameView);

        return view;
    }

    public class TokenNameHolder {
        public TextView nameView;
    }
}
