/*
 * Counts request codes up from 1 with one atomic counter shared by the whole process.
 */
package quran.tilawatequran.YusufKalo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a code no earlier call in this process gave,
 * so PendingIntents that differ only in their extras are not merged by the system.
 */
public final class RequestCodes {
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code; past Integer.MAX_VALUE the
        // counter wraps to negative values.
        return nextCode.getAndIncrement();
    }
}
