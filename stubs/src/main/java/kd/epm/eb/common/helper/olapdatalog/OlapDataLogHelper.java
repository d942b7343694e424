// Stand-in for the host platform: the cube's data log: read permission on a cell and opening the data log
// form (eb_olapdatalog) for a cell.
package kd.epm.eb.common.helper.olapdatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;

public class OlapDataLogHelper {

    /** Throws unless the current user may read every member (by dimension number) in the dataset. */
    public static void checkReadPermission(Long modelId, Long datasetId, Map<String, MemberItem> memberMap) {
        Long busModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(datasetId);
        for (Map.Entry<String, MemberItem> entry : memberMap.entrySet()) {
            Set<String> numbers = DimMembPermHelper.getPermMembNumbers(entry.getKey(), modelId, busModelId, null, DimMembPermType.READ, false);
            String number = entry.getValue().getMember().getNumber();
            if (numbers != null && !numbers.contains(number)) {
                throw new KDBizException("No read permission on member " + number + " of dimension " + entry.getKey() + ".");
            }
        }
    }

    /** Shows the data log form for a cell of a dataset of the model, if the current user may read it. */
    public static void open(IFormView view, OpenDataLogPojo pojo) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(pojo.getModelId());
        Dataset dataset = modelCacheHelper.getDataSet(pojo.getDatasetId());
        if (dataset == null) {
            throw new KDBizException("Dataset " + pojo.getDatasetId() + " does not exist in model " + pojo.getModelId() + ".");
        }
        Map<String, MemberItem> memberMap = new LinkedHashMap<>();
        if (pojo.getMembers() != null) {
            for (Map.Entry<String, String> entry : pojo.getMembers().entrySet()) {
                Member member = dataset.getDimensionNumbers().contains(entry.getKey())
                        ? modelCacheHelper.getMemberByAnyView(entry.getKey(), entry.getValue()) : null;
                if (member == null) {
                    throw new KDBizException("Member " + entry.getValue() + " of dimension " + entry.getKey() + " does not exist in dataset " + dataset.getNumber() + ".");
                }
                memberMap.put(entry.getKey(), new MemberItem(member));
            }
        }
        checkReadPermission(pojo.getModelId(), pojo.getDatasetId(), memberMap);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_olapdatalog");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(view.getPageId());
        parameter.setCustomParam("model", pojo.getModelId());
        parameter.setCustomParam("dataset", pojo.getDatasetId());
        parameter.setCustomParam("members", pojo.getMembers());
        view.showForm(parameter);
    }
}
