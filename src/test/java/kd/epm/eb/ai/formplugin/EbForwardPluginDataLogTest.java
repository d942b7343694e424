package kd.epm.eb.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.SampleData;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;

class EbForwardPluginDataLogTest {

    @BeforeEach
    void load() {
        SampleData.load();
    }

    private static List<FormShowParameter> open(Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId("data-log-page");
        customParams.forEach(parameter::setCustomParam);
        FormView view = new FormView(parameter);
        EbForwardPlugin plugin = new EbForwardPlugin();
        plugin.setView(view);
        plugin.afterBindData(new EventObject(view));
        return view.getShownForms();
    }

    @Test
    void openDataLogShowsTheDataLogOfTheCell() {
        List<FormShowParameter> forms = open(Map.of("type", "open_data_log", "openDataLogPojo",
                "{\"modelId\":1,\"datasetId\":21,\"members\":{\"Entity\":\"E011\",\"Account\":\"A101\",\"Version\":\"BUDGET\",\"DataType\":\"BGT\",\"BudgetPeriod\":\"2026Q1\"}}"));
        assertEquals(1, forms.size());
        FormShowParameter dataLog = forms.get(0);
        assertEquals("eb_olapdatalog", dataLog.getFormId());
        assertEquals("data-log-page", dataLog.getParentPageId());
        assertEquals(1L, dataLog.getCustomParam("model"));
        assertEquals(21L, dataLog.getCustomParam("dataset"));
        assertEquals(Map.of("Entity", "E011", "Account", "A101", "Version", "BUDGET", "DataType", "BGT", "BudgetPeriod", "2026Q1"),
                dataLog.getCustomParam("members"));
    }

    @Test
    void blankOrMalformedPojoGivesTheCodesMessage() {
        assertEquals("入参不可为空。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_data_log", "openDataLogPojo", " "))).getMessage());
        assertEquals("跳转失败，traceId：trace-demo-0001。", assertThrows(KDBizException.class,
                () -> open(Map.of("type", "open_data_log", "openDataLogPojo", "{modelId"))).getMessage());
    }
}
