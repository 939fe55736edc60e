/*
 * Exposes the resolve service to the rest of the SDK by wiring a shared completion service, a
 * consumer thread and server settings. The public constructor backs the service with a two-thread
 * worker pool. The resolve method queues a ResolverTask on that pool, and the consumer thread
 * reports each finished task to the registered listeners. The start method must be called for
 * results to be delivered, and stop interrupts the consumer, which then shuts the pool down.
 */
package com.talbemex.dms.internal.resolver;

import android.util.Log;

import com.talbemex.dms.imported.resolver.DeviceInfo;
import com.talbemex.dms.imported.resolver.TalbemexServerUtils;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Implementation of the Talbemex Resolver Service. Provides an implementation of the
 * Resolve functionality.
 */
public class TalbemexResolver {
	public static final String ProductionService = "https://resolver.example";
	public static final String LabsService = "https://labs-resolver.example";

    /**
     * Static, so every new instance overwrites it; getUser returns the user of the resolver
     * constructed last.
     */
    private static String mUser = "";

	private final ResolverCompletionService mResolverCompletionService;
	private final DeviceInfo mDeviceInfo;
	private final TalbemexServerUtils mTalbemexServerUtils;
	private final ResolverConsumer mResolverConsumer;

	static class ResolverThreadFactory implements ThreadFactory {
		private int count = 1;

		@Override
		public Thread newThread(Runnable r) {
			// Names pool threads ResolverWorker-1, ResolverWorker-2 and so on, counted per
			// factory.
			return new Thread(r, "ResolverWorker-" + count++);
		}
	}

	TalbemexResolver(TalbemexServerUtils talbemexServerUtils, DeviceInfo deviceInfo, ResolverCompletionService resolverCompletionService, ResolverConsumer resolverConsumer) {
		this.mTalbemexServerUtils = talbemexServerUtils;
		this.mDeviceInfo = deviceInfo;
		this.mResolverCompletionService = resolverCompletionService;
		this.mResolverConsumer = resolverConsumer;
		mUser = this.mTalbemexServerUtils.getUser();
	}

	private TalbemexResolver(TalbemexServerUtils talbemexServerUtils, DeviceInfo deviceInfo, ResolverCompletionService resolverCompletionService) {
		// Builds the consumer on the same completion service, so it takes exactly the futures that
		// resolve submits.
		this(talbemexServerUtils, deviceInfo, resolverCompletionService, new ResolverConsumer(resolverCompletionService));
	}

	public TalbemexResolver(final String url, String apiKey, boolean secureConnection, String clientId) {
		this(new TalbemexServerUtils(url, apiKey, secureConnection, clientId), new DeviceInfo(SdkInitProvider.getAppContext()), new ResolverCompletionService(Executors.newFixedThreadPool(2, new ResolverThreadFactory())));
	}

	public static String getUser() {
		return mUser;
	}

	public void start() {
		// Thread.start may be called once, so a resolver that has been stopped cannot be started
		// again.
		mResolverConsumer.start();
	}

	public void stop() {
		mResolverConsumer.interrupt();
	}

	public void removeOnResolvedListener(final OnResolvedListener onResolvedListener) {
		mResolverConsumer.removeListener(onResolvedListener);
	}

	public void setOnResolvedListener(final OnResolvedListener onResolvedListener) {
		mResolverConsumer.addListener(onResolvedListener);
	}

	public boolean hasResolvedListener() {
		return mResolverConsumer.hasListener();
	}

	public void resolve(final Payload payload) {
		// Returns immediately; the outcome arrives only through OnResolvedListener callbacks on
		// the consumer thread.
		mResolverCompletionService.submit(new ResolverTask(payload, this.mDeviceInfo, this.mTalbemexServerUtils));
	}

	@Deprecated
	public void reportAction(final String content) {
		Log.v("TalbemexResolver", "Resolver reportAction being ignored");
	}
}
