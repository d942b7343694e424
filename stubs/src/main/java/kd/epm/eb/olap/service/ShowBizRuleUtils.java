// Stand-in for the host platform: business rules shown on report cells.
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.service.request.QueryRequest;

public class ShowBizRuleUtils {

    /**
     * The first business rule (eb_bizruleentity of the model, of the dataset when one is given) whose
     * left-hand member is the cell's member on that dimension and whose ranges hold the cell; null when
     * none. Its right members carry their dataset, the cell moved onto them and their cube value.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long modelId, Long datasetId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        QFilter filter = new QFilter("model", "=", modelId);
        if (datasetId != null) {
            filter.and("dataset", "=", datasetId);
        }
        for (Map<String, Object> rule : Store.get().find("eb_bizruleentity", filter)) {
            Map<String, Object> left = Store.castMap(rule.get("leftmember"));
            String leftDimension = (String) left.get("dimension");
            if (!left.get("number").equals(dimensionAndMemberNumberMap.get(leftDimension)) || !inRanges(cache, rule, dimensionAndMemberNumberMap)) {
                continue;
            }
            ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
            bo.setNumber((String) rule.get("number"));
            bo.setFormulaString((String) rule.get("formula"));
            bo.setLeftMember(memberBo(cache, rule, leftDimension, (String) left.get("number")));
            List<ReportShowBizRuleMemberBo> rightMembers = new ArrayList<>();
            for (Object entry : Store.list(rule.get("rightmembers"))) {
                Map<String, Object> right = Store.castMap(entry);
                String dimension = (String) right.get("dimension");
                ReportShowBizRuleMemberBo memberBo = memberBo(cache, rule, dimension, (String) right.get("number"));
                Map<String, String> cell = new LinkedHashMap<>(dimensionAndMemberNumberMap);
                cell.put(dimension, memberBo.getMemberKey());
                Member account = cache.getMember(SysDimensionEnum.Account.getNumber(), cell.get(SysDimensionEnum.Account.getNumber()));
                Long rightDatasetId = account != null && account.getDatasetId() != null ? account.getDatasetId() : Convert.toLong(Store.castMap(rule.get("dataset")).get("id"));
                Dataset dataset = cache.getDataSet(rightDatasetId);
                Map<String, String> dimNumberToMemberNumber = new LinkedHashMap<>();
                for (String datasetDimension : dataset.getDimensionNumbers()) {
                    if (cell.containsKey(datasetDimension)) {
                        dimNumberToMemberNumber.put(datasetDimension, cell.get(datasetDimension));
                    }
                }
                memberBo.setDataSetId(rightDatasetId);
                memberBo.setDimNumberToMemberNumber(dimNumberToMemberNumber);
                Object value = null;
                if (dimNumberToMemberNumber.size() == dataset.getDimensionNumbers().size()) {
                    QueryRequest request = new QueryRequest();
                    request.setModelId(modelId);
                    request.setDatasetId(rightDatasetId);
                    Map<String, Set<String>> memberInfo = new LinkedHashMap<>();
                    dimNumberToMemberNumber.forEach((key, number) -> memberInfo.put(key, Collections.singleton(number)));
                    request.setMemberInfo(memberInfo);
                    List<Object[]> rows = OlapCommService.getInstance().queryList(request);
                    value = rows.size() > 1 ? rows.get(1)[0] : null;
                }
                memberBo.setValue(value);
                memberBo.setOriginValueObject(value);
                rightMembers.add(memberBo);
            }
            bo.setRightMembers(rightMembers);
            return bo;
        }
        return null;
    }

    /** Rows of a cube answer (header, then [value, member per dimension]) as cells. */
    public static List<CellPojo> trans(List<Object[]> rows) {
        List<CellPojo> cells = new ArrayList<>();
        for (int i = 1; rows != null && i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Map<String, String> members = new LinkedHashMap<>();
            for (int j = 1; j < row.length; j++) {
                members.put((String) rows.get(0)[j - 1], (String) row[j]);
            }
            CellPojo cell = new CellPojo();
            cell.setValueString(Convert.toStr(row[0]));
            cell.setDimensionAndMemberStringMap(members);
            cells.add(cell);
        }
        return cells;
    }

    private static ReportShowBizRuleMemberBo memberBo(IModelCacheHelper cache, Map<String, Object> rule, String dimension, String number) {
        Member member = cache.getMember(dimension, number);
        if (member == null) {
            throw new IllegalArgumentException("Rule " + rule.get("number") + " names member " + number + " that does not exist in dimension " + dimension + ".");
        }
        ReportShowBizRuleMemberBo bo = new ReportShowBizRuleMemberBo();
        bo.setMemberKey(number);
        bo.setName(member.getName());
        return bo;
    }

    /** Each range's dimension member of the cell is among the range members (by scope) and not removed. */
    private static boolean inRanges(IModelCacheHelper cache, Map<String, Object> rule, Map<String, String> cell) {
        for (Object entry : Store.list(rule.get("ranges"))) {
            Map<String, Object> range = Store.castMap(entry);
            String dimension = (String) Store.castMap(range.get("dimension")).get("number");
            String number = cell.get(dimension);
            if (number == null || !scoped(cache, rule, dimension, range.get("members")).contains(number)
                    || scoped(cache, rule, dimension, range.get("removes")).contains(number)) {
                return false;
            }
        }
        return true;
    }

    /** Member numbers of range entries, each expanded by its scope (the member alone without one). */
    private static Set<String> scoped(IModelCacheHelper cache, Map<String, Object> rule, String dimension, Object entries) {
        Set<String> numbers = new HashSet<>();
        for (Object entry : Store.list(entries)) {
            Map<String, Object> rangeMember = Store.castMap(entry);
            Member member = cache.getMember(dimension, (String) rangeMember.get("number"));
            if (member == null) {
                throw new IllegalArgumentException("Rule " + rule.get("number") + " names member " + rangeMember.get("number") + " that does not exist in dimension " + dimension + ".");
            }
            Object scope = rangeMember.get("scope") == null ? "Only" : Store.castMap(rangeMember.get("scope")).get("number");
            member.getMembersByScope((String) scope).forEach(one -> numbers.add(one.getNumber()));
        }
        return numbers;
    }

}
