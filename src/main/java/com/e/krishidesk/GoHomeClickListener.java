/*
 * Handles a click by opening MainActivity from the token request task's activity with a left-slide
 * transition, then finishing that activity.
 */
package com.e.krishidesk;

import android.content.Intent;
import android.view.View;

import ss.krishidesk.R;

public class GoHomeClickListener implements View.OnClickListener {
    public final tokenActivity.TokenRequestTask task;

    public GoHomeClickListener(tokenActivity.TokenRequestTask task) {
        this.task = task;
    }

    @Override
    public void onClick(View v) {
        Intent myIntent = new Intent(task.tokenActivity, MainActivity.class);
        task.tokenActivity.startActivity(myIntent);
        task.tokenActivity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        // Without this finish, pressing Back on MainActivity would show the token screen again.
        task.tokenActivity.finish();
    }
}
