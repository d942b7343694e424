/*
 * Checks EbForwardPlugin, which reads a "type" custom parameter and opens a matching form: the
 * workbench for a report, a rule for reading, or a cell's data log. open drives the plug-in the
 * way its host does: it builds the show parameter with the page id and custom params, binds a
 * FormView, calls afterBindData and returns the forms the view was asked to show. The tests check
 * the custom params handed to those forms and the messages for bad input.
 */
package kd.epm.eb.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;

class EbForwardPluginTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    /** Opens the plug-in on a page with the custom params, as the host does, and returns the forms it showed. */
    private static List<FormShowParameter> open(Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        // This page id becomes the parent page id of every form the plug-in shows.
        parameter.setPageId("forward-page");
        customParams.forEach(parameter::setCustomParam);
        FormView view = new FormView(parameter);
        EbForwardPlugin plugin = new EbForwardPlugin();
        plugin.setView(view);
        // setView must come before afterBindData, because afterBindData is where the plug-in reads
        // the custom params through its view.
        plugin.afterBindData(new EventObject(view));
        return view.getShownForms();
    }

    @Test
    void openReportShowsTheWorkbenchForTheMatchingReportProcess() throws Exception {
        // dimMembers is a JSON string and names no BudgetPeriod, yet a single report process still
        // matches it.
        List<FormShowParameter> forms = open(Map.of("type", "open_report", "modelNumber", "M001",
                "dimMembers", "{\"Entity\":\"E011\",\"Account\":\"A200\",\"Version\":\"BUDGET\",\"DataType\":\"BGT\"}"));
        assertEquals(1, forms.size());
        FormShowParameter workbench = forms.get(0);
        assertEquals("bgm_workbench", workbench.getFormId());
        assertEquals("forward-page", workbench.getParentPageId());
        // The expected values are longs, and assertEquals compares them as objects, so an Integer
        // param with the same number would not be equal.
        assertEquals(8001L, workbench.getCustomParam("report_processid"));
        assertEquals(31L, workbench.getCustomParam("rangebizmodel"));
        assertEquals(1301L, workbench.getCustomParam("rangeversion"));
        assertEquals(1502L, workbench.getCustomParam("rangeperiod"));
        assertEquals(41L, workbench.getCustomParam("rangeorgview"));
        assertEquals(1102L, workbench.getCustomParam("currentNodeIdCache"));
        // ReportEntryDto is passed as Base64 text of a Java-serialized object; decoding it and
        // calling readObject gives back the object with its fields.
        byte[] bytes = Base64.getDecoder().decode((String) workbench.getCustomParam("ReportEntryDto"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ReportEntryDto entry = (ReportEntryDto) in.readObject();
            // 8001 has a task and a report source; the task wins.
            assertEquals(ProcessTypeEnum.TASK, entry.getProcessType());
            assertEquals(9001L, entry.getTaskPkgId());
            assertEquals(9101L, entry.getTaskProcessId());
            assertEquals(5001L, entry.getTemplateCategory());
            assertEquals("上海公司", entry.getEntityName());
        }
    }

    @Test
    void openRuleShowsTheRuleReadOnly() {
        // The rule number R002 is resolved to its id 7002, which is passed as a one-element list.
        List<FormShowParameter> forms = open(Map.of("type", "open_rule", "modelNumber", "M001", "ruleNumber", "R002"));
        assertEquals(1, forms.size());
        assertEquals(List.of(7002L), forms.get(0).getCustomParam("ruleIds"));
        assertEquals(true, forms.get(0).getCustomParam("readonly"));
    }

    @Test
    void openDataLogShowsTheDataLogOfTheCell() {
        // The pojo's numeric modelId and datasetId come through as longs, and the members map is
        // passed on with every pair unchanged.
        List<FormShowParameter> forms = open(Map.of("type", "open_data_log", "openDataLogPojo",
                "{\"modelId\":1,\"datasetId\":21,\"members\":{\"Entity\":\"E011\",\"Account\":\"A101\",\"Version\":\"BUDGET\",\"DataType\":\"BGT\",\"BudgetPeriod\":\"2026Q1\"}}"));
        assertEquals(1, forms.size());
        FormShowParameter dataLog = forms.get(0);
        assertEquals("eb_olapdatalog", dataLog.getFormId());
        assertEquals("forward-page", dataLog.getParentPageId());
        assertEquals(1L, dataLog.getCustomParam("model"));
        assertEquals(21L, dataLog.getCustomParam("dataset"));
        assertEquals(Map.of("Entity", "E011", "Account", "A101", "Version", "BUDGET", "DataType", "BGT", "BudgetPeriod", "2026Q1"),
                dataLog.getCustomParam("members"));
    }

    @Test
    void mistakesGiveTheCodesMessages() {
        // A blank pojo is caught up front, while text that does not parse as JSON gives the
        // generic failure message with the current trace id.
        assertEquals("入参不可为空。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_data_log", "openDataLogPojo", " "))).getMessage());
        assertEquals("跳转失败，traceId：trace-demo-0001。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_data_log", "openDataLogPojo", "{modelId"))).getMessage());
        assertEquals("类型不可为空。", assertThrows(KDBizException.class, () -> open(Map.of("type", ""))).getMessage());
        // An unknown rule number gives the message for an empty rule id, since no id is found for
        // it.
        assertEquals("规则ID不可为空。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_rule", "modelNumber", "M001", "ruleNumber", "R404"))).getMessage());
        // A700 belongs to DS02, which no report process's template uses.
        assertEquals("未找到匹配的报表实例，请检查维度成员组合是否正确。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_report", "modelNumber", "M001", "dimMembers", "{\"Entity\":\"E011\",\"Account\":\"A700\"}"))).getMessage());
    }
}
