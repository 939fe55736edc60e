package com.talbemex.dms.helpers.audiohelper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

/**
 * AudioConfiguration holds the parameters used to capture audio: sample rate, channel layout,
 * buffer size and the size of the periodic notification buffer.
 * <p>
 * Audio is captured as 16-bit PCM. The first requested sample rate that the device supports is used.
 *
 * @see AudioHelper
 */
class AudioConfiguration {
    private static final String TAG = "AudioConfiguration";

    /**
     * Tried in order by validateSettings(); the first rate the device accepts is used, so 16000 is
     * preferred.
     */
    private static final int mDefaultSampleRates[] = new int[] {
        16000,
        8000,
        11025,
        22050,
        44100,
        48000
    };

    private int[] mRequestedSampleRates;
    private final int mRequestedChannels;
    private final float mPeriodicNotificationSeconds = 0.125f;
    private final int mRequestedBufferLength;

    private int mSampleRate = 0;
    private int mMinBufferSize = 0;
    private int mChannels = 0;
    private int mPeriodicNotificationSize;
    private int mBufferSize;

    /**
     *
     * @param channelCount is the number of audio channels expected.
     * @param bufferLengthSec is the length of the capture buffer in seconds.
     */
    public AudioConfiguration(int channelCount, int bufferLengthSec) {
        mRequestedChannels = channelCount;
        mRequestedSampleRates = mDefaultSampleRates;
        mRequestedBufferLength = bufferLengthSec;
    }

    /**
     *
     * @param sampleRates candidate sample rates, tried in order.
     * @param channelCount is the number of audio channels expected.
     * @param bufferLengthSec is the length of the capture buffer in seconds.
     */
    public AudioConfiguration(int[] sampleRates, int channelCount, int bufferLengthSec) {
        mRequestedSampleRates = sampleRates;
        mRequestedChannels = channelCount;
        mRequestedBufferLength = bufferLengthSec;
    }

    public void setSampleRates(int[] sampleRates) {
        this.mRequestedSampleRates = sampleRates;
    }

    /**
     * Overwritten by validateSettings() whenever it accepts a rate.
     */
    public void preferredSampleRate(int rate) {
        mSampleRate = rate;
    }

    /**
     * Picks the first supported rate and derives all sizes from it. The size getters return 0
     * until this has succeeded.
     */
    public boolean validateSettings() {
        // Any channel count other than 1 is treated as stereo.
        int channels = (mRequestedChannels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;

        for(int rate : mRequestedSampleRates) {
            int minBufferSize = AudioRecord.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
            // ERROR ends the whole search at once, while ERROR_BAD_VALUE only rejects this rate
            // and moves on to the next one.
            if(minBufferSize == AudioRecord.ERROR) {
                Log.e(TAG, "Call to getMinBufferSize failed");
                return false;
            } else if(minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                mSampleRate = rate;
                mMinBufferSize = minBufferSize;
                mChannels = channels;
                // The buffer is the larger of the platform minimum and the requested seconds at 2
                // bytes per sample. For example, 16000 Hz × 2 × 1 s gives 32000 bytes.
                mBufferSize = (minBufferSize < (rate * 2 * mRequestedBufferLength))
                        ? rate * 2 * mRequestedBufferLength
                        : minBufferSize;
                // One eighth of the buffer, in bytes. For example, 32000 × 0.125 gives 4000 bytes.
                mPeriodicNotificationSize = mPeriodicNotificationSeconds > mRequestedBufferLength ? mRequestedBufferLength : (int)(mBufferSize * mPeriodicNotificationSeconds);
                Log.v(TAG, "notification size is: " + this.mPeriodicNotificationSize);

                return true;
            }
        }
        // Reached when the list is empty or every rate was rejected; the fields keep their earlier
        // values.
        return false;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getMinBufferSize() {
        return mMinBufferSize;
    }

    public int getBufferSize() {
        return mBufferSize;
    }

    public int getPeriodicNotificationSize() {
        return mPeriodicNotificationSize;
    }

    public float getPeriodicNotificationSecs() {
        return mPeriodicNotificationSeconds;
    }
}
