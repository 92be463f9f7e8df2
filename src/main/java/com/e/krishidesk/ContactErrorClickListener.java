package com.e.krishidesk;

import android.content.DialogInterface;

/**
 * OK-button handler for the contact-load error dialog; the task argument is not kept.
 */
public class ContactErrorClickListener implements DialogInterface.OnClickListener

{
    public ContactErrorClickListener(contactusActivity.ContactLoadTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
