/*
 * Dialog button handler for the profile save task; the constructor discards the task and the click
 * handler is empty.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class UserProfileClickListener implements DialogInterface.OnClickListener

{
    public UserProfileClickListener(editUserProfileActivity.SaveProfileTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
