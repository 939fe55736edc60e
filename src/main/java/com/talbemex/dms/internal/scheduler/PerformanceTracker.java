/*
 * Times reader operations. startOperation stamps a start time in a TimeEntry, and endOperation
 * turns it into elapsed milliseconds and adds it to a per-type total. addPerfData reports the
 * reading total and the last reading time under keys built from the reader name.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.EnumMap;
import java.util.Map;

/**
 * Times the operations of one reader and keeps their cumulative time per type.
 */
public class PerformanceTracker {

    private final String mName;
    private final Map<TimeEntry.TimeEntryType, Long> mCumulative = new EnumMap<>(TimeEntry.TimeEntryType.class);
    private long mLastReadTime;

    PerformanceTracker(String name) {
        mName = name;
    }

    public TimeEntry startOperation(TimeEntry.TimeEntryType type, long expectedDuration) {
        return new TimeEntry(type, expectedDuration);
    }

    /**
     * @return the time the operation took, in ms
     */
    public synchronized long endOperation(TimeEntry entry) {
        // Integer division truncates, so 2,999,999 ns counts as 2 ms.
        long elapsed = (System.nanoTime() - entry.mStartNanos) / 1000000L;
        Long total = mCumulative.get(entry.mType);
        mCumulative.put(entry.mType, (total == null ? 0L : total) + elapsed);
        if (entry.mType == TimeEntry.TimeEntryType.Reading) {
            mLastReadTime = elapsed;
        }
        return elapsed;
    }

    synchronized void addPerfData(Map<String, Object> data) {
        Long reading = mCumulative.get(TimeEntry.TimeEntryType.Reading);
        data.put(mName + "_CumulativeReadTime", reading == null ? 0L : reading);
        // Keys carry the reader name, so trackers of different readers can write into one map
        // without clashing.
        data.put("Elapsed_" + mName, mLastReadTime);
    }
}
