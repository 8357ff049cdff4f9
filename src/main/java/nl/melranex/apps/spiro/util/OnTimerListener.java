/*
 * Receives a CountDownTimer's creation, each of its ticks and its finish.
 */
package nl.melranex.apps.spiro.util;

import android.os.CountDownTimer;

public interface OnTimerListener
{
    public void onCreate(CountDownTimer t, long millisUntilFinished);

    public void onTick(long millisUntilFinished);

    public void onFinish();
}
