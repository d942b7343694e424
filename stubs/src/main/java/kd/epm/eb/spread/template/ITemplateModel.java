// Stand-in for the host platform: a report template's model.
package kd.epm.eb.spread.template;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.template.TemplateMemberModel;
public interface ITemplateModel {
    Long getModelId();
    Long getTemplateIdLong();
    Long getDatasetIdLong();
    BgTemplate getTemplateBaseInfo();
    List<String> getSysCurVarDims();
    TemplateMemberModel retrieveQuoteMembersWithChildrenByArea(Long modelId, MemberPropCacheService memberPropCache, Map<String, Map<String, String>> varValueMap, Map<String, String> sysVarValueMap, Map<String, Long> sysVarViewMap);
}
