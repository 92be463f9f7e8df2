/*
 * Dialog button listener created with a profile-loading task; neither its constructor nor onClick
 * does any work.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class UserProfileDismissListener implements DialogInterface.OnClickListener {

    public UserProfileDismissListener(final userProfileActivity.ProfileLoadTask handler)
    {
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
    }
}
