/*
 * Dialog button handler whose click does nothing; the button only closes the dialog it belongs to.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class MerchantProfileDialogListener implements DialogInterface.OnClickListener {
    public MerchantProfileDialogListener(merchantProfileActivity.FetchProfileTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
