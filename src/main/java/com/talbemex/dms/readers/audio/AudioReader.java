package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reader to detect and decode audio data out of buffers
 *
 */
public class AudioReader extends BaseReader {
    private static final String TAG = "AudioReader";
    private AudioNative mDetector;
    private int mSampleRate;
    private int mChannels;

    /**
     * Construct an audio watermark reader
     *
     * @param symbologyMask The symbology mask for the reader to resolve
     * @param options       Options to use when initializing the reader
     * @param sampleRate    Input audio sample rate
     * @param channels      Number of audio channels in the buffer.
     * @throws ReaderException if the symbologies or audio configuration are invalid or the
     *                         audio module can't be loaded
     */
    public AudioReader(int symbologyMask, ReaderOptions options, int sampleRate, int channels)
            throws ReaderException {
        // The mask must contain an audio symbology and no image symbology. The configuration is
        // restricted to 16 kHz mono.
        super(symbologyMask, options);

        if (!validateSymbologies(symbologyMask, ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        if ((validateSymbologies(symbologyMask, ReaderType.ImageReader)))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        if(sampleRate != 16000 || channels != 1){
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }
        mSampleRate = sampleRate;
        mChannels = channels;

        try{
            // The detector is started during construction. A missing or blocked native library
            // becomes a missing-module ReaderException.
            mDetector = new AudioNative(true);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException ex){
            Log.e(TAG, "Unable to load audio watermark module", ex);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Clears all the recently read result tracking maintained by the reader.
     */
    public void clearCache(){
        super.clearCache();
        // The field is read once into a local so a concurrent release cannot null it between the
        // check and the call.
        AudioNative detector = mDetector;
        if(null != detector) detector.clearCache();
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

    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
        // The strategy is applied both to the base reader and to the native detector.
        AudioNative detector = mDetector;
        if(null != detector) detector.setPerformanceStrategy(strategy);
    }

    /**
     * Process the input buffer with a greater sample width of 16 bits, meaning they are shorts.
     *
     * @param buffer array of audio samples
     * @param numSamples number of samples to process
     */
    public List<ReadResult> processAudioSamples(byte[] buffer, int numSamples) throws ReaderException {

        // Decoding runs synchronously under the lock, so concurrent calls are serialized. After
        // release this returns null instead of results.
        mActionLock.lock();
        try {
            if (mDetector == null) {
                return null;
            }
             // Samples are 16-bit, so numSamples is doubled to a byte count. For example, 800
             // samples give 1600 bytes.
             return mDetector.incomingAudioBufferSync(buffer, numSamples * 2);
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Process the input buffer with a greater sample width of 16 bits, meaning they are shorts.
     *
     * @param buffer array of audio samples
     * @throws Exception if processing or metrics reporting fails
     */
    public List<ReadResult> processAudioSamples(ByteBuffer buffer) throws Exception {
       mActionLock.lock();
       try {
            if (mDetector == null) {
                return null;
            }
            // buffer.array() needs a heap-backed buffer, and position() is used as the byte count.
            // The caller must therefore leave the position just past the written data.
            List<ReadResult> results = mDetector.incomingAudioBufferSync(buffer.array(), buffer.position());
            if (results != null) {
                for (ReadResult result : results) {
                    // Each decoded payload is reported to Metrics before the results are returned.
                    // A reporting failure propagates as an exception.
                    Metrics.getInstance().reportReadMetric(result.getDecodedPayload());
                }
            }
            return results;
        } finally {
           mActionLock.unlock();
       }
    }

    @Override
    public void release(){
        // Holding the lock ensures no synchronous decode is running while the detector stops.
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

}
