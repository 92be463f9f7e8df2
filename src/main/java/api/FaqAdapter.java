/*
 * Feeds a list view from the FaqItem list passed in. The list is kept by reference, not copied, so
 * later changes to it appear once the adapter is notified. Each row reuses a recycled view when
 * the list offers one.
 */
package api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ss.krishidesk.R;

/**
 * Row adapter for the FAQ screen: each row shows a question with its answer below it.
 */
public class FaqAdapter extends BaseAdapter {
    public Context mContext;
    public List<FaqItem> mItems;

    public FaqAdapter(Context context, List<FaqItem> items) {
        this.mContext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is. Both texts are overwritten below, so no text from the
        // row's previous position remains.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.single_faqitem, parent, false);
        }
        TextView question = view.findViewById(R.id.faq_question);
        TextView answer = view.findViewById(R.id.faq_answer);
        question.setText(mItems.get(position).question);
        answer.setText(mItems.get(position).answer);
        return view;
    }
}
