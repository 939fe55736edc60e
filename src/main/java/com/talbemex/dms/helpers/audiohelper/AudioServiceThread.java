/*
 * Worker thread that owns the AudioRecord and runs it as a polling state machine. Other threads
 * only write the volatile state through startRecording, stopRecording and release. The loop then
 * creates, starts, reads, stops or rebuilds the recorder to match that state, and it passes each
 * filled buffer to the listeners in the shared list. The loop ends on the shutdown flag or an
 * interrupt, and then the loop thread itself releases the recorder and marks the state DESTROYED.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

class AudioServiceThread extends Thread {

    private static final String TAG = "AudioServiceThread";

    private boolean mShutdownFlag;
    /**
     * Volatile because binder callers write it while the loop thread reads it on every pass.
     */
    private volatile AudioService.AudioState mState = AudioService.AudioState.State_UNINITIALIZED;

    private final List<AudioServiceListenerBase> mListeners;
    private final AudioConfiguration mConfiguration;

    /**
     * Only the loop thread touches the recorder; it is null until the first RECORD pass and again
     * after each reset.
     */
    private AudioRecord mRecorder;

    public AudioServiceThread(AudioConfiguration config, List<AudioServiceListenerBase> listeners) {
        this.mConfiguration = config;
        // A new thread reports INITIALIZED even before start(), so startRecording is accepted
        // right away.
        setAudioState(AudioService.AudioState.State_INITIALIZED);
        this.mListeners = listeners;
        mShutdownFlag = false;
    }

    /**
     * An InterruptedException clears the interrupt status, so an interrupt that arrives during a
     * sleep leaves mShutdownFlag as the only thing that ends the loop.
     */
    private void sleepThread(long ms) {
        try {
            sleep(ms);
        } catch (InterruptedException e) {
            // no big deal
        }
    }

    public AudioService.AudioState getAudioState() {
        return mState;
    }

    private void setAudioState(AudioService.AudioState state) {
        mState = state;
    }

    public void startRecording() {
        AudioService.AudioState state = getAudioState();
        if (state == AudioService.AudioState.State_STOPPED || state == AudioService.AudioState.State_INITIALIZED) {
            setAudioState(AudioService.AudioState.State_RECORD);
        }
    }

    /**
     * Only RECORDING moves to STOP; a stop that arrives while the recorder is still being set up
     * (RECORD) is ignored.
     */
    public void stopRecording() {
        if (getAudioState() == AudioService.AudioState.State_RECORDING) {
            setAudioState(AudioService.AudioState.State_STOP);
        }
    }

    /**
     * Does no cleanup itself: the flag and the interrupt end the loop, and the loop thread then
     * stops and releases the recorder.
     */
    public void release() {
        setAudioState(AudioService.AudioState.State_UNINITIALIZED);

        try {
            mShutdownFlag = true;
            interrupt();
        } catch (IllegalStateException ignore) {
        }
    }

    @Override
    public void run() {
        // The thread is built without a Runnable target, so Thread.run does nothing here; all the
        // work is in mRunnable.
        super.run();

        mRunnable.run();
    }

    private final Runnable mRunnable = new Runnable() {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            Thread.currentThread().setName(TAG);

            // A byte count, not a sample count. With 16000 Hz mono and 1 second requested, the
            // buffer is 16000*2*1 = 32000 bytes, so each read is 32000*0.125 = 4000 bytes, which
            // is 2000 samples or 0.125 s.
            int notificationSamples = mConfiguration.getPeriodicNotificationSize();
            // Allocated once and reused for every read, so listeners must copy its contents before
            // the next read overwrites them.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(notificationSamples);

            while (!mShutdownFlag) {
                if (Thread.interrupted()) {
                    break;
                }

                switch (getAudioState()) {
                    case State_RECORD:
                        // It takes two passes: one builds the recorder and the next starts it. A
                        // recorder that fails to build is dropped, and the state stays RECORD, so
                        // after 250 ms it is tried again.
                        if (mRecorder == null) {
                            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                    mConfiguration.getSampleRate(), mConfiguration.getChannels(),
                                    AudioFormat.ENCODING_PCM_16BIT, mConfiguration.getBufferSize());
                            if (mRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                                mRecorder.release();
                                mRecorder = null;
                                sleepThread(250);
                            }
                        } else {
                            try {
                                mRecorder.startRecording();
                            } catch (IllegalStateException ex) {
                                Log.e(TAG, "Couldn't get AudioRecord instance", ex);
                                break;
                            }

                            setAudioState(AudioService.AudioState.State_RECORDING);
                        }
                        break;

                    case State_RECORDING:
                        // Blocks until the requested bytes arrive; a negative result is an error
                        // code.
                        int read = mRecorder.read(byteBuffer, notificationSamples);

                        // a failed read, or an empty read from a stopped recorder, resets the recorder;
                        // otherwise the data is passed on to the listeners
                        if (read < 0 || (read == 0 && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)) {
                            setAudioState(AudioService.AudioState.State_RESET);
                        } else {
                            // The position marks how many bytes are valid; every listener gets
                            // this same buffer object.
                            byteBuffer.position(read);
                            // Iterating a Collections.synchronizedList needs its own lock held by
                            // the code that iterates.
                            synchronized (mListeners) {
                                for (AudioServiceListenerBase listener : mListeners) {
                                    listener.onUpdateBuffer(byteBuffer);
                                }
                            }
                        }
                        break;

                    case State_STOP:
                        try {
                            // The recorder is stopped but kept, so a later RECORD pass restarts it
                            // without building a new one.
                            mRecorder.stop();
                        } catch (IllegalStateException e) {
                            setAudioState(AudioService.AudioState.State_UNINITIALIZED);
                            mRecorder.release();
                            mRecorder = null;
                            break;
                        }
                        setAudioState(AudioService.AudioState.State_STOPPED);
                        break;

                    // Throws the recorder away and, after 250 ms, rebuilds it through RECORD.
                    case State_RESET:
                        try {
                            mRecorder.stop();
                        } catch (IllegalStateException e) {
                            setAudioState(AudioService.AudioState.State_UNINITIALIZED);
                            mRecorder.release();
                            mRecorder = null;
                            break;
                        }

                        mRecorder.release();
                        mRecorder = null;

                        sleepThread(250);

                        // The state is left as it is if it became STOP during the pause.
                        if (getAudioState() != AudioService.AudioState.State_STOP) {
                            setAudioState(AudioService.AudioState.State_RECORD);
                        }
                        break;

                    // Idle states poll every 200 ms for a change of state.
                    case State_UNINITIALIZED:
                    case State_INITIALIZED:
                    case State_STOPPED:
                        sleepThread(200);
                        break;
                }
            }
            // Runs on the loop thread after shutdown; DESTROYED then replaces the UNINITIALIZED
            // that release set.
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch (IllegalStateException ignore) {
                }
                mRecorder.release();
                mRecorder = null;
            }
            setAudioState(AudioService.AudioState.State_DESTROYED);
        }
    };
}
