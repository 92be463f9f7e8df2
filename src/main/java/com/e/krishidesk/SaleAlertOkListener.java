/*
 * Serves as the OK handler for the sale-load task's alert; the task argument is ignored.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class SaleAlertOkListener implements DialogInterface.OnClickListener
{
    public SaleAlertOkListener(saleHistoryActivity.SaleLoadTask task)
    {
    }

    /**
     * The body is empty, so pressing OK just lets the dialog close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
