package com.e.krishidesk;

import android.content.Intent;
import android.view.View;

import ss.krishidesk.R;

/**
 * Same as GoHomeClickListener: opens MainActivity with a left slide and finishes the token
 * activity so it leaves the back stack.
 */
public class DoneClickListener implements View.OnClickListener {
    public final tokenActivity.TokenRequestTask callbacks;

    public DoneClickListener(tokenActivity.TokenRequestTask callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onClick(View v) {
        Intent myIntent = new Intent(callbacks.tokenActivity, MainActivity.class);

        callbacks.tokenActivity.startActivity(myIntent);
        callbacks.tokenActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        callbacks.tokenActivity.finish();
    }
}
