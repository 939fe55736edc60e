package com.talbemex.dms.internal.readers.audioreader;

import com.talbemex.dms.internal.readers.RecentReads;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * The audio watermark decoder (native library {@code AudioWatermark}) for 16 kHz mono PCM16 buffers.
 * Synchronous, or, for a capture reader, decoding on its own thread and handing results to the reader.
 */
public class AudioNative {

    private static final int Sample_Rate = 16000;
    private static final int Channels = 1;

    private final BaseCaptureReader mOwner;
    private ExecutorService mWorker;
    private long mInstance;
    private BaseReader.PerformanceStrategy mStrategy = BaseReader.PerformanceStrategy.Maximum;
    private final RecentReads mRecentReads = new RecentReads();

    /**
     * @param sync true for a synchronous decoder (results returned by incomingAudioBufferSync)
     */
    public AudioNative(boolean sync) {
        System.loadLibrary("AudioWatermark");
        mOwner = null;
    }

    /**
     * @param owner the capture reader the results are handed to
     */
    public AudioNative(BaseCaptureReader owner) {
        System.loadLibrary("AudioWatermark");
        mOwner = owner;
    }

    public synchronized void start() {
        if (mInstance == 0L) {
            mInstance = nativeInitialize(Sample_Rate, Channels);
        }
        if (mOwner != null && mWorker == null) {
            mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "AudioReader");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
    }

    public synchronized void stop() {
        if (mWorker != null) {
            mWorker.shutdownNow();
            mWorker = null;
        }
        if (mInstance != 0L) {
            nativeUninitialize(mInstance);
            mInstance = 0L;
        }
    }

    public void clearCache() {
        mRecentReads.clear();
    }

    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        mStrategy = strategy;
    }

    /**
     * Decodes a buffer at once.
     *
     * @param samples PCM16 samples
     * @param bytes   the number of bytes to use
     * @return the results, or null if nothing was heard
     */
    public synchronized List<ReadResult> incomingAudioBufferSync(byte[] samples, int bytes) {
        if (mInstance == 0L || bytes <= 0) {
            return null;
        }
        String payloadString = nativeProcess(mInstance, samples, Math.min(bytes, samples.length));
        if (payloadString == null) {
            return null;
        }
        Payload payload = new Payload(payloadString);
        DataDictionary metadata = new DataDictionary();
        metadata.setValue("Decode_AudioTalbemex", payloadString);
        List<ReadResult> results = new ArrayList<>();
        results.add(new ReadResult(payload, metadata, mRecentReads.isNewRead(payload)));
        return results;
    }

    /**
     * Queues a copy of a buffer for the decoding thread; results go to the owner.
     */
    public void incomingAudioBuffer(byte[] samples, int bytes) {
        final byte[] copy = new byte[Math.max(0, Math.min(bytes, samples.length))];
        System.arraycopy(samples, 0, copy, 0, copy.length);
        ExecutorService worker;
        synchronized (this) {
            worker = mWorker;
        }
        if (worker == null) {
            return;
        }
        try {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    List<ReadResult> results = incomingAudioBufferSync(copy, copy.length);
                    if (results != null) {
                        mOwner.notifyOfReadResults(results);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    private native long nativeInitialize(int sampleRate, int channels);

    /**
     * @return the payload string heard in the samples, or null
     */
    private native String nativeProcess(long instance, byte[] samples, int bytes);

    private native void nativeUninitialize(long instance);
}
