package com.e.krishidesk;

import android.content.DialogInterface;

/**
 * Positive-button handler for dialogs raised by MainActivity.PriceFetchTask; the handler
 * argument is not kept.
 */
public class MainDialogClickListener implements DialogInterface.OnClickListener

{
    public MainDialogClickListener(MainActivity.PriceFetchTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
