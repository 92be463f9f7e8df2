package com.e.krishidesk;

import android.content.DialogInterface;

public class HomePageClickListener implements DialogInterface.OnClickListener

{
    /**
     * Positive-button handler for homePageActivity dialogs; the handler argument is not kept.
     */
    public HomePageClickListener(homePageActivity.MerchantLoadTask task) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // Nothing to do; the dialog just closes.
    }
}
