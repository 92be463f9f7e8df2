/*
 * Dialog button listener created with a registration-details submit task; neither its constructor
 * nor onClick does any work.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class RegisterDetailsDismissListener implements DialogInterface.OnClickListener {

    public RegisterDetailsDismissListener(final userRegisterDetailsActivity.SubmitRegistrationTask task) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
