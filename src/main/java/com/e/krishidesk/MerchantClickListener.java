/*
 * Dialog button handler for the merchant sync task; the constructor discards the task and the
 * click handler is empty.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class MerchantClickListener implements DialogInterface.OnClickListener

{
    public MerchantClickListener(editMerchantProfileActivity.SyncMerchantTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
