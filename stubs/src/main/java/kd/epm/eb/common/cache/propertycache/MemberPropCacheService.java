// Stand-in for the host platform: the member property cache of a model.
package kd.epm.eb.common.cache.propertycache;

public class MemberPropCacheService {

    private final Long modelId;

    private MemberPropCacheService(Long modelId) {
        this.modelId = modelId;
    }

    public static MemberPropCacheService getOrCreate(Long modelId) {
        return new MemberPropCacheService(modelId);
    }

    public Long getModelId() {
        return modelId;
    }
}
