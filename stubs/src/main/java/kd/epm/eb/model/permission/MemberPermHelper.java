// Stand-in for the host platform: the models a user administers (the users of an epm_model row's
// admins entries).
package kd.epm.eb.model.permission;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.convert.Convert;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum applicationType, Long userId) {
        Set<Long> modelIds = new LinkedHashSet<>();
        for (Map<String, Object> row : Store.get().find("epm_model", new QFilter("admins.user", "=", userId))) {
            modelIds.add(Convert.toLong(row.get("id")));
        }
        return modelIds;
    }
}
