/*
 * Handles a click by opening MainActivity from the activity held by the given token request task,
 * with a left-slide animation.
 */
package com.e.krishidesk;

import android.content.Intent;
import android.view.View;

import ss.krishidesk.R;

public class DoneClickListener implements View.OnClickListener {
    public final tokenActivity.TokenRequestTask task;

    public DoneClickListener(tokenActivity.TokenRequestTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        Intent myIntent = new Intent(task.tokenActivity, MainActivity.class);

        task.tokenActivity.startActivity(myIntent);
        task.tokenActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        // Finishing after startActivity takes the token screen off the back stack, so Back will
        // not return to it.
        task.tokenActivity.finish();
    }
}
