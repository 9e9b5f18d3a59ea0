/*
 * Hands out ints from one atomic counter, so the first call returns 1, then 2, even across
 * threads.
 */
package com.rennelor;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no earlier call in this process returned. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
