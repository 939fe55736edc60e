package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.imported.resolver.ResolvedContainer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs resolve tasks on the workers and hands them back in the order they complete.
 */
public class ResolverCompletionService {

    private final ExecutorService mExecutor;
    private final ExecutorCompletionService<ResolvedContainer> mCompletionService;

    public ResolverCompletionService(ExecutorService executor) {
        mExecutor = executor;
        mCompletionService = new ExecutorCompletionService<>(executor);
    }

    public Future<ResolvedContainer> submit(Callable<ResolvedContainer> task) {
        return mCompletionService.submit(task);
    }

    /**
     * Waits for the next completed task.
     */
    public Future<ResolvedContainer> take() throws InterruptedException {
        return mCompletionService.take();
    }

    public void shutdownNow() {
        mExecutor.shutdownNow();
    }
}
