// Stand-in for the host platform: the cube's data query service.
package kd.sdk.epm.eb.mservice.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ShrekServiceImpl {

    /**
     * params: modelNumber (the model's shownumber), datasetNumber and data (dimension number to a
     * collection of member numbers). Answers as OlapCommService.queryList: the dataset's dimension
     * numbers, then [value, member per dimension] for each requested combination that has data.
     */
    public List<Object[]> queryData(Map<String, Object> params) {
        Object modelNumber = params.get("modelNumber");
        List<Map<String, Object>> models = Store.get().find("epm_model", new QFilter("shownumber", "=", modelNumber));
        if (models.isEmpty()) {
            throw new IllegalArgumentException("Model does not exist: " + modelNumber);
        }
        Long modelId = Convert.toLong(models.get(0).get("id"));
        Object datasetNumber = params.get("datasetNumber");
        List<Map<String, Object>> datasets = Store.get().find("eb_dataset",
                new QFilter("model", "=", modelId).and("number", "=", datasetNumber));
        if (datasets.isEmpty()) {
            throw new IllegalArgumentException("Dataset " + datasetNumber + " does not exist in model " + modelNumber + ".");
        }
        if (!(params.get("data") instanceof Map)) {
            throw new IllegalArgumentException("Query data must map dimension numbers to member numbers.");
        }
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) params.get("data")).entrySet()) {
            if (!(entry.getValue() instanceof Collection)) {
                throw new IllegalArgumentException("Members of dimension " + entry.getKey() + " must be a collection of member numbers.");
            }
            Set<String> members = new LinkedHashSet<>();
            for (Object member : (Collection<?>) entry.getValue()) {
                members.add(Convert.toStr(member));
            }
            memberInfo.put(Convert.toStr(entry.getKey()), members);
        }
        QueryRequest request = new QueryRequest();
        request.setModelId(modelId);
        request.setDatasetId(Convert.toLong(datasets.get(0).get("id")));
        request.setMemberInfo(memberInfo);
        return OlapCommService.getInstance().queryList(request);
    }
}
