// Stand-in for the host platform: runs a consumer over a collection in batches.
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class BatchUtils {

    public static <T> void batchConsume(Collection<T> collection, int batchSize, Consumer<List<T>> consumer) {
        List<T> batch = new ArrayList<>(batchSize);
        for (T item : collection) {
            batch.add(item);
            if (batch.size() == batchSize) {
                consumer.accept(batch);
                batch = new ArrayList<>(batchSize);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
