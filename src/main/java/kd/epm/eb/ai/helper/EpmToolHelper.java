/*
 * Supplies the tool parameters and template data for the AI tool flow. The parameter getters
 * re-read each value on every call and apply the same defaults and bounds as their BgmChatbiHelper
 * counterparts under separate parameter names. queryTemplate lists eb_templateentity rows together
 * with their model. The structure methods turn one template into a TemplateStructureCachePojo; the
 * Pair variant captures any failure instead of throwing it.
 */
package kd.epm.eb.ai.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ai.exception.WorkflowExecutionException;
import kd.epm.eb.ai.pojo.EpmMcpTemplate;
import kd.epm.eb.ai.pojo.TemplateStructureCachePojo;
import kd.epm.eb.ai.service.TemplateV3ServiceImpl;
import kd.epm.eb.ai.utils.ChatbiUtils;
import kd.epm.eb.ai.utils.EpmToolUtils;
import kd.epm.eb.ai.vo.reportstructure.rs.ReportStructureRs;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EpmToolHelper {

    /**
     * 进入AI智能体数据面的选择方案最大cell数, 为空不限制.
     */
    private static final String EPM_TOOL_MAX_CELL_SIZE = "EPM_TOOL_MAX_CELL_SIZE";

    /**
     * 默认下钻层级. 1表示不下钻, 2表示下钻一层, ...
     */
    private static final String EPM_TOOL_DEFAULT_TRACE_LEVEL = "EPM_TOOL_DEFAULT_TRACE_LEVEL";

    /**
     * 用户有权限的方案id, 用逗号分隔, 为空则不限制.
     */
    private static final String EPM_TOOL_USER_TEMPLATE_IDS = "EPM_TOOL_USER_TEMPLATE_IDS";

    /**
     * 是否增加cellMaps, 默认不添加.
     */
    private static final String EPM_TOOL_ADD_ID_CELL_MAP = "EPM_TOOL_ADD_ID_CELL_MAP";

    /**
     * 超时时间分钟数, 为空默认120分钟.
     */
    private static final String EPM_TOOL_SESSION_TIMEOUT_MINUTES = "EPM_TOOL_SESSION_TIMEOUT_MINUTES";

    /**
     * 进入AI智能体数据面的选择方案最大cell数, 为空不限制.
     *
     * @return 最大cell数
     */
    public static Integer getMaxCellSizeInteger() {
        // No fallback is passed, so a blank parameter gives whatever Convert.toInt returns for it.
        return Convert.toInt(BgParamUtils.loadStringParam(EPM_TOOL_MAX_CELL_SIZE));
    }

    /**
     * 默认下钻层级. 1表示不下钻, 2表示下钻一层, ...
     *
     * @return 默认下钻层级
     */
    public static Integer getDefaultTraceLevelInteger() {
        // Values below 1 are lifted to 1. For example, "-1" gives 1 and "2" gives 2.
        final Integer value = Convert.toInt(BgParamUtils.loadStringParam(EPM_TOOL_DEFAULT_TRACE_LEVEL), 1);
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
        // Same parsing as in BgmChatbiHelper: split on commas, convert each part, and drop parts
        // ObjUtils.notNullOrZero rejects.
        final String value = BgParamUtils.loadStringParam(EPM_TOOL_USER_TEMPLATE_IDS);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }

        // The result is a new mutable list, unlike the immutable empty list returned for a blank
        // parameter.
        return Arrays.stream(value.split(","))
                .map(Convert::toLong)
                .filter(ObjUtils::notNullOrZero)
                .collect(Collectors.toList());
    }

    /**
     * 是否增加cellMaps, 默认不添加.
     *
     * @return 是否增加cellMaps
     */
    public static boolean addIdCellMapBoolean() {
        return BgParamUtils.loadBooleanParam(EPM_TOOL_ADD_ID_CELL_MAP, false);
    }

    /**
     * 超时时间分钟数. 为空默认120分钟.
     *
     * @return 超时时间分钟数
     */
    public static Integer getSessionTimeoutMinuteInteger() {
        // Only negative values are replaced by 120, so 0 is kept as configured.
        final Integer value = Convert.toInt(BgParamUtils.loadStringParam(EPM_TOOL_SESSION_TIMEOUT_MINUTES), 120);
        if (value < 0) {
            return 120;
        } else {
            return value;
        }
    }

    /**
     * 查询模板.
     *
     * @param qFilter 查询条件
     * @return 模板列表
     */
    public static List<EpmMcpTemplate> queryTemplate(final QFilter qFilter) {
        final DynamicObjectCollection epmTemplateList;
        // A null filter queries every template row. A non-null filter is expanded with toArray.
        if (qFilter == null) {
            epmTemplateList = QueryServiceHelper.query("eb_templateentity"
                    , "id,name,number" +
                            ",templatecatalog.name as category" +
                            ",model.id as modelid,model.name as modelname,model.shownumber as modelnumber"
                    , (QFilter[]) null
                    , "number");
        } else {
            epmTemplateList = QueryServiceHelper.query("eb_templateentity"
                    , "id,name,number" +
                            ",templatecatalog.name as category" +
                            ",model.id as modelid,model.name as modelname,model.shownumber as modelnumber"
                    , qFilter.toArray()
                    , "number");
        }
        // The template number is selected and used for sorting but is not copied into
        // EpmMcpTemplate.
        return epmTemplateList.stream()
                .map(templateRow -> {
                    final EpmMcpTemplate template = new EpmMcpTemplate();
                    template.setTemplateId(templateRow.getString("id"));
                    template.setTemplateName(templateRow.getString("name"));
                    template.setTemplateCatagory(templateRow.getString("category"));
                    template.setModelIdString(templateRow.getString("modelid"));
                    template.setModelNameString(templateRow.getString("modelname"));
                    template.setModelNumberString(templateRow.getString("modelnumber"));
                    return template;
                })
                .collect(Collectors.toList());
    }

    /**
     * 查询模板内容.
     *
     * @param templateIdString 模板id
     * @return 模板内容
     */
    public static TemplateStructureCachePojo getTemplateStructureCachePojo(final String templateIdString) {
        // Converts the captured failure back into a throw. A WorkflowExecutionException is
        // rethrown unchanged, and any other Throwable is wrapped in a RuntimeException. Otherwise
        // the built pojo is returned.
        final Pair<TemplateStructureCachePojo, Throwable> templateStructureCachePojoPair =
                getTemplateStructureCachePojoPair(templateIdString);
        if (templateStructureCachePojoPair.getRight() != null) {
            if (templateStructureCachePojoPair.getRight() instanceof WorkflowExecutionException) {
                throw (WorkflowExecutionException) templateStructureCachePojoPair.getRight();
            } else {
                throw new RuntimeException(templateStructureCachePojoPair.getRight());
            }
        }
        return templateStructureCachePojoPair.getLeft();
    }

    /**
     * 查询模板内容和异常信息.
     *
     * @param templateIdString 模板id
     * @return 模板内容和异常信息
     */
    public static Pair<TemplateStructureCachePojo, Throwable> getTemplateStructureCachePojoPair(final String templateIdString) {
        // Any Throwable raised while building, including validation failures, is returned on the
        // right with a null left; a success has a null right.
        try {
            final TemplateStructureCachePojo templateStructureCachePojo = new TemplateStructureCachePojo();
            final ReportStructureRs reportStructureRs =
                    TemplateV3ServiceImpl.dealFromChat(templateIdString);
            // Validation runs before any part of the structure is read, so an invalid structure
            // never reaches the pojo.
            ChatbiUtils.validateReportStructure(reportStructureRs);
            // Page and hide dimension lists are only set when present and non-empty; otherwise the
            // pojo keeps whatever default those fields have.
            if (reportStructureRs.getPage() != null
                    && CollectionUtils.isNotEmpty(reportStructureRs.getPage().getDims())) {
                templateStructureCachePojo.setPageDimsItemList(reportStructureRs.getPage().getDims());
            }
            if (reportStructureRs.getHide() != null
                    && CollectionUtils.isNotEmpty(reportStructureRs.getHide().getDims())) {
                templateStructureCachePojo.setHideDimsItemList(reportStructureRs.getHide().getDims());
            }
            templateStructureCachePojo
                    .setRowcolDimsItemList(EpmToolUtils.getRowColDimsItemList(reportStructureRs.getDataArea()));
            templateStructureCachePojo.setTemplateIdString(templateIdString);
            templateStructureCachePojo.setReportStructureRs(reportStructureRs);
            // This must run after the three dimension lists are set, because it builds the
            // dimension-to-member map from the values just stored on the pojo.
            templateStructureCachePojo.setDimAndMemberStringMap(EpmToolUtils.dimAndMemberSetMap(
                    templateStructureCachePojo.getPageDimsItemList(),
                    templateStructureCachePojo.getHideDimsItemList(),
                    templateStructureCachePojo.getRowcolDimsItemList()));
            return Pair.of(templateStructureCachePojo, null);
        } catch (final Throwable throwable) {
            return Pair.of(null, throwable);
        }
    }
}
