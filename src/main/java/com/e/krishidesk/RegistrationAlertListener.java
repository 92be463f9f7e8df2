/*
 * Serves as the OK handler for the registration task's alert dialog; neither the constructor nor
 * onClick does anything.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class RegistrationAlertListener implements DialogInterface.OnClickListener
{
    public RegistrationAlertListener(merchantRegistrationDetailsActivity.RegistrationTask task)
    {
    }

    /**
     * The body is empty, so pressing the button only lets the dialog close by itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
