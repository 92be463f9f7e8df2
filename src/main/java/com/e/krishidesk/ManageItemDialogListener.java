/*
 * Dialog button handler with an empty click action, so pressing it only closes the dialog.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class ManageItemDialogListener implements DialogInterface.OnClickListener {
    public ManageItemDialogListener(manageItemActivity.ItemLoadTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
