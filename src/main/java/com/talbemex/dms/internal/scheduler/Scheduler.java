package com.talbemex.dms.internal.scheduler;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the capture-mode work of the native readers, one worker thread per reader type so that the
 * readers of one frame work side by side, and keeps each reader's {@link PerformanceTracker}.
 */
public class Scheduler {

    public enum ReaderType {
        Talbemex,
        Barcode
    }

    public enum ReaderPriority {
        Low(Thread.MIN_PRIORITY),
        Medium(Thread.NORM_PRIORITY),
        High(Thread.MAX_PRIORITY);

        final int mThreadPriority;

        ReaderPriority(int threadPriority) {
            mThreadPriority = threadPriority;
        }
    }

    private static Scheduler sInstance;

    private final Map<ReaderType, ExecutorService> mWorkers = new EnumMap<>(ReaderType.class);
    private final Map<String, PerformanceTracker> mTrackers = new LinkedHashMap<>();

    public static synchronized Scheduler getInstance() {
        if (sInstance == null) {
            sInstance = new Scheduler();
        }
        return sInstance;
    }

    public synchronized PerformanceTracker getPerformanceTracker(String readerName) {
        PerformanceTracker tracker = mTrackers.get(readerName);
        if (tracker == null) {
            tracker = new PerformanceTracker(readerName);
            mTrackers.put(readerName, tracker);
        }
        return tracker;
    }

    /**
     * Runs a job on the worker of its reader type.
     */
    public void execute(final ReaderType type, final ReaderPriority priority, Runnable job) {
        ExecutorService worker;
        synchronized (this) {
            worker = mWorkers.get(type);
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Reader-" + type);
                        thread.setDaemon(true);
                        thread.setPriority(priority.mThreadPriority);
                        return thread;
                    }
                });
                mWorkers.put(type, worker);
            }
        }
        worker.execute(job);
    }

    /**
     * @return each reader's cumulative and last read time, in ms
     */
    public synchronized Map<String, Object> getPerfData() {
        Map<String, Object> data = new LinkedHashMap<>();
        for (PerformanceTracker tracker : mTrackers.values()) {
            tracker.addPerfData(data);
        }
        return data;
    }
}
