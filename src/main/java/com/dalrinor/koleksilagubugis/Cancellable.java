/*
 * Lets long work be asked to stop and check whether it was.
 */
package com.dalrinor.koleksilagubugis;

/**
 * A request that long work polls to learn that it should stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
