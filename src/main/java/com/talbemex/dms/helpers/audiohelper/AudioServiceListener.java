package com.talbemex.dms.helpers.audiohelper;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies each buffer on the recording thread and passes the copy to its own HandlerThread. That
 * thread calls AudioHelper.onAudioBuffer() and forwards at most one buffer at a time to the
 * visualizer.
 */
class AudioServiceListener implements AudioServiceListenerBase {
    private static final String TAG = "AudioServiceListener";
    /**
     * Created without a looper, so it handles messages on the thread that constructs this
     * listener.
     */
    private final ListenHandler mListenActivityHandler = new ListenHandler(this);

    private static class ListenHandler extends Handler {
        static final int RECEIVE_BUFFERS = 3;

        /**
         * A weak reference, so a pending message does not keep the listener alive.
         */
        private final WeakReference<AudioServiceListener> mThis;

        ListenHandler(AudioServiceListener listenActivity) {
            this.mThis = new WeakReference<AudioServiceListener>(listenActivity);
        }

        @Override
        public void handleMessage(Message message) {
            AudioServiceListener listenActivity = this.mThis.get();

            if (listenActivity == null) {
                // Sends the message to default handling instead of dereferencing a listener that
                // has been collected.
                message.what = 0;
            }

            switch (message.what) {
                case RECEIVE_BUFFERS:
                    // send buffer to visualization class
                    if (listenActivity.mAudioVisualizer != null) {
                        listenActivity.mAudioVisualizer.onAudioData(listenActivity.mUiBuffer, listenActivity.mUiBuffer.position());
                    }
                    // Until this runs, the handler thread skips sending further buffers to the UI.
                    listenActivity.mUiUpdateInProgress = false;
                    break;

                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    private AudioListenHandlerThread mHandlerThread;
    private final AudioConfiguration mConfig;
    private final CopyOnWriteArrayList<ByteBuffer> mBufferQueue;
    private ByteBuffer mUiBuffer;
    private final AudioHelper mHelper;

    private IAudioVisualizerListener mAudioVisualizer;

    private volatile boolean mUiUpdateInProgress;

    public AudioServiceListener(AudioConfiguration config, AudioHelper helper) {
        this.mConfig = config;
        this.mHelper = helper;
        this.mBufferQueue = new CopyOnWriteArrayList<ByteBuffer>();

        mHandlerThread = new AudioListenHandlerThread("handler");
        mHandlerThread.start();
    }

    void stopListener() {
        if (mHandlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // quitSafely() still delivers buffers already queued, while quit() discards them.
                mHandlerThread.quitSafely();
            } else {
                mHandlerThread.quit();
            }

            mHandlerThread.interrupt();
            mHandlerThread = null;
        }
    }

    public void setVisualizer(IAudioVisualizerListener visualizer) {
        this.mAudioVisualizer = visualizer;
    }

    @SuppressWarnings("nls")
    private void sendBufferToUi(ByteBuffer buffer) {
        if (null == mUiBuffer) {
            // Sized from the first buffer only, so later buffers must be no larger.
            mUiBuffer = ByteBuffer.allocate(buffer.capacity());
        }

        // update the UI directly. If it's not up to date drop it on the floor
        if (null != mUiBuffer) {
            mUiUpdateInProgress = true;

            // The whole capacity is copied; the position marks how many bytes are valid and
            // becomes the size passed to the visualizer.
            System.arraycopy(buffer.array(), 0, mUiBuffer.array(), 0, buffer.capacity());
            mUiBuffer.position(buffer.position());
            mListenActivityHandler.obtainMessage(ListenHandler.RECEIVE_BUFFERS, mUiBuffer).sendToTarget();
        }
    }

    /**
     * Called on the recording thread, which reuses its buffer for the next read, so the data must
     * be copied before returning.
     */
    @Override
    public void onUpdateBuffer(ByteBuffer buffer) {
        // dequeue buffers. All we want to ensure is that they are big enough for us to queue up
        // the buffer we were just given
        ByteBuffer storageBuf = null;
        try {
            // Reuses a buffer that the handler thread returned. Calling remove(0) on an empty
            // CopyOnWriteArrayList throws this exception.
            storageBuf = this.mBufferQueue.remove(0);
        } catch (ArrayIndexOutOfBoundsException ignore) {
            // the queue is empty; a new buffer is allocated below
        }

        // make sure a reused buffer is large enough for the incoming data
        if (storageBuf != null && storageBuf.capacity() < buffer.capacity()) {
            // A buffer that is too small is dropped rather than returned to the pool.
            storageBuf = null;
        }

        // allocate a new buffer (if we have to) and then start filling it up
        if (storageBuf == null) {
            storageBuf = java.nio.ByteBuffer.allocate(buffer.capacity());
        }

        // We have a buffer. Put the contents in there.
        // The recording buffer is direct, which has no array on every platform.
        ByteBuffer source = buffer.duplicate();
        source.clear();
        storageBuf.clear();
        storageBuf.put(source);
        // The position carries the number of bytes read.
        storageBuf.position(buffer.position());

        // put the buffer on the queue so we can handle it
        mHandlerThread.handleAudioBuffer(storageBuf);
    }

    private class AudioListenHandlerThread extends HandlerThread {
        private static final int Message_Buffer = 1;
        private volatile boolean mReady = false;
        private Handler mHandler;

        AudioListenHandlerThread(java.lang.String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();

            this.mHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case Message_Buffer:
                            ByteBuffer inboundBuffer = (ByteBuffer) msg.obj;

                            // Runs on this handler thread. Afterwards the buffer returns to the
                            // pool and is overwritten, so implementations must not keep it.
                            AudioServiceListener.this.mHelper.onAudioBuffer(inboundBuffer);

                            if (mAudioVisualizer != null) {
                                if (!mUiUpdateInProgress) {
                                    sendBufferToUi(inboundBuffer);
                                } else {
                                    Log.v(TAG, "AUD: Ui update in progress, no update performed");
                                }
                            }

                            // we're done processing this buffer, put it back in the queue
                            AudioServiceListener.this.mBufferQueue.add(inboundBuffer);
                            break;

                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            };
            // Set only after mHandler exists, so handleAudioBuffer() never uses a null handler.
            this.mReady = true;
        }

        void handleAudioBuffer(ByteBuffer buffer) {
            if (this.mReady) {
                this.mHandler.obtainMessage(Message_Buffer, buffer).sendToTarget();
            } else {
                // Before the looper is ready, the buffer goes straight back to the pool, so that
                // audio is dropped rather than delivered.
                AudioServiceListener.this.mBufferQueue.add(buffer);
            }
        }
    }
}
