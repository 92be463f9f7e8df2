/*
 * Serves as the OK-button listener for the token request error dialog. It does not keep the task
 * it receives, and its click handler does nothing.
 */
package com.e.krishidesk;

import android.content.DialogInterface;

public class TokenRequestErrorListener implements DialogInterface.OnClickListener {
    public TokenRequestErrorListener(tokenRequestActivity.TokenRequestTask tokenRequestTask){}
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
