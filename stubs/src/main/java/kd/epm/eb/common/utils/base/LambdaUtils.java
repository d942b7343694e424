// Stand-in for the host platform: small functional helpers.
package kd.epm.eb.common.utils.base;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LambdaUtils {

    /** The supplier's value, or null when it throws. */
    public static <T> T get(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The first element that matches, or null. */
    public static <T> T getTarget(Collection<T> collection, Predicate<? super T> predicate) {
        if (collection == null) {
            return null;
        }
        for (T item : collection) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }
}
