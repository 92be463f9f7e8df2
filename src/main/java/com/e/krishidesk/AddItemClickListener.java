package com.e.krishidesk;

import android.content.DialogInterface;

/**
 * Positive-button handler for addItemActivity dialogs; the handler argument is not kept.
 */
public class AddItemClickListener implements DialogInterface.OnClickListener

{
    public AddItemClickListener(addItemActivity.ItemServerTask task) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
