package com.talbemex.dms.readers;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * Raised when a reader can't be built or an operation can't run.
 */
public class ReaderException extends Exception {

    /**
     * @param stringResId the string resource that describes the reason
     */
    public ReaderException(int stringResId) {
        super(SdkInitProvider.getAppContext().getString(stringResId));
    }

    public ReaderException(String message) {
        super(message);
    }
}
