package api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.e.krishidesk.addItemActivity;
import com.e.krishidesk.manageItemActivity;

import java.util.List;

import ss.krishidesk.R;

/**
 * Rows of the manage-items list: item id and name, a switch that asks the server to make the item
 * active or inactive, and an Edit button for the merchant's own items.
 */
public class ItemAdapter extends BaseAdapter {
    public Context mContext;
    public List<ItemData> mItems;

    public ItemAdapter(manageItemActivity context, List<ItemData> items) {
        this.mContext = context;
        this.mItems = items;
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
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored. Listeners
        // therefore bind to this position only and never pile up.
        view = vi.inflate(R.layout.single_itemlist, null);

        TextView idView = view.findViewById(R.id.itemlist_id);
        TextView nameView = view.findViewById(R.id.itemlist_name);
        final Switch activeSwitch = view.findViewById(R.id.itemlist_active);
        Button editButton = view.findViewById(R.id.itemlist_edit);

        // final so the listeners below refer to this row's item.
        final ItemData item = mItems.get(position);
        idView.setText(String.valueOf(item.itemId));
        nameView.setText(item.itemName);
        // Any value other than 1 shows as off.
        activeSwitch.setChecked(item.active == 1);

        activeSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list's active flag changes only when the server accepts the change, and
                // the list is then redrawn; until then the switch shows the stored state.
                int state = activeSwitch.isChecked() ? 1 : 0;
                // The switch has already flipped before onClick runs. The requested state is read
                // first, and only then is the stored state put back.
                activeSwitch.setChecked(item.active == 1);
                ((manageItemActivity) mContext).updateItemStatus(position, state);
            }
        });

        // Only the merchant's own items can be edited.
        if (item.isSelfItem == 1) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, addItemActivity.class);
                    // The edit screen receives the id as an int extra under "item_id".
                    intent.putExtra("item_id", item.itemId);
                    mContext.startActivity(intent);
                }
            });
        } else {
            editButton.setVisibility(View.GONE);
        }

        return view;
    }
}
