/*
 * Dialog button handler that starts MainActivity when clicked. It uses the activity of the given
 * price task as context, which is why the task is stored.
 */
package com.e.krishidesk;

import android.content.DialogInterface;
import android.content.Intent;

public class HomeRedirectListener implements DialogInterface.OnClickListener {
    public final itemPriceActivity.PriceFetchTask task;

    public HomeRedirectListener(itemPriceActivity.PriceFetchTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(task.getActivity(), MainActivity.class);
        task.getActivity().startActivity(intent);
    }
}
