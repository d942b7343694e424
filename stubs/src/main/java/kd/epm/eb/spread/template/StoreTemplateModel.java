// Stand-in for the host platform: a report template's model, read from the "structure" of its
// eb_templateentity row: {"page": [dim], "hide": [dim], "areas": [{"row": [dim], "col": [dim], "hide": [dim]}]},
// dim = {"dimension": number, "syscur": true if row/column system-current, "members": [{"number", "scope"}]},
// scope Only (default), Children, IncludeChildren, AllChildren or IncludeAllChildren; a variable is quoted as "$<number>".
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

class StoreTemplateModel implements ITemplateModel {

    private final Map<String, Object> row;
    private final Map<String, Object> structure;

    StoreTemplateModel(Map<String, Object> row) {
        this.row = row;
        this.structure = row.get("structure") == null ? Collections.emptyMap() : Store.castMap(row.get("structure"));
    }

    @Override
    public Long getModelId() {
        return Store.id(row.get("model"));
    }

    @Override
    public Long getTemplateIdLong() {
        return Convert.toLong(row.get("id"));
    }

    @Override
    public Long getDatasetIdLong() {
        return Store.id(row.get("dataset"));
    }

    @Override
    public BgTemplate getTemplateBaseInfo() {
        BgTemplate template = new BgTemplate();
        template.setId(getTemplateIdLong());
        template.setNumber((String) row.get("number"));
        template.setName((String) row.get("name"));
        template.setDatasetID(getDatasetIdLong());
        return template;
    }

    /** The row and column dimensions marked system-current in any data area. */
    @Override
    public List<String> getSysCurVarDims() {
        Set<String> dims = new LinkedHashSet<>();
        for (Map<String, Object> area : maps(structure.get("areas"))) {
            dims.addAll(sysCurDims(area));
        }
        return new ArrayList<>(dims);
    }

    /**
     * Members expanded by their scopes in the model's member trees; a variable is replaced by its value
     * in varValueMap (kept as quoted when it has none), and a system-current dimension's members by the
     * member selected in sysVarValueMap (looked up in the view of sysVarViewMap) when there is one.
     */
    @Override
    public TemplateMemberModel retrieveQuoteMembersWithChildrenByArea(Long modelId, MemberPropCacheService memberPropCache,
            Map<String, Map<String, String>> varValueMap, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Set<String> varDimSet = new LinkedHashSet<>();
        List<TemplateMemberModel.AreaMemberRel> areas = new ArrayList<>();
        for (Map<String, Object> area : maps(structure.get("areas"))) {
            Map<String, Set<String>> rowColMember = new LinkedHashMap<>();
            List<String> rowDims = new ArrayList<>();
            List<String> colDims = new ArrayList<>();
            for (String part : new String[] {"row", "col", "hide"}) {
                Map<String, Set<String>> members = members(cache, maps(area.get(part)), varValueMap, sysVarValueMap, sysVarViewMap, varDimSet);
                rowColMember.putAll(members);
                if (part.equals("row")) {
                    rowDims.addAll(members.keySet());
                } else if (part.equals("col")) {
                    colDims.addAll(members.keySet());
                }
            }
            areas.add(new TemplateMemberModel.AreaMemberRel(rowColMember, rowDims, colDims, sysCurDims(area)));
        }
        return new TemplateMemberModel(members(cache, maps(structure.get("page")), varValueMap, null, null, varDimSet),
                members(cache, maps(structure.get("hide")), varValueMap, null, null, varDimSet), areas, varDimSet);
    }

    private static Map<String, Set<String>> members(IModelCacheHelper cache, List<Map<String, Object>> dims, Map<String, Map<String, String>> varValueMap,
            Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap, Set<String> varDimSet) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (Map<String, Object> dim : dims) {
            String dimension = (String) dim.get("dimension");
            Set<String> numbers = new LinkedHashSet<>();
            result.put(dimension, numbers);
            if (Boolean.TRUE.equals(dim.get("syscur")) && sysVarValueMap != null && sysVarValueMap.containsKey(dimension)) {
                Member selected = cache.getMember(dimension, sysVarViewMap == null ? null : sysVarViewMap.get(dimension), sysVarValueMap.get(dimension));
                if (selected != null) {
                    numbers.add(selected.getNumber());
                }
                continue;
            }
            for (Map<String, Object> quote : maps(dim.get("members"))) {
                String number = (String) quote.get("number");
                if (TemplateVarCommonUtil.checkIsVar(number, dimension)) {
                    varDimSet.add(dimension);
                    String value = varValueMap == null ? null : varValueMap.getOrDefault(dimension, Collections.emptyMap()).get(number);
                    if (value == null) {
                        numbers.add(number);
                        continue;
                    }
                    number = value;
                }
                Member member = cache.getMember(dimension, number);
                if (member != null) {
                    for (Member one : member.getMembersByScope((String) quote.getOrDefault("scope", "Only"))) {
                        numbers.add(one.getNumber());
                    }
                }
            }
        }
        return result;
    }

    private static Set<String> sysCurDims(Map<String, Object> area) {
        Set<String> dims = new LinkedHashSet<>();
        for (String part : new String[] {"row", "col"}) {
            for (Map<String, Object> dim : maps(area.get(part))) {
                if (Boolean.TRUE.equals(dim.get("syscur"))) {
                    dims.add((String) dim.get("dimension"));
                }
            }
        }
        return dims;
    }

    private static List<Map<String, Object>> maps(Object value) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                list.add(Store.castMap(item));
            }
        }
        return list;
    }

}
