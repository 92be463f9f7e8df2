/*
 * Counts down the activation screen's resend lock: each tick keeps the resend button disabled and
 * shows the seconds left, and finishing restores the RESEND OTP label without enabling the button.
 */
package com.e.krishidesk;

import android.os.CountDownTimer;

import util.MessageBuilder;

public class ResendCountDownTimer extends CountDownTimer {
    public final userRegisterActivation.ActivationTask activationTask;

    public ResendCountDownTimer(userRegisterActivation.ActivationTask activationTask, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activationTask = activationTask;
    }

    public void onTick(long millisUntilFinished) {
        this.activationTask.outer.resendButton.setEnabled(false);
        // Integer division rounds down, so 59,400 ms left reads WAIT 59 sec.
        this.activationTask.outer.resendButton.setText(
                MessageBuilder.of("WAIT ")
                        .append(millisUntilFinished / 1000)
                        .append(" sec")
                        .toString()
        );
    }

    public void onFinish() {
        this.activationTask.outer.resendButton.setText("RESEND OTP");

    }
}
