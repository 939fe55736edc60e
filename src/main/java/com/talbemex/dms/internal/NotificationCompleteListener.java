package com.talbemex.dms.internal;

import com.talbemex.dms.readers.DataDictionary;

/**
 * Told, on the main thread, once a status notification has been delivered to its listener.
 */
public interface NotificationCompleteListener {

    void onStatusNotifyComplete(DataDictionary metadata);
}
