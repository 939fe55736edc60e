package com.solmenix.mapping.routeutils;

import android.os.Handler;

/**
 * Timer that notifies a listener when it is time to reroute.
 */

public class RerouteTimer {
    private Handler handler;
    private RerouteTimerListener listener;

    public interface RerouteTimerListener {
        void onRerouteTimerUp();
    }

    /**
     * Setup object.
     */
    public RerouteTimer(){
        // A Handler created this way binds to the calling thread's Looper, so construct this on a
        // thread that has one.
        handler = new Handler();
    }

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if(listener != null) {
                listener.onRerouteTimerUp();
            }
        }
    };

    /**
     * Removing first leaves at most one pending timeout from this call, and it restarts the full
     * 10 s delay. The listener is not reattached, so after stop nothing is reported.
     */
    public void interruptAndRestart(){
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    /**
     * Start timer and wait until time is up
     *
     * @param listener Listener to attach
     */
    public void start(RerouteTimerListener listener){
        this.listener = listener;
        handler.postDelayed(timeoutTask, 10000);
    }

    /**
     * Stop timer
     */
    public void stop(){
        // With the listener cleared, a timeout that still runs does nothing.
        listener = null;
        handler.removeCallbacks(timeoutTask);
    }
}
