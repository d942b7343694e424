// Stand-in for the host platform: a member permission main record.
package kd.epm.eb.common.permission.pojo;

public class DimMembPermRecord {

    private Long modelId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
