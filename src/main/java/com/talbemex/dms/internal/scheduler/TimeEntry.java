package com.talbemex.dms.internal.scheduler;

/**
 * One timed operation of a reader, from {@link PerformanceTracker#startOperation}.
 */
public class TimeEntry {

    public enum TimeEntryType {
        Reading,
        Buffering
    }

    final TimeEntryType mType;
    final long mStartNanos;
    /** The time the operation is expected to take, in ms (0 if none). */
    final long mExpectedDuration;

    TimeEntry(TimeEntryType type, long expectedDuration) {
        mType = type;
        mExpectedDuration = expectedDuration;
        mStartNanos = System.nanoTime();
    }
}
