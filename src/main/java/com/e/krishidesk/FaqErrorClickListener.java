package com.e.krishidesk;

import android.content.DialogInterface;

/**
 * OK-button handler for the FAQ error dialog; the task argument is not kept.
 */
public class FaqErrorClickListener implements DialogInterface.OnClickListener

{
    public FaqErrorClickListener(faqActivity.FaqLoadTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
