package com.jalvitia.shared;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The worker threads that decode camera frames, one per core and two at least. A frame that comes
 * while every thread is busy is dropped: the camera keeps sending newer ones.
 */
public class ScanThreadPool {
    private static final int THREADS = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(THREADS, THREADS,
            30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "scan");
                    thread.setDaemon(true);
                    return thread;
                }
            }, new ThreadPoolExecutor.DiscardPolicy());

    static {
        pool.allowCoreThreadTimeOut(true);
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
