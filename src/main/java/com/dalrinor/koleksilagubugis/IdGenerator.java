/*
 * Hands out increasing ints starting at 1, atomically, so concurrent callers never get the same
 * one. After Integer.MAX_VALUE calls the counter wraps to negative values.
 */
package com.dalrinor.koleksilagubugis;

import java.util.concurrent.atomic.AtomicInteger;

/** A new request code on every call, so that PendingIntents never stand for one another. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
