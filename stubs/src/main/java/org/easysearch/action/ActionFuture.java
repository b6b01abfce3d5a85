/*
 * Stand-in for the host's ActionFuture: a listener that a caller can block on. actionGet waits for
 * the response and returns it, or rethrows the failure (unchecked ones as they are, checked ones
 * wrapped).
 */
package org.easysearch.action;

import java.util.concurrent.CountDownLatch;

public final class ActionFuture<T> implements ActionListener<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T response;
    private volatile Exception failure;

    @Override
    public void onResponse(T response) {
        this.response = response;
        done.countDown();
    }

    @Override
    public void onFailure(Exception e) {
        this.failure = e;
        done.countDown();
    }

    public T actionGet() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the response", e);
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure != null) {
            throw new IllegalStateException(failure.getMessage(), failure);
        }
        return response;
    }
}
