// Stand-in for the host platform: the templates a user may use (eb_templateuser_entity rows {templateid,
// userid}, userid being the user or one of the user's groups).
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class TemplateUserPermHelper {

    /** The current user's templates of the model. */
    public static Set<Long> getHasPermTemplateIdSet(Long modelId) {
        Long userId = UserUtils.getUserId();
        List<Long> userIds = new ArrayList<>(UserUtils.getAllRefUserGroupIds(userId));
        userIds.add(userId);
        List<Object> templateIds = new ArrayList<>();
        for (Map<String, Object> row : Store.get().find("eb_templateuser_entity", new QFilter("userid", "in", userIds))) {
            templateIds.add(row.get("templateid"));
        }
        Set<Long> result = new LinkedHashSet<>();
        for (Map<String, Object> row : Store.get().find("eb_templateentity", new QFilter("id", "in", templateIds).and("model", "=", modelId))) {
            result.add(Convert.toLong(row.get("id")));
        }
        return result;
    }
}
