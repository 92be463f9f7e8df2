/*
 * Dialog click listener whose constructor ignores its argument and whose onClick does nothing.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    public EmptyDialogClickListener(tokenActivity.TokenRequestTask tokenRequestTask) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
