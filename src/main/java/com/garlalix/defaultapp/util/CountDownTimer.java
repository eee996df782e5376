package com.garlalix.defaultapp.util;

/**
 * Countdown with onTick every interval and onFinish at the end (start, cancel), as
 * android.os.CountDownTimer.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
