/*
 * Shows the lines of one token request, with expected quantity, unit, a line total, and boxes for
 * actual price and actual quantity. Typing in either box writes its text into the shared price or
 * quantity list at the row's index. It then recomputes that row's total as price times quantity,
 * to two decimals, and asks tokenRequestDetailsActivity to update its totals, so mContext must be
 * that activity. The mode number decides whether the boxes can be edited.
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
import android.widget.TextView;

import com.e.krishidesk.tokenRequestDetailsActivity;

import java.text.DecimalFormat;
import java.util.List;

import ss.krishidesk.R;
import util.MessageBuilder;

public class TokenRequestDetailAdapter extends BaseAdapter {
    public Context mContext;
    public List<TokenRequestDetailItem> mItems;
    /**
     * mPrices and mQuantities are index-aligned with mItems and hold Strings or Editables; each
     * row reads and writes only its own index.
     */
    public List mPrices;
    public List mQuantities;
    /**
     * Set by the constructor and read only by getView when it styles the boxes.
     */
    public int mode = 0;

    public TokenRequestDetailAdapter(Context context, List<TokenRequestDetailItem> items, List actualPrices, List actualQuantities, int mode) {

        mContext = context;
        mItems = items;

        LayoutInflater.from(context);
        mPrices = actualPrices;
        mQuantities = actualQuantities;
        this.mode = mode;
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


        final TokenRequestDetailHolder holder = new TokenRequestDetailHolder();
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.single_tokenrequestdetailitem, null);

        holder.itemNameView = view.findViewById(R.id.items_name);
        holder.itemQtyView = (TextView) view.findViewById(R.id.items_qty);
        holder.actPriceEdit = (EditText) view.findViewById(R.id.act_price);
        holder.actQtyEdit = (EditText) view.findViewById(R.id.act_qty);
        holder.grandTotalView = view.findViewById(R.id.grand_total);
        holder.unitNameView = view.findViewById(R.id.unit_name);

        view.setTag(holder);

        holder.actPriceEdit.setTag(position);
        holder.actQtyEdit.setTag(position);

        // Filled before the watchers are attached, so restoring saved text neither recomputes the
        // total nor calls updateTotals.
        holder.actPriceEdit.setText(mPrices.get(position).toString());
        holder.actQtyEdit.setText(mQuantities.get(position).toString());

        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).itemName, holder.itemNameView);
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).expectedQty, holder.itemQtyView);
        // Shows the stored lineTotal at first; the watchers below overwrite it with a computed
        // value once the user types.
        TextViewUtils.appendAndShow(MessageBuilder.of(""), mItems.get(position).lineTotal, holder.grandTotalView);
        holder.unitNameView.setText(MessageBuilder.of("(in ").append(mItems.get(position).unitName).append(")").toString());

        // only mode 2 allows editing price and quantity
        switch (mode) {
            case 2:
                holder.actPriceEdit.setEnabled(true);
                holder.actQtyEdit.setEnabled(true);
                holder.actQtyEdit.setFocusable(true);
                holder.actQtyEdit.setClickable(true);
                holder.actPriceEdit.setFocusable(true);
                holder.actPriceEdit.setClickable(true);
                holder.actPriceEdit.setBackground(mContext.getDrawable(R.drawable.editextborder));
                holder.actQtyEdit.setBackground(mContext.getDrawable(R.drawable.editextborder));
                break;
            // Every mode other than 2 makes both boxes disabled, unfocusable and unclickable, so
            // the user cannot type into them.
            default: {
                holder.actPriceEdit.setEnabled(false);
                holder.actQtyEdit.setEnabled(false);
                holder.actQtyEdit.setFocusable(false);
                holder.actQtyEdit.setClickable(false);
                holder.actPriceEdit.setFocusable(false);
                holder.actPriceEdit.setClickable(false);
                holder.actPriceEdit.setBackground(mContext.getDrawable(R.drawable.editextborder_white));
                holder.actQtyEdit.setBackground(mContext.getDrawable(R.drawable.editextborder_white));
            }
        }

        // The tag was just set to position, so this reads back the same number.
        int pricePos = (Integer) holder.actPriceEdit.getTag();
        // the view ids carry the row position for the text watchers
        holder.actPriceEdit.setId(pricePos);
        int qtyPos = (Integer) holder.actQtyEdit.getTag();
        holder.actQtyEdit.setId(qtyPos);
        // Each call inflates new boxes, so every watcher is attached to a fresh EditText and
        // watchers never pile up on one box.
        holder.actPriceEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            // Two decimals, as quantity edits and the activity's totals use.
            DecimalFormat df = new DecimalFormat("0.00");

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The id equals position here, so id and position name the same list slot.
                int id = holder.actPriceEdit.getId();
                EditText priceEdit = holder.actPriceEdit;
                if (priceEdit.getText().toString().length() > 0) {
                    // Keeps the Editable itself; number() reads it later through toString.
                    mPrices.set(id, priceEdit.getText());
                } else {
                    mPrices.set(id, "");
                }
                double actPrice = 0.0;
                double actQty = 0.0;
                // The total stays zero unless both lists hold text for this row; e.g. price 12.5
                // with an empty quantity gives "0.00".
                if (!"".equals(mPrices.get(position).toString()) && !"".equals(mQuantities.get(position).toString())) {
                    // Non-numeric text such as "." counts as zero, as an empty box does.
                    actPrice = number(mPrices.get(position));
                    actQty = number(mQuantities.get(position));
                }
                // Example: price 12.5 and quantity 4 give "50.00".
                holder.grandTotalView.setText("" + df.format(actPrice * actQty));
                ((tokenRequestDetailsActivity) mContext).updateTotals();
            }
        });
        holder.actQtyEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            // This watcher holds its own formatter, with the same two-decimal pattern as the price
            // watcher.
            DecimalFormat df = new DecimalFormat("0.00");

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int id = holder.actQtyEdit.getId();
                EditText qtyEdit = holder.actQtyEdit;
                if (qtyEdit.getText().toString().length() > 0) {
                    // Mirrors the price watcher: the quantity box writes mQuantities, and the same
                    // product is shown.
                    mQuantities.set(id, qtyEdit.getText());
                } else {
                    mQuantities.set(id, "");
                }

                double actPrice = 0.0;
                double actQty = 0.0;
                if (!"".equals(mPrices.get(position).toString()) && !"".equals(mQuantities.get(position).toString())) {
                    actPrice = number(mPrices.get(position));
                    actQty = number(mQuantities.get(position));
                }

                // updateTotals runs after every change, so the activity's figures follow each
                // row's boxes.
                holder.grandTotalView.setText("" + df.format(actPrice * actQty));
                ((tokenRequestDetailsActivity) mContext).updateTotals();
            }
        });

        return view;
    }

    /** The box text's number; text that is not yet a number, such as "." or "-", gives 0. */
    public static double number(Object text) {
        try {
            // Double.parseDouble also accepts an exponent form such as "1e3" and surrounding
            // spaces, so these count as numbers too.
            return Double.parseDouble(text.toString());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Groups the six views of one row, and a new one is made on each getView call.
     */
    public class TokenRequestDetailHolder {
        public TextView itemNameView;
        public TextView itemQtyView;
        public TextView grandTotalView;
        public TextView unitNameView;
        public EditText actQtyEdit;
        public EditText actPriceEdit;
    }
}
