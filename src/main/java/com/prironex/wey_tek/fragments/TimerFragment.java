/*
 * Counts active time in an abstract fragment: a worker thread wakes every customThreadProcess
 * period and, unless paused, adds the milliseconds since the last checkpoint to mTimeInterval. The
 * two AtomicLongs and the volatile pause flag are shared between that thread and the caller's
 * thread. onCreateView must run before startTimer, which loads the total saved under
 * keyElapsedTime and starts the worker. pauseTimer and resumeTimer move the checkpoint so paused
 * time is left out, and timeToString formats the total and writes it back to preferences.
 * stopTimer, also called from onDestroy, interrupts the worker.
 */
package com.prironex.wey_tek.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TimerFragment extends Fragment {
    /**
     * Read by the worker on each pass; volatile so that a change made on another thread is seen.
     */
    protected volatile boolean mTimerPaused = false;
    /**
     * Total active milliseconds.
     */
    protected AtomicLong mTimeInterval = new AtomicLong(0);
    /**
     * The elapsedRealtime value at which active time was last added to the total.
     */
    protected AtomicLong mLastActiveTime = new AtomicLong(0);

    private Thread mtimerThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The thread object is created per view and started only by startTimer. The one made for
        // an earlier view is ended first, so only one thread counts.
        if (mtimerThread != null)
            mtimerThread.interrupt();
        mtimerThread = new Thread( ){
            @Override
            public void run() {
                try {
                    // Thread.interrupted clears the flag while testing it; an interrupt during the
                    // sleep instead ends the loop through InterruptedException.
                    while (!Thread.interrupted()) {
                        if(!mTimerPaused) {
                            long savedInterval = mTimeInterval.get();
                            long lastActiveTime = mLastActiveTime.get();
                            // Calculate elapsed time since last active checkpoint
                            long currentElapsedTime = SystemClock.elapsedRealtime();
                            Log.d("savedInterval","::"+savedInterval);
                            Log.d("lastElapsedTime","::"+lastActiveTime);
                            Log.d("currentElapsedTime","::"+currentElapsedTime);
                            // Example: a total of 10000, a checkpoint of 1000 and now at 6000 adds
                            // 5000, giving 15000 with the checkpoint at 6000.
                            long elapsed = currentElapsedTime - lastActiveTime;
                            savedInterval += elapsed;
                            Log.d("savedIntervalafter","::"+savedInterval);
                            mTimeInterval.set(savedInterval);
                            mLastActiveTime.set(currentElapsedTime);
                        }

                        customThreadProcess();
                    }

                    // Reached only when the flag ended the loop; both exits land in the same empty
                    // catch and the thread finishes.
                    throw new InterruptedException();
                } catch (InterruptedException e) {
                }
            }
        };

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {

        try {
            stopTimer();
            super.onDestroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // Control Functions
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public void startTimer() {

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(requireActivity());
        // Continues from the total last saved by timeToString, or 0 if none; the checkpoint starts
        // now, so time before this call is not counted.
        long savedInterval = sharedPref.getLong("keyElapsedTime", 0);
        mTimeInterval.set(savedInterval);
        mLastActiveTime.set(SystemClock.elapsedRealtime());
        // A thread can run only once, so it is started only if it is not already running.
        if(!mtimerThread.isAlive()){
            mtimerThread.start();
        }

    }

    public void pauseTimer() {
        mTimerPaused = true;
        // The worker no longer counts, so the active time since its last checkpoint is added here.
        long now = SystemClock.elapsedRealtime();
        mTimeInterval.addAndGet(now - mLastActiveTime.getAndSet(now));

    }

    public void resumeTimer() {
        // The checkpoint is set before clearing the flag, so the worker does not add the paused
        // span.
        mLastActiveTime.set(SystemClock.elapsedRealtime());
        mTimerPaused = false;
        Log.d("mLastActiveTime","::"+mLastActiveTime);
    }

    public void stopTimer() {
        mtimerThread.interrupt();
    }

    public String getTotalTimeDuration() {
        return timeToString();
    }

    /**
     * Construct a string from the time interval.
     *
     * @return String representation of the time interval
     */
    protected String timeToString() {
        // Each call also stores the total under both keys, so the next startTimer resumes from
        // here.
        long interval = mTimeInterval.get(); // With ms
        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(requireActivity());
        sharedPref.edit().putLong("keyElapsedTime", interval).commit();
        sharedPref.edit().putLong("keyStartLogDisplayTime", interval).commit();
        // Example: 3725000 ms gives 3725 s, which is 5 seconds, 62 minutes and 1 hour, shown as
        // 01:02:05; hours are not wrapped, so they can exceed two digits.
        int seconds = (int) ((interval / 1000) % 60);
        int minutes = (int) (((interval / 1000) / 60));
        int hour = minutes / 60;
        return String.format("%02d", hour) + ":"
                + String.format("%02d", minutes % 60) + ":"
                + String.format("%02d", seconds);
    }

    /**
     * Custom thread process.
     *
     * @throws InterruptedException the interrupted exception
     */
    protected void customThreadProcess() throws InterruptedException {
        // Sets the sampling period, so the total advances in 5 s steps unless a subclass overrides
        // this; the sleep also runs while paused.
        Thread.sleep(5000L);
    }

}
