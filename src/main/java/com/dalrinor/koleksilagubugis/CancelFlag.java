/*
 * volatile makes a cancel() on one thread visible to a worker polling isCancelled() on another.
 * Once set, the flag never resets.
 */
package com.dalrinor.koleksilagubugis;

/**
 * A Cancellable set from one thread and polled from another.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
