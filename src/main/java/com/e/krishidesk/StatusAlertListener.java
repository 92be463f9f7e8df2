/*
 * Serves as the OK handler for the status-update failure alert; the task argument is not kept.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class StatusAlertListener implements DialogInterface.OnClickListener
{
    public StatusAlertListener(merchantProfileView.StatusUpdateTask task)
    {
    }

    /**
     * The body is empty, so pressing OK only lets the dialog close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
