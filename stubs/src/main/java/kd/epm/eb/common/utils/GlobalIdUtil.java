// Stand-in for the host platform: unique long ids, increasing from the start time.
package kd.epm.eb.common.utils;

import java.util.concurrent.atomic.AtomicLong;

public class GlobalIdUtil {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
