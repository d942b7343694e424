// Stand-in for the host platform: the shared cache, an in-memory map whose entries expire.
package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class Cache {

    private static final Cache INSTANCE = new Cache();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static Cache get() {
        return INSTANCE;
    }

    public String get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] > 0 && System.currentTimeMillis() >= (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return (String) entry[0];
    }

    /** A timeout of 0 or less keeps the entry until it is removed. */
    public void set(String key, String value, int timeout, TimeUnit unit) {
        long expiry = timeout > 0 ? System.currentTimeMillis() + unit.toMillis(timeout) : 0L;
        entries.put(key, new Object[] {value, expiry});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
