/*
 * Reads the chat-BI tuning parameters through BgParamUtils and looks up report templates and
 * dimension members for the chat assistant. Each parameter getter re-reads its value on every call
 * and applies its own default or lower bound. queryTemplate tries one template entity and falls
 * back to a second with the same filter. getDimAndMemberMap groups requested dimension and member
 * numbers, resolves them through the model cache, and hands the found members to
 * TemplateToolAction to build response items.
 */
package kd.epm.eb.ai.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.action.TemplateToolAction;
import kd.epm.eb.ai.pojo.DimAndMember;
import kd.epm.eb.ai.vo.reportstructure.rs.MembersItem;
import kd.epm.eb.ai.vo.template.query.rs.TemplateItem;
import kd.epm.eb.ai.vo.template.query.rs.TemplateQueryRs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmChatbiHelper {

    private static final Log log = LogFactory.getLog(BgmChatbiHelper.class);

    /**
     * 模板对象标识.
     */
    private static final String EPIC_TEMPLATE_MEMBER = "epic_template_member";

    /**
     * 进入AI智能体数据面的选择方案最大cell数, 为空不限制.
     */
    private static final String BGM_CHATBI_MAX_CELL_SIZE = "BGM_CHATBI_MAX_CELL_SIZE";

    /**
     * 默认下钻层级. 1表示不下钻, 2表示下钻一层, ...
     */
    private static final String BGM_CHATBI_DEFAULT_TRACE_LEVEL = "BGM_CHATBI_DEFAULT_TRACE_LEVEL";

    /**
     * 用户有权限的方案id, 用逗号分隔, 为空则不限制.
     */
    private static final String BGM_CHATBI_USER_TEMPLATE_IDS = "BGM_CHATBI_USER_TEMPLATE_IDS";

    /**
     * 超时时间分钟数, 为空默认120分钟.
     */
    private static final String BGM_CHATBI_SESSION_TIMEOUT_MINUTES = "BGM_CHATBI_SESSION_TIMEOUT_MINUTES";

    /**
     * 是否禁用数据集过滤, 默认不禁用.
     */
    private static final String BGM_CHATBI_DISABLE_DATASET_FILTER = "BGM_CHATBI_DISABLE_DATASET_FILTER";

    /**
     * 查询数据面类型.
     */
    private static final String BGM_CHATBI_SHOW_TYPE = "BGM_CHATBI_SHOW_TYPE";

    /**
     * 进入AI智能体数据面的选择方案最大cell数, 为空不限制.
     *
     * @return 最大cell数
     */
    public static Integer getMaxCellSizeInteger() {
        // No fallback value is passed here, so the result is whatever Convert.toInt gives for the
        // raw parameter string, including when the parameter is blank.
        return Convert.toInt(BgParamUtils.loadStringParam(BGM_CHATBI_MAX_CELL_SIZE));
    }

    /**
     * 默认下钻层级. 1表示不下钻, 2表示下钻一层, ...
     *
     * @return 默认下钻层级
     */
    public static Integer getDefaultTraceLevelInteger() {
        // The fallback 1 covers a value Convert.toInt cannot produce, and the check below lifts
        // anything under 1 to 1. For example, "0" or "-2" gives 1, and "3" gives 3.
        final Integer value = Convert.toInt(BgParamUtils.loadStringParam(BGM_CHATBI_DEFAULT_TRACE_LEVEL), 1);
        if (value < 1) {
            return 1;
        } else {
            return value;
        }
    }

    /**
     * 用户有权限的方案id, 用逗号分隔.
     *
     * @return 用户有权限的方案id
     */
    public static List<Long> getUserTemplateIdList() {
        // The raw parameter is a comma-separated id string such as "101,205".
        final String value = BgParamUtils.loadStringParam(BGM_CHATBI_USER_TEMPLATE_IDS);
        if (StringUtils.isBlank(value)) {
            // A blank parameter yields an immutable empty list, so callers must not add to it.
            return Collections.emptyList();
        }

        // Each comma-separated part is converted on its own, and any part that
        // ObjUtils.notNullOrZero rejects is dropped. The list can therefore be shorter than the
        // number of parts.
        return Arrays.stream(value.split(","))
                .map(Convert::toLong)
                .filter(ObjUtils::notNullOrZero)
                .collect(Collectors.toList());
    }

    /**
     * 超时时间分钟数. 为空默认120分钟.
     *
     * @return 超时时间分钟数
     */
    public static Integer getSessionTimeoutMinuteInteger() {
        // Only negative values fall back to 120, so a configured 0 is returned as 0.
        // BgmChatbiSessionHelper.updateSession uses this value as the cache lifetime in minutes.
        final Integer value = Convert.toInt(BgParamUtils.loadStringParam(BGM_CHATBI_SESSION_TIMEOUT_MINUTES), 120);
        if (value < 0) {
            return 120;
        } else {
            return value;
        }
    }

    /**
     * 是否禁用数据集过滤.
     *
     * @return 是否禁用数据集过滤
     */
    public static boolean disableDatasetFilterBoolean() {
        // False unless the parameter is set otherwise.
        return BgParamUtils.loadBooleanParam(BGM_CHATBI_DISABLE_DATASET_FILTER, false);
    }

    /**
     * 查询数据面类型.
     *
     * @return 查询数据面类型
     */
    public static String getShowType() {
        return BgParamUtils.loadStringParam(BGM_CHATBI_SHOW_TYPE);
    }


    /**
     * 查询模板.
     * 优先从epic_template_member查询, 查不到或查询失败再从eb_templateentity查询.
     *
     * @param qFilter 查询条件
     * @return 模板
     */
    public static TemplateQueryRs queryTemplate(final QFilter qFilter) {
        // 从epic_template_member查询模板
        try {
            // Both queries use the same filter, so every field the filter names must exist on
            // epic_template_member and on eb_templateentity. Rows come back sorted by number.
            final DynamicObjectCollection dataSourceList =
                    QueryServiceHelper.query(EPIC_TEMPLATE_MEMBER
                            , "id,name,number,templatecatalog.name as category,description"
                            , qFilter.toArray()
                            , "number");
            List<TemplateItem> templateItemList = dataSourceList.stream()
                    .map(dataSourceRow -> {
                        final TemplateItem templateItem = new TemplateItem();
                        templateItem.setTemplateId(dataSourceRow.getString("id"));
                        templateItem.setTemplateName(dataSourceRow.getString("name"));
                        templateItem.setTemplateNumber(dataSourceRow.getString("number"));
                        templateItem.setTemplateDescription(dataSourceRow.getString("description"));
                        templateItem.setTemplateCatagory(dataSourceRow.getString("category"));
                        return templateItem;
                    })
                    .collect(Collectors.toList());
            // An empty result does not return here. It falls through to the eb_templateentity
            // query, just as a failed query does.
            if (CollectionUtils.isNotEmpty(templateItemList)) {
                return new TemplateQueryRs().setTemplates(templateItemList);
            }
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the exception is
            // swallowed so that the fallback runs.
            log.warn("queryTemplate from epic_template_member failed, fallback to eb_templateentity. error: " + e.getMessage());
        }

        // 查不到模板, 从eb_templateentity查询模板
        final DynamicObjectCollection epmTemplateList = QueryServiceHelper.query("eb_templateentity"
                , "id,name,number,templatecatalog.name as category"
                , qFilter.toArray()
                , "number");
        // This fallback reads no description field, so templateDescription stays unset on these
        // items. An exception here is not caught and reaches the caller.
        List<TemplateItem> templateItemList = epmTemplateList.stream()
                .map(templateRow -> {
                    final TemplateItem templateItem = new TemplateItem();
                    templateItem.setTemplateId(templateRow.getString("id"));
                    templateItem.setTemplateName(templateRow.getString("name"));
                    templateItem.setTemplateNumber(templateRow.getString("number"));
                    templateItem.setTemplateCatagory(templateRow.getString("category"));
                    return templateItem;
                })
                .collect(Collectors.toList());
        return new TemplateQueryRs().setTemplates(templateItemList);
    }

    /**
     * 将维度和成员编码列表转换为维度编码到成员对象列表的映射.
     *
     * @param dimAndMemberList 维度和成员列表
     * @param modelIdLong 模型id
     * @return 维度编码和成员对象列表映射. 如果dimAndMemberList为空, 则返回空Map, 不会返回null.
     */
    public static Map<String, List<MembersItem>> getDimAndMemberMap(final List<DimAndMember> dimAndMemberList
            , final Long modelIdLong) {
        // Null or empty input returns an immutable empty map without touching the model cache.
        if (CollectionUtils.isEmpty(dimAndMemberList)) {
            return Collections.emptyMap();
        }
        // Pairs with a blank dimension or member number are discarded. Members are collected into
        // a set per dimension, so duplicates collapse and input order is lost. For example,
        // (Entity,E1), (Entity,E1), (Account,A1) gives Entity→{E1} and Account→{A1}.
        final Map<String, Set<String>> dimAndMemberSetMap = dimAndMemberList.stream()
                .filter(item -> StringUtils.isNotBlank(item.getDimNumber())
                        && StringUtils.isNotBlank(item.getMemberNumber()))
                .collect(Collectors.groupingBy(DimAndMember::getDimNumber
                        , Collectors.mapping(DimAndMember::getMemberNumber, Collectors.toSet())));
        if (MapUtils.isEmpty(dimAndMemberSetMap)) {
            return Collections.emptyMap();
        }

        // 查询缓存, 将成员编码转换成成员对象
        final IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        final Map<String, List<MembersItem>> dimAndMemberMap = new HashMap<>(dimAndMemberSetMap.size());
        for (final Map.Entry<String, Set<String>> entry : dimAndMemberSetMap.entrySet()) {
            final String dimNumberString = entry.getKey();
            final Set<String> memberNumberStringSet = entry.getValue();
            if (CollectionUtils.isEmpty(memberNumberStringSet)) {
                continue;
            }

            final List<Member> memberList = new ArrayList<>(memberNumberStringSet.size());
            for (final String memberNumber : memberNumberStringSet) {
                // Member numbers not found in the cache are skipped silently rather than reported.
                final Member member = modelCacheHelper.getMemberByAnyView(dimNumberString, memberNumber);
                if (member != null) {
                    memberList.add(member);
                }
            }

            // A dimension whose members all failed to resolve is left out of the result, so the
            // map may hold fewer keys than dimAndMemberSetMap.
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            dimAndMemberMap.put(dimNumberString, TemplateToolAction.buildMemberItemList(dimNumberString, memberList));
        }
        return dimAndMemberMap;
    }


}
