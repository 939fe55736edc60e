/*
 * Runs a dedicated thread that takes finished resolve futures from the completion service and
 * passes each result to the registered OnResolvedListener callbacks. TalbemexResolver submits
 * ResolverTask work to the same service, and this loop consumes it until interrupted, then shuts
 * the service down.
 */
package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.imported.resolver.ResolvedContainer;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.Resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ResolverConsumer extends Thread {
	private final ResolverCompletionService mResolverCompletionService;
	/**
	 * Synchronized because addListener and removeListener run on caller threads while process
	 * reads the list on the consumer thread.
	 */
	private final List<OnResolvedListener> mServiceCallbackList = Collections
			.synchronizedList(new LinkedList<OnResolvedListener>());

	public ResolverConsumer(
			ResolverCompletionService resolverCompletionService) {
		this.mResolverCompletionService = resolverCompletionService;
		setName("ConsumerThread");
	}

	public void addListener(OnResolvedListener subscriber) {
		mServiceCallbackList.add(subscriber);
	}

	public void removeListener(OnResolvedListener subscriber) {
		mServiceCallbackList.remove(subscriber);
	}

	boolean hasListener() {
		return mServiceCallbackList.size() != 0;
	}

	@Override
	public void run() {
		try {
			while (true) {
				process();
			}
		} catch (InterruptedException e) {
			// Interruption ends the consumer loop
		} finally {
			// Runs however the loop ends, including an unchecked exception thrown by a listener,
			// so the worker pool is always told to stop.
			mResolverCompletionService.shutdownNow();
		}
	}

	void process() throws InterruptedException {
		Future<ResolvedContainer> resolveCompleteFuture = mResolverCompletionService
				.take();
		if (resolveCompleteFuture == null || !resolveCompleteFuture.isDone()) {
			return;
		}

		ResolvedContainer resolvedContainer = null;
		try {
			resolvedContainer = resolveCompleteFuture.get();
		} catch (ExecutionException e) {
			// Only an interrupted task ends the loop; any other task failure leaves
			// resolvedContainer null, and that result is dropped without notifying anyone.
			if (e.getCause() instanceof InterruptedException) {
				throw new InterruptedException();
			}
		}
		if (resolvedContainer == null) {
			return;
		}
		Resolver.ResolveError error = resolvedContainer.getError();
		if (error != Resolver.ResolveError.None) {
			notifyListenersOfError(resolvedContainer.getPayload(), error);
		} else if (resolvedContainer.isSuccessful()) {
			notifyListeners(resolvedContainer);
		}
	}

	private void notifyListenersOfError(Payload payload, Resolver.ResolveError error) {
		// Iterating a copy lets a listener remove itself during its callback without breaking the
		// iteration.
		for (OnResolvedListener listener : new ArrayList<OnResolvedListener>(mServiceCallbackList)) {
			listener.onError(payload, error);
		}
	}

	private void notifyListeners(ResolvedContainer resolveContainer) {
		for (OnResolvedListener listener : new ArrayList<OnResolvedListener>(mServiceCallbackList)) {
			if (resolveContainer.getContentData() != null) {
				listener.onResolvedWithPayoff(resolveContainer.getContentData());
			}
		}
	}
}
