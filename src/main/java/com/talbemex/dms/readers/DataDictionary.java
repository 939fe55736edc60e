package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values describing a reader operation (frame number, timings, locations...).
 */
public class DataDictionary {

    private Map<String, Object> mValues = new HashMap<>();

    /**
     * Removes every value.
     *
     * @param releaseStorage true to drop the storage too, false to keep it for the next values
     */
    public synchronized void clear(boolean releaseStorage) {
        if (releaseStorage) {
            mValues = new HashMap<>();
        } else {
            mValues.clear();
        }
    }

    public synchronized void setValue(String key, Object value) {
        mValues.put(key, value);
    }

    public synchronized Object getValue(String key) {
        return mValues.get(key);
    }

    /**
     * Copies the values of another dictionary into this one, replacing those of the same key.
     */
    public void merge(DataDictionary other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, Object> values;
        synchronized (other) {
            values = new HashMap<>(other.mValues);
        }
        synchronized (this) {
            mValues.putAll(values);
        }
    }

    public synchronized DataDictionary copy() {
        DataDictionary copy = new DataDictionary();
        copy.mValues.putAll(mValues);
        return copy;
    }
}
