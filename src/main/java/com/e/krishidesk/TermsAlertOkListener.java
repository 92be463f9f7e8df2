/*
 * Serves as the OK handler for the terms-loading alert; the task argument is not kept.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class TermsAlertOkListener implements DialogInterface.OnClickListener {
    public TermsAlertOkListener(termsAndConditionsActivity.TermsLoadTask task) {
    }

    /**
     * The body is empty, so the button only lets the dialog close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
