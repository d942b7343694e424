// Stand-in for the host platform: helper over an open report page.
package kd.epm.eb.spread.utils;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
public class ReportEditHelper {
    public ReportEditHelper(IFormView view) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public ITemplateModel getTemplateModel() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
    public AbstractReportPlugin getReportPlugin() { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
