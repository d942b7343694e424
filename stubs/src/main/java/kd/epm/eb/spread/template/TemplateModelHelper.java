// Stand-in for the host platform: loads a template model.
package kd.epm.eb.spread.template;
import org.apache.commons.lang3.tuple.Pair;
public class TemplateModelHelper {
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) { throw new UnsupportedOperationException("not yet available in the stand-in"); }
}
