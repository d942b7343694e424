/*
 * Serves a forwarding form that, once data is bound, reads the custom parameter "type" and jumps
 * to one of three targets: the report workbench for a dimension-member combination, a rule opened
 * read-only, or the OLAP data log. The report path resolves the model by its shown number and
 * derives the business model from the account member. It then asks the relation-graph service for
 * matching report processes, picks a source quote and builds the workbench form parameters. Every
 * failure surfaces as a KDBizException, and unexpected errors are logged and replaced by a message
 * carrying the request trace id.
 */
package kd.epm.eb.ai.formplugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.helper.olapdatalog.OlapDataLogHelper;
import kd.epm.eb.common.helper.olapdatalog.OpenDataLogPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.pojo.ReportProcessPojo;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService2;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.lang3.StringUtils;

public class EbForwardPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(EbForwardPlugin.class);

    /**
     * Runs after the form's data is bound, so the view and its show parameters are available. The
     * branch taken depends only on "type", and an unknown value is reported back by name.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String type = (String)formShowParameter.getCustomParam("type");

            if (StringUtils.isBlank(type)) {
                throw new KDBizException(ResManager.loadResFormat("类型不可为空。", "EbForwardPlugin_1", "epm-eb-ai"));
            }

            if ("open_report".equals(type)) {
                openReportWorkbench(formShowParameter);
            } else if ("open_rule".equals(type)) {
                // These two parameters are read through Convert.toStr rather than a cast, unlike
                // the others. Blank values are rejected before any query runs.
                String modelNumberString = Convert.toStr(formShowParameter.getCustomParam("modelNumber"));
                String ruleNumberString = Convert.toStr(formShowParameter.getCustomParam("ruleNumber"));

                if (StringUtils.isBlank(modelNumberString)) {
                    throw new KDBizException(ResManager.loadResFormat("体系编码不可为空。", "EbForwardPlugin_open_rule_1", "epm-eb-ai"));
                }
                if (StringUtils.isBlank(ruleNumberString)) {
                    throw new KDBizException(ResManager.loadResFormat("规则编号不可为空。", "EbForwardPlugin_open_rule_2", "epm-eb-ai"));
                }

                // Resolves the rule id from the model's shown number plus the rule number.
                // queryOne yields null when no row matches, which the next line turns into a null
                // id.
                DynamicObject ruleObj = QueryServiceHelper.queryOne(
                        "eb_bizruleentity",
                        "id",
                        new QFilter[] {
                                new QFilter("model.shownumber", "=", modelNumberString),
                                new QFilter("number", "=", ruleNumberString)
                        }
                );
                Long ruleIdLong = ruleObj != null ? ruleObj.getLong("id") : null;

                // nullOrZero rejects both a missing row and an id of zero with the same message.
                if (ObjUtils.nullOrZero(ruleIdLong)) {
                    throw new KDBizException(ResManager.loadResFormat("规则ID不可为空。", "EbForwardPlugin_4", "epm-eb-ai"));
                }

                // The rule is opened as a one-element id list with editing disabled.
                OpenRulePojo openRulePojo = new OpenRulePojo();
                openRulePojo.setRuleIdLongList(Lists.newArrayList(ruleIdLong));
                openRulePojo.setReadonlyBoolean(Boolean.TRUE);
                RuleUtils.openRule(this.getView(), openRulePojo);
            } else if ("open_data_log".equals(type)) {
                String openDataLogPojoJsonString = (String)formShowParameter.getCustomParam("openDataLogPojo");
                if (StringUtils.isBlank(openDataLogPojoJsonString)) {
                    throw new KDBizException(ResManager.loadResFormat("入参不可为空。", "EbForwardPlugin_5", "epm-eb-ai"));
                }

                // Malformed JSON throws here and, not being a KDBizException, ends in the generic
                // trace-id message below.
                OpenDataLogPojo openDataLogPojo = JsonUtils.readValue(openDataLogPojoJsonString, OpenDataLogPojo.class);
                OlapDataLogHelper.open(this.getView(), openDataLogPojo);
            } else {
                throw new KDBizException(ResManager.loadResFormat("暂不支持该类型：%1。", "EbForwardPlugin_2", "epm-eb-ai", type));
            }

        } catch (Throwable throwable) {
            // Catching Throwable means even errors reach this handler. Business exceptions keep
            // their own localized text, and everything else is hidden behind the trace id so the
            // details stay in the log.
            log.error("EbForwardPlugin", throwable.getMessage(), throwable);
            if (throwable instanceof KDBizException) {
                throw (KDBizException) throwable;
            } else {
                throw new KDBizException(ResManager.loadResFormat("跳转失败，traceId：%1。", "EbForwardPlugin_3", "epm-eb-ai", RequestContext.get().getTraceId()));
            }
        }
    }

    /**
     * 打开报表工作平台
     */
    private void openReportWorkbench(FormShowParameter formShowParameter) {
        // 1. 获取并校验入参
        String modelNumber = (String)formShowParameter.getCustomParam("modelNumber");
        if (StringUtils.isBlank(modelNumber)) {
            throw new KDBizException(ResManager.loadResFormat("体系编码不可为空。", "EbForwardPlugin_open_report_1", "epm-eb-ai"));
        }

        // The model is looked up by its shown number. A missing row and an id that IDUtils treats
        // as null both give the same not-found message.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到体系编码对应的体系：%1。", "EbForwardPlugin_open_report_1_1", "epm-eb-ai", modelNumber));
        }
        Long modelId = modelObj.getLong("id");
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadResFormat("未找到体系编码对应的体系：%1。", "EbForwardPlugin_open_report_1_1", "epm-eb-ai", modelNumber));
        }

        String dimMembersJson = (String)formShowParameter.getCustomParam("dimMembers");
        // The member combination arrives as a JSON string, and a blank value fails before any
        // parsing.
        if (StringUtils.isBlank(dimMembersJson)) {
            throw new KDBizException(ResManager.loadResFormat("维度成员组合不可为空。", "EbForwardPlugin_open_report_2", "epm-eb-ai"));
        }

        // Every later step runs inside this try: a KDBizException passes through unchanged, while
        // any other exception is logged and converted to the trace-id message.
        try {
            // 2. 解析维度成员JSON
            Map<String, String> dimensionAndMemberNumberMap;
            try {
                // Expects a flat JSON object whose keys are dimension numbers, later compared with
                // SysDimensionEnum numbers, and whose values are member numbers. Any parse failure
                // is logged with the raw JSON and reported as a parse error.
                dimensionAndMemberNumberMap = JsonUtils.readValue(dimMembersJson, new TypeReference<HashMap<String, String>>() {});
            } catch (Exception e) {
                log.error("Json parse failed for dimMembersJson: {}", dimMembersJson, e);
                throw new KDBizException(ResManager.loadResFormat("维度成员组合解析失败。", "EbForwardPlugin_open_report_3", "epm-eb-ai"));
            }

            // An empty object such as "{}" parses successfully, so emptiness has to be checked
            // separately.
            if (dimensionAndMemberNumberMap == null || dimensionAndMemberNumberMap.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("维度成员组合为空。", "EbForwardPlugin_open_report_3_1", "epm-eb-ai"));
            }

            log.info("EbForwardPlugin openReportWorkbench: modelNumber={}, modelId={}, dimMembers={}", modelNumber, modelId, dimMembersJson);

            // 3. 校验组织、科目成员并确定业务模型
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The entity member only has to be present here. The entity id passed to the workbench
            // later comes from the matched report's members, not from this number.
            String entityNumber = dimensionAndMemberNumberMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isBlank(entityNumber)) {
                throw new KDBizException(ResManager.loadResFormat("维度成员组合中必须包含组织维度成员。", "EbForwardPlugin_open_report_4", "epm-eb-ai"));
            }

            String accountNumber = dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
            if (StringUtils.isBlank(accountNumber)) {
                throw new KDBizException(ResManager.loadResFormat("维度成员组合中必须包含科目维度成员。", "EbForwardPlugin_open_report_8", "epm-eb-ai"));
            }
            // The account member must exist in the model because the business model is looked up
            // from its id.
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
            if (accountMember == null) {
                throw new KDBizException(ResManager.loadResFormat("未找到科目维度成员，无法确定业务模型。", "EbForwardPlugin_open_report_9", "epm-eb-ai"));
            }
            // 获取对应业务模型
            Long businessModelId = DatasetServiceHelper.getInstance().queryBizModelByAccountId(accountMember.getId());
            if (IDUtils.isNull(businessModelId)) {
                throw new KDBizException(ResManager.loadResFormat("未找到科目对应的业务模型，无法确定业务模型ID。", "EbForwardPlugin_open_report_10", "epm-eb-ai"));
            }

            // 4. 通过关系图服务找到匹配的报表实例
            ReportOrTaskPojo reportOrTaskPojo = new ReportOrTaskPojo();
            reportOrTaskPojo.setModelIdLong(modelId);
            reportOrTaskPojo.setTypeString(ProcessTypeEnum.REPORT.getNumber());
            reportOrTaskPojo.setBusinessModelIdLong(businessModelId);
            List<ReportProcessPojo> matchedReportProcessList = RelationGraphService2.getMatchedReportProcessPojoList(reportOrTaskPojo, dimensionAndMemberNumberMap);
            if (matchedReportProcessList == null || matchedReportProcessList.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("未找到匹配的报表实例，请检查维度成员组合是否正确。", "EbForwardPlugin_open_report_5", "epm-eb-ai"));
            }

            // 5. 通过reportProcessId找到reportProcessQuote
            // 取第一个匹配的报表processId
            ReportProcessPojo reportProcessPojo = matchedReportProcessList.get(0);
            // Any further matches are ignored, so the result depends on the order in which the
            // service returns them.
            Long reportProcessId = reportProcessPojo.getReportProcessIdLong();
            log.info("EbForwardPlugin found reportProcessId={}", reportProcessId);

            // Quotes come back grouped by process type for the single chosen report process.
            Map<ProcessTypeEnum, Set<ReportProcessQuote>> quotes = ReportProcessQuoteService.getInstance()
                    .getReportProcessQuote(Collections.singleton(reportProcessId), modelId, false);

            if (quotes == null || quotes.isEmpty()) {
                throw new KDBizException(ResManager.loadResFormat("报表实例来源未找到，无法打开报表。", "EbForwardPlugin_open_report_6", "epm-eb-ai"));
            }

            // 优先处理TASK类型（有taskProcessId）
            ReportProcessQuote reportProcessQuote = null;
            Set<ReportProcessQuote> taskQuotes = quotes.get(ProcessTypeEnum.TASK);
            // Example: task quotes assigned at times 10 and 20 yield the one assigned at 20.
            // Report quotes are consulted only when no task quote is found.
            if (taskQuotes != null && !taskQuotes.isEmpty()) {
                // 取分配时间最新的TASK类型quote
                reportProcessQuote = taskQuotes.stream()
                        .max(Comparator.comparing(ReportProcessQuote::getAssignTime))
                        .orElse(null);
            }

            // 如果没有TASK，处理REPORT类型（有assignSchemeId）
            if (reportProcessQuote == null) {
                // Falls back to report quotes, again choosing the latest assignment time.
                Set<ReportProcessQuote> reportQuotes = quotes.get(ProcessTypeEnum.REPORT);
                if (reportQuotes != null && !reportQuotes.isEmpty()) {
                    reportProcessQuote = reportQuotes.stream()
                            .max(Comparator.comparing(ReportProcessQuote::getAssignTime))
                            .orElse(null);
                }
            }

            // Reached when both the task and report sets are missing or empty, so the earlier
            // non-empty check on the map alone is not enough.
            if (reportProcessQuote == null) {
                throw new KDBizException(ResManager.loadResFormat("报表实例来源未找到，无法打开报表。", "EbForwardPlugin_open_report_6", "epm-eb-ai"));
            }

            // 6. 构建打开报表工作平台表单参数
            FormShowParameter workbenchParam = buildWorkbenchFormParameter(reportProcessPojo, reportProcessQuote,
                    dimensionAndMemberNumberMap, modelId, businessModelId);

            // 7. 打开表单
            this.getView().showForm(workbenchParam);

        } catch (KDBizException e) {
            // Rethrown unchanged so the specific localized message is not replaced by the generic
            // one below.
            throw e;
        } catch (Exception e) {
            log.error("EbForwardPlugin openReportWorkbench error", e);
            throw new KDBizException(ResManager.loadResFormat("打开报表失败，traceId：%1。", "EbForwardPlugin_open_report_7", "epm-eb-ai", RequestContext.get().getTraceId()));
        }
    }

    /**
     * 构建打开报表工作平台的表单参数
     */
    private FormShowParameter buildWorkbenchFormParameter(
            ReportProcessPojo reportProcessPojo,
            ReportProcessQuote reportProcessQuote,
            Map<String, String> dimensionAndMemberNumberMap,
            Long modelId,
            Long businessModelId) {

        // Copies ids and names from the matched report process and the chosen quote into workbench
        // parameters and a ReportEntryDto. Template fields stay null when the report has no
        // template.
        Long reportProcessId = reportProcessPojo.getReportProcessIdLong();
        Long templateId = reportProcessPojo.getTemplatePojo() != null ? reportProcessPojo.getTemplatePojo().getTemplateIdLong() : null;
        // The quote's third source id is passed on as the org view range.
        Long orgViewId = reportProcessQuote.getSourceId3();

        // 获取版本、数据类型、期间、组织ID（从成员列表）
        Long versionId = null;
        Long dataTypeId  = null;
        Long periodId  = null;
        Long entityId  = null; // entityId（组织ID）
        if (reportProcessPojo.getMemberPojoList() != null) {
            for (MemberPojo memberPojo : reportProcessPojo.getMemberPojoList()) {
                String dimNumber = memberPojo.getDimensionPojo() != null ?
                        memberPojo.getDimensionPojo().getDimensionNumberString() : null;
                if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    versionId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    dataTypeId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    periodId = memberPojo.getMemberIdLong();
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    entityId = memberPojo.getMemberIdLong();
                }
            }
        }

        // 构建表单参数
        FormShowParameter formShowParameter = new FormShowParameter();
        // The workbench opens in a new main tab whose parent is the current page.
        formShowParameter.setFormId("bgm_workbench");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(this.getView().getPageId());

        // 设置关系图相关参数
        formShowParameter.setCustomParam("relationGraph", "1");
        formShowParameter.setCustomParam("model", String.valueOf(modelId));
        formShowParameter.setCustomParam("rangebizmodel", businessModelId);
        formShowParameter.setCustomParam("rangeversion", versionId);
        formShowParameter.setCustomParam("rangedatatype", dataTypeId);
        formShowParameter.setCustomParam("rangeperiod", periodId);
        formShowParameter.setCustomParam("rangeorgview", orgViewId);
        formShowParameter.setCustomParam("currentNodeIdCache", entityId);
        // The original member-number map is forwarded as JSON alongside the resolved ids.
        formShowParameter.setCustomParam("relationGraphMemberMap", SerializationUtils.toJsonString(dimensionAndMemberNumberMap));

        Long templateCategoryId = null;
        // The template category is read only when a template id exists, and only for a template
        // belonging to this model; otherwise it stays null.
        if (IDUtils.isNotNull(templateId)) {
            DynamicObject templateObj = QueryServiceHelper.queryOne("eb_templateentity", "id,templatecatalog.id", new QFilter[]{new QFilter("id", "=", templateId), new QFilter("model", "=", modelId)});
            if (templateObj != null) {
                templateCategoryId = templateObj.getLong("templatecatalog.id");
            }
        }

        ReportEntryDto reportEntryDto = new ReportEntryDto();
        reportEntryDto.setReportProcessId(reportProcessId);
        reportEntryDto.setTemplateId(templateId);
        reportEntryDto.setTemplateCategory(templateCategoryId);
        reportEntryDto.setTemplateNumber(reportProcessPojo.getTemplatePojo() != null ?
                reportProcessPojo.getTemplatePojo().getTemplateNumberString() : null);
        reportEntryDto.setTemplateName(reportProcessPojo.getTemplatePojo() != null ?
                reportProcessPojo.getTemplatePojo().getTemplateNameString() : null);
        // 设置状态为只读
        reportEntryDto.setStatus(BgTaskStateEnum.READONLY.getNumber());
        // The status name is looked up from the same read-only number, so the code and the label
        // agree.
        reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(BgTaskStateEnum.READONLY.getNumber()));

        // A second pass over the same members fills the display names, skipping and overwriting in
        // the same way as the id loop above.
        if (reportProcessPojo.getMemberPojoList() != null) {
            reportProcessPojo.getMemberPojoList().forEach(memberPojo -> {
                String dimNumber = memberPojo.getDimensionPojo() != null ?
                        memberPojo.getDimensionPojo().getDimensionNumberString() : null;
                String memberName = memberPojo.getMemberNameString();
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    reportEntryDto.setPeriodName(memberName);
                } else if (SysDimensionEnum.Version.getNumber().equals(dimNumber)) {
                    reportEntryDto.setVersionName(memberName);
                } else if (SysDimensionEnum.DataType.getNumber().equals(dimNumber)) {
                    reportEntryDto.setDatatypeName(memberName);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    reportEntryDto.setEntityName(memberName);
                }
            });
        }

        // 如果processType是REPORT，需要额外设置assignSchemeId
        ProcessTypeEnum processTypeEnum = reportProcessQuote.getProcessTypeEnum();
        reportEntryDto.setProcessType(processTypeEnum);

        // For task quotes, the source id, report-or-task id and second source id become the
        // package, task and task process. Every other type is treated as a report quote, whose
        // source ids become the scheme and the assign scheme.
        if (processTypeEnum == ProcessTypeEnum.TASK) {
            reportEntryDto.setTaskPkgId(reportProcessQuote.getSourceId());
            reportEntryDto.setTaskId(reportProcessQuote.getReportOrTaskIdLong());
            reportEntryDto.setTaskProcessId(reportProcessQuote.getSourceId2());
        } else {
            reportEntryDto.setSchemeId(reportProcessQuote.getSourceId());
            reportEntryDto.setAssignSchemeId(reportProcessQuote.getSourceId2());
        }

        // The DTO is passed as a Base64-serialized string, and the report process id is also
        // passed on its own.
        formShowParameter.setCustomParam("ReportEntryDto", SerializationUtils.serializeToBase64(reportEntryDto));
        formShowParameter.setCustomParam("report_processid", reportProcessId);
        // The page id joins the member map's hash code, the report process id and the current
        // milliseconds. For example, hash 12345, process 678 and time 1000 give "12345_678_1000",
        // so repeated jumps for the same combination get distinct pages.
        String pageKeyString = dimensionAndMemberNumberMap.hashCode() + "_" + reportProcessId + "_" + System.currentTimeMillis();
        formShowParameter.setPageId(pageKeyString);
        log.info("EbForwardPlugin buildWorkbenchFormParameter: reportProcessId={}, orgViewId={}, templateId={}",
                reportProcessId, orgViewId, templateId);

        return formShowParameter;
    }
}
