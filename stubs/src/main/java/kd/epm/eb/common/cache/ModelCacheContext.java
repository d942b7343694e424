// Stand-in for the host platform: hands out the cache of a model, built from the store's rows.
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.WeakHashMap;

import host.Store;

public class ModelCacheContext {

    private static final Map<Store, Map<Long, IModelCacheHelper>> CACHES = new WeakHashMap<>();

    public static synchronized IModelCacheHelper getOrCreate(Long modelId) {
        return CACHES.computeIfAbsent(Store.get(), store -> new java.util.HashMap<>())
                .computeIfAbsent(modelId, id -> new StoreModelCache(Store.get(), id));
    }
}
