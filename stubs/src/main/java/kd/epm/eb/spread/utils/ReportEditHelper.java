// Stand-in for the host platform: helper over an open report page, i.e. an eb_reportpage row that
// has a template.
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

public class ReportEditHelper {

    private final AbstractReportPlugin reportPlugin;

    public ReportEditHelper(IFormView view) {
        List<Map<String, Object>> pages = Store.get().find("eb_reportpage", new QFilter("id", "=", view.getPageId()));
        if (pages.isEmpty() || pages.get(0).get("template") == null) {
            throw new IllegalStateException("Not a report page: " + view.getPageId());
        }
        reportPlugin = new AbstractReportPlugin(pages.get(0));
    }

    public ITemplateModel getTemplateModel() {
        return reportPlugin.getTemplateModel();
    }

    public AbstractReportPlugin getReportPlugin() {
        return reportPlugin;
    }
}
