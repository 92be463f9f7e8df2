/*
 * Shows the items chosen for a token as rows with a name, a unit and a quantity box, and writes
 * edits back into a shared quantity list. mItems and mQuantities are the activity's own
 * selectedItems and quantities lists. They are index-aligned, so one position finds both. Removing
 * a row deletes from both lists and from addedItems, then replaces the activity's adapter with a
 * new one.
 */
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.e.krishidesk.tokenActivity;

import java.util.List;

import ss.krishidesk.R;
import util.MessageBuilder;

public class TokenListAdapter extends BaseAdapter {
    public Context mContext;
    public List<TokenItem> mItems;
    /**
     * Raw list holding, at each index, either an empty string or the box's Editable; it is read
     * through toString.
     */
    public List mQuantities;

    public TokenListAdapter(Context context, List<TokenItem> items, List quantities) {

        this.mContext = context;
        mItems = items;
        mQuantities = quantities;

        LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int location) {
        return location;
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final TokenListHolder holder = new TokenListHolder();
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.single_tokenitem, null);

        holder.nameView = view.findViewById(R.id.items_name);
        holder.unitView = (TextView) view.findViewById(R.id.item_unit);
        holder.qtyEdit = (EditText) view.findViewById(R.id.item_qty);
        holder.removeButton = (ImageButton) view.findViewById(R.id.btn_remove);

        view.setTag(holder);

        holder.qtyEdit.setTag(position);
        // Restores the stored quantity, so earlier typing survives a rebuilt row. This runs before
        // the watcher is attached, so it reports no change.
        holder.qtyEdit.setText(mQuantities.get(position).toString());

        int pos = (Integer) holder.qtyEdit.getTag();
        // the view id carries the row position for the text watcher
        holder.qtyEdit.setId(pos);
        holder.qtyEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int id = holder.qtyEdit.getId();
                EditText qtyEdit = holder.qtyEdit;
                if (qtyEdit.getText().toString().length() > 0) {
                    // Stores the box's Editable object itself rather than a String copy.
                    mQuantities.set(id, qtyEdit.getText());
                } else {
                    // Clearing the box stores an empty string and shows a short toast on each
                    // change that leaves the box empty.
                    mQuantities.set(id, "");
                    Toast.makeText(mContext, "Please enter some value", Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Read before removal, because the position no longer names this item once the
                // lists shift.
                int itemId = mItems.get(position).itemId;
                ((tokenActivity) mContext).selectedItems.remove(position);
                ((tokenActivity) mContext).quantities.remove(position);
                ((tokenActivity) mContext).addedItems.remove("_" + itemId);

                ((tokenActivity) mContext).itemAdapter = new TokenListAdapter(mContext, ((tokenActivity) mContext).selectedItems, ((tokenActivity) mContext).quantities);
                ((tokenActivity) mContext).itemListView.setAdapter(((tokenActivity) mContext).itemAdapter);

                ((tokenActivity) mContext).dialogAdapter.notifyDataSetChanged();
                // When the last item goes, the placeholder comes back, the reverse of the hide in
                // TokenItemClickListener.
                if (((tokenActivity) mContext).selectedItems.size() == 0) {
                    ((tokenActivity) mContext).noItemsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).itemName, holder.nameView);
        // Example: the unit name "kg" shows as "(in kg)".
        holder.unitView.setText(MessageBuilder.of("(in ").append(mItems.get(position).unitName).append(")").toString());

        return view;
    }

    public class TokenListHolder {
        public TextView nameView;
        public TextView unitView;
        public EditText qtyEdit;
        public ImageButton removeButton;
    }
}
