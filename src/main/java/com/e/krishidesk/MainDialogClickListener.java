package com.e.krishidesk;

import android.content.DialogInterface;

/**
 * Positive-button handler for dialogs raised by MainActivity.MainDialogHandler; the handler
 * argument is not kept.
 */
public class MainDialogClickListener implements DialogInterface.OnClickListener

{
    public MainDialogClickListener(MainActivity.MainDialogHandler activity) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        // Nothing to do; the dialog just closes.
    }
}
