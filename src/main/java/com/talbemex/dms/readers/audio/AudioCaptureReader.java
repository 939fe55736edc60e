package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;

/**
 * Reader to detect and decode data out of audio buffers.
 *
 */
public abstract class AudioCaptureReader extends BaseCaptureReader {
    private static final String TAG = "AudioCaptureReader";
    private AudioNative mDetector;
    private int mSampleRate;
    private int mChannels;

    /**
     * Construct an audio watermark reader for capture
     *
     * @param symbologyMask The symbology mask for the reader to resolve.
     * @param options       Options to apply to the reader.
     * @param sampleRate    Input sample rate
     * @param channels      Input channels
     * @throws ReaderException if the symbologies or audio configuration are invalid or the
     *                         audio module can't be loaded
     */
    public AudioCaptureReader(int symbologyMask, ReaderOptions options, int sampleRate, int channels)
            throws ReaderException {
        // The mask must contain an audio symbology and no image symbology.
        super(symbologyMask, options);
        if (!validateSymbologies(symbologyMask, BaseReader.ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        if (validateSymbologies(symbologyMask, BaseReader.ReaderType.ImageReader))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        // Only 16 kHz mono input is accepted. Any other rate or channel count is rejected before
        // the native module is loaded.
        if (sampleRate != 16000 || channels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        mSampleRate = sampleRate;
        mChannels = channels;

        try {
            // The detector is started here, so this reader is live as soon as construction
            // succeeds. Load failures surface as a missing-module ReaderException.
            mDetector = new AudioNative(this);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException ex) {
            Log.e(TAG, "Unable to load audio watermark module", ex);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Clean up the reader. This is best called through a try {@code ...} finally clause.
     */
    public void release() {
        // The lock makes release wait for any processAudioSamples call in progress. After this,
        // those calls do nothing because mDetector is null.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.stop();
            }
            mDetector = null;
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Clears all the recently read result tracking maintained by the reader.
     */
    public void clearCache() {
        super.clearCache();
        // The field is read once into a local so a concurrent release cannot null it between the
        // check and the call.
        AudioNative detector = mDetector;
        if (null != detector) detector.clearCache();
    }

    /**
     * Returns the configured sample rate
     *
     * @return The sample rate for audio buffers
     */
    public int getSampleRate() { return mSampleRate; }

    /**
     * Returns the configured number of audio channels
     *
     * @return The number of input channels
     */
    public int getNumChannels() { return mChannels; }

    /**
     * Samples are 16-bit, so the byte count is twice the sample count. For example, 1600 samples
     * (0.1 s at 16 kHz) pass 3200 bytes.
     */
    public void processAudioSamples(byte[] buffer, int numSamples) throws ReaderException {
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.incomingAudioBuffer(buffer, numSamples * 2);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * buffer.array() needs a heap-backed buffer. The byte count is taken from position(), so the
     * caller must leave the position just past the written data, not flip the buffer.
     */
    public void processAudioSamples(ByteBuffer buffer) throws ReaderException {
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.incomingAudioBuffer(buffer.array(), buffer.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }
}
