/*
 * Handles a tap on an item in the token screen's pick-list dialog. It copies the chosen item's
 * fields into the activity, appends the item to the selected list with an empty quantity, and
 * records its id in addedItems under "_" plus the id. It then rebuilds the list adapter, hides the
 * empty placeholder and closes the dialog.
 */
package api;

import android.view.View;
import android.widget.AdapterView;

import com.e.krishidesk.tokenActivity;

import org.json.JSONException;

public class TokenItemClickListener implements AdapterView.OnItemClickListener {
    public final tokenActivity activity;

    public TokenItemClickListener(tokenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.itemId = activity.dialogItems.get(position).itemId;
        activity.itemName = activity.dialogItems.get(position).itemName;
        activity.measureUnit = activity.dialogItems.get(position).measureUnit;
        activity.unitName = activity.dialogItems.get(position).unitName;

        activity.selectedItems.add(new TokenItem(activity.itemId, activity.itemName, "", activity.measureUnit, activity.unitName));
        // Grows together with selectedItems, so the same position finds an item and its quantity
        // in TokenListAdapter.
        activity.quantities.add("");
        try {
            activity.addedItems.put("_" + activity.itemId, activity.itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.itemAdapter = new TokenListAdapter(activity, activity.selectedItems, activity.quantities);

        activity.itemListView.setAdapter(activity.itemAdapter);
        activity.dialogAdapter.notifyDataSetChanged();
        if (activity.selectedItems.size() != 0) {
            activity.noItemsLayout.setVisibility(View.GONE);
        }


        activity.dialogShowing = false;
        activity.alertDialog.dismiss();
    }
}
