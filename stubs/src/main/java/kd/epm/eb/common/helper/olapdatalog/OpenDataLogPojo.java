// Stand-in for the host platform: what the data log form is opened for: a model, a dataset and the cell's
// members (dimension number to member number).
package kd.epm.eb.common.helper.olapdatalog;

import java.util.Map;

public class OpenDataLogPojo {

    private Long modelId;
    private Long datasetId;
    private Map<String, String> members;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }
}
