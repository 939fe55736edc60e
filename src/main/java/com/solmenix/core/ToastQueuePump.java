/*
 * Shows queued toasts one at a time by reposting itself on the given handler. Each run takes the
 * head entry, cancels the current toast and shows the new one on the main thread, then schedules
 * the next run. An empty queue clears Common.toastScheduled.
 */
package com.solmenix.core;

import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

final class ToastQueuePump implements Runnable {
    final Handler handler;

    ToastQueuePump(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (Common.toastQueue.isEmpty()) {
            Common.toastScheduled = false;
        } else {
            Common.toastScheduled = true;
            // Duration 0 (Toast.LENGTH_SHORT) waits 2250 ms and any other duration waits 3750 ms.
            int duration = Common.toastQueue.element().second;
            if (duration == 0) {
                this.handler.postDelayed(this, 2250L);
            } else {
                this.handler.postDelayed(this, 3750L);
            }

            final Pair<String, Integer> entry = Common.toastQueue.remove();
            Common.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Common.toast.cancel();
                    Common.toast = Toast.makeText(Common.appContext, entry.first, entry.second);
                    Common.toast.show();
                }
            });
        }

    }
}
