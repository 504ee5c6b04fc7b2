/*
 * Keeps a toast on screen longer by re-showing it. setDuration forces LENGTH_LONG and stores a
 * count of seconds with a minimum of 2. show starts a CountDownTimer that shows the toast again
 * every second and once more at the finish. mShowing makes those nested show calls return without
 * starting another timer.
 */
package com.prironex.wey_tek.helper;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

public class WeyTekToast extends Toast {

    boolean mShowing = false;
    int mDuration = 2;

    public WeyTekToast(Context context) {
        super(context);
    }

    @Override
    public void setDuration(int duration) {
        super.setDuration(LENGTH_LONG);
        if (duration < 2) duration = 2;
        mDuration = duration;
    }

    @Override
    public void show() {
        super.show();
        if (mShowing) {
            return;
        }
        mShowing = true;
        final Toast thisToast = this;
        new CountDownTimer((mDuration - 2) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                thisToast.show();
            }
            @Override
            public void onFinish() {
                thisToast.show();
                mShowing = false;
            }
        }.start();
    }
}
