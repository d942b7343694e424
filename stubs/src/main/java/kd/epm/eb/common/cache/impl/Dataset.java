// Stand-in for the host platform: a cached dataset with its business model and dimensions.
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.Map;

public class Dataset extends BaseCache {

    private final Long busModelId;
    private final List<String> dimensionNumbers;
    private final Map<String, List<Long>> viewGroupViews;

    public Dataset(Long id, String number, String name, Long busModelId, List<String> dimensionNumbers, Map<String, List<Long>> viewGroupViews) {
        super(id, number, name);
        this.busModelId = busModelId;
        this.dimensionNumbers = dimensionNumbers;
        this.viewGroupViews = viewGroupViews;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public List<String> getDimensionNumbers() {
        return dimensionNumbers;
    }

    public Map<String, List<Long>> getViewGroupViews() {
        return viewGroupViews;
    }
}
