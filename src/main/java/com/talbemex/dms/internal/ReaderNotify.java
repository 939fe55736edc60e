package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Utility class for posting read results, errors and listener notifications to the main thread
 */
@SuppressWarnings("unused")
public class ReaderNotify {
    private boolean readerEnabled = true;

    /**
     * These are the msg.what codes that handleMessage dispatches on.
     */
    private static final int MSG_NOTIFY_READ = 1;
    private static final int MSG_NOTIFY_ERROR = 2;
    private static final int MSG_NOTIFY_LISTENER = 3;

    private BaseCaptureReader mBaseReader;
    private final ReaderNotifyHandler mNotifyHandler;
    private NotificationCompleteListener mCompleteListener;

    /**
     * Basic constructor
     */
    public ReaderNotify() {
        // The handler uses the main looper, so every callback runs on the main thread whatever
        // thread posts it.
        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    public ReaderNotify(BaseCaptureReader reader) {
        mNotifyHandler = new ReaderNotifyHandler(this);
        mBaseReader = reader;
    }

    /**
     * Set a listener for whenever Reader notifications are complete
     * @param listener The listener to use when notification is complete
     */
    public void setNotificationCompleteListener(NotificationCompleteListener listener) {
        mCompleteListener = listener;
    }

    protected void readerEnable(boolean state) {
        this.readerEnabled = state;
    }


    protected boolean isReaderEnabled() {
        return readerEnabled;
    }

    /**
     * Set the BaseCaptureReader used to post read results to
     * @param baseReader A valid BaseCaptureReader
     */
    public void setBaseReader(BaseCaptureReader baseReader) {
        mBaseReader = baseReader;
    }

    /**
     * Function to call to post read notification to the main thread
     * @param readResultsArray A List of ReadResults to post
     */
    public void notifyOfReadResults(final List<ReadResult> readResultsArray) {

        // The message carries the list itself, not a copy, so the list is delivered later as it is
        // at that time.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_READ, readResultsArray);
        msg.sendToTarget();
    }

    /**
     * Function to call to post an error notification to the main thread
     * @param errorType The Error occurring during reading
     */
    public void notifyOfError(final BaseReader.ReaderError errorType) {

        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, errorType);
        msg.sendToTarget();
    }

    /**
     * Call to post a notification to a StatusListenerInterface object using the main thread. 
     * @param listener The listener interface to communicate our metadata notification to.
     * @param metadata The DataDictionary of (task) information to supply to our listener.
     * @param isImage A boolean flag for whether the notification is for an image operation
     */
    public void notifyListener(final StatusListenerInterface listener, DataDictionary metadata, boolean isImage) {
        // A Message has one obj slot, so the listener, metadata and flag are bundled together.
        ListenerData listenData = new ListenerData(listener, metadata, isImage);
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_LISTENER, listenData);
        msg.sendToTarget();
    }

    /**
     * Handler class to switch to the main process thread
     */
    private static class ReaderNotifyHandler extends Handler {
        private static final String TAG = "ReaderNotifyHandler";

        /**
         * A weak reference lets a queued message outlive this ReaderNotify. If it has been
         * collected, pending messages are dropped.
         */
        private final WeakReference<ReaderNotify> mState;
        ReaderNotifyHandler(ReaderNotify state) {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderNotify callback = mState.get();
            // Messages arriving before a base reader is set are discarded. This includes listener
            // notifications, which do not use mBaseReader.
            if (callback == null || callback.mBaseReader == null) {
                // Callback is no longer here, do nothing.
                return;
            }

            switch (msg.what) {
                case MSG_NOTIFY_READ: {
                    List<ReadResult> readArray = null;

                    try {
                        readArray = (List<ReadResult>) msg.obj;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    callback.mBaseReader.onRead(readArray);
                    break;
                }
                case MSG_NOTIFY_ERROR: {
                    BaseReader.ReaderError error = (BaseReader.ReaderError) msg.obj;
                    callback.mBaseReader.onError(error);
                }
                // This break ends the error case, though it sits outside the braces.
                break;

                case MSG_NOTIFY_LISTENER: {
                    ListenerData listenerInfo = null;
                    try {
                        listenerInfo = (ListenerData) msg.obj;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // A null listener skips only its own callback. The completion listener is
                    // still told, always after the status listener.
                    if (listenerInfo.mListener != null) {
                        if (listenerInfo.mIsImage) {
                            listenerInfo.mListener.onImageOperationComplete(listenerInfo.mMetadata);
                        } else {
                            listenerInfo.mListener.onAudioOperationComplete(listenerInfo.mMetadata);
                        }
                    }

                    if (callback.mCompleteListener != null) {
                        callback.mCompleteListener.onStatusNotifyComplete(listenerInfo.mMetadata);
                    }
                    break;
                }
                default: {
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(msg);
                }
            }
        }

    }

    /**
     * Container object for listener data to pass on the message handler
     */
    private class ListenerData {
        /**
         * This is an inner class, so each instance refers to its ReaderNotify. While such a
         * message is queued, the weak reference above cannot clear.
         */
        final StatusListenerInterface mListener;
        public final DataDictionary mMetadata;
        final boolean mIsImage;

        /**
         * Constructor
         * @param listener The listener to associate with the notification
         * @param metadata The data dictionary of information to associate with the notification
         * @param isImage A boolean flag for whether this information is for images
         */
        ListenerData(StatusListenerInterface listener, DataDictionary metadata, boolean isImage) {
            mListener = listener;
            mMetadata = metadata;
            mIsImage = isImage;
        }

    }
}
