package com.e.krishidesk;

import java.util.TimerTask;

public class ResendEnableTimerTask extends TimerTask {
    public final com.e.krishidesk.ActivationTask activationTask;

    public ResendEnableTimerTask(com.e.krishidesk.ActivationTask activationTask) {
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
