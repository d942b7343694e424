// Stand-in for the host platform: an OLAP query request.
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

public class QueryRequest {

    private Long modelId;
    private Long datasetId;
    private Map<String, Set<String>> memberInfo;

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

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }
}
