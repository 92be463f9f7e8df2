/*
 * Re-enables the activation screen's resend button when its java.util.Timer fires; Timer runs
 * tasks on its own background thread, so the change is posted to the activity's UI thread.
 */
package com.e.krishidesk;

import java.util.TimerTask;

public class ResendEnableTimerTask extends TimerTask {
    public final userRegisterActivation.ActivationTask activationTask;

    public ResendEnableTimerTask(userRegisterActivation.ActivationTask activationTask) {
        this.activationTask = activationTask;
    }

    @Override
    public void run() {
        this.activationTask.outer.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activationTask.outer.resendButton.setEnabled(true);
            }
        });
    }
}
