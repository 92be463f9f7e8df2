/*
 * Dialog button listener created with a token-request task; neither its constructor nor onClick
 * does any work.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class TokenRequestDismissListener implements DialogInterface.OnClickListener {


    public TokenRequestDismissListener(final tokenRequestDetailsActivity.TokenRequestTask handler) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
