/*
 * Dialog button handler whose click does nothing, so the button only closes the dialog.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class EmptyPriceDialogListener implements DialogInterface.OnClickListener {
    public EmptyPriceDialogListener(itemPriceActivity.PriceFetchTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
