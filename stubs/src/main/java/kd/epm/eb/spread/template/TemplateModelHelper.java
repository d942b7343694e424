// Stand-in for the host platform: loads a template model from the store's eb_templateentity rows.
package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.convert.Convert;

public class TemplateModelHelper {

    /** The template's model and number; no model and a blank number when no template has that id. */
    public static Pair<ITemplateModel, String> getTemplateModel(String templateId) {
        List<Map<String, Object>> rows = Store.get().find("eb_templateentity", new QFilter("id", "=", Convert.toLong(templateId)));
        if (rows.isEmpty()) {
            return Pair.of(null, "");
        }
        return Pair.of(new StoreTemplateModel(rows.get(0)), (String) rows.get(0).get("number"));
    }
}
