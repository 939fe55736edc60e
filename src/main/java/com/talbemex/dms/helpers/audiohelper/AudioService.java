/*
 * Bound service that owns at most one recording thread at a time and a list of buffer listeners;
 * clients get the binder from onBind and drive everything through it. initialize checks a
 * configuration and starts the thread, startRecording and stopRecording are passed on to the
 * thread, and release shuts the thread down and empties the listener list. The same list object is
 * handed to the thread, so listeners added later still receive buffers.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AudioService provides the interface to the Android AudioRecord APIs for the Talbemex Audio library.
 * <p/>
 *
 * @see android.media.AudioRecord
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    enum AudioState {

        State_UNINITIALIZED, State_INITIALIZED, State_RECORD, State_RECORDING, State_STOP, State_STOPPED, State_RESET, State_DESTROY, State_DESTROYED;
    }

    private final IBinder mBinder = new AudioServiceClientBinder();
    private AudioConfiguration mConfiguration;
    private AudioServiceThread mRecordingThread;

    /**
     * The thread iterates this list inside synchronized(mListeners), so adding or removing a
     * listener waits until the current buffer has reached every listener.
     */
    private final List<AudioServiceListenerBase> mListeners = Collections.synchronizedList(new ArrayList<AudioServiceListenerBase>());

    /**
     * Needs mConfiguration to be set first; each call creates a new thread and replaces the
     * reference to the previous one.
     */
    private void startThread() {
        mRecordingThread = new AudioServiceThread(mConfiguration, mListeners);
        mRecordingThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * AudioServiceClient class is a binder interface that manages the state of the local audio service.
     */
    public class AudioServiceClientBinder extends Binder {
        public AudioState getAudioState() {
            // With no thread, before initialize or after release, this reports UNINITIALIZED,
            // which tells a connecting client that it must configure the service.
            return (mRecordingThread != null) ? mRecordingThread.getAudioState() : AudioState.State_UNINITIALIZED;
        }

        /**
         * validateSettings picks the sample rate and buffer sizes; if it fails, nothing is stored
         * and no thread is started.
         */
        public boolean initialize(AudioConfiguration configuration) {
            if (configuration.validateSettings()) {
                mConfiguration = configuration;
                startThread();
                return true;
            }

            return false;
        }

        /**
         * Without a thread, one is started with the last stored configuration; the thread ignores
         * the request unless it is STOPPED or INITIALIZED.
         */
        public void startRecording() {
            if(mRecordingThread == null) {
                startThread();
            }
            mRecordingThread.startRecording();
        }

        public void stopRecording() {
            mRecordingThread.stopRecording();
        }

        public void release() {
            if (mRecordingThread != null) {
                mRecordingThread.release();
                mRecordingThread = null;
            }

            mListeners.clear();
        }

        public void addListener(AudioServiceListenerBase callback) {
            mListeners.add(callback);
        }

        public void removeListener(AudioServiceListenerBase callback) {
            mListeners.remove(callback);
        }
    }
}
