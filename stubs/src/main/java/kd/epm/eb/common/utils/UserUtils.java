// Stand-in for the host platform: the current user and the user groups a user belongs to
// (eb_usergroup rows with a users entry list).
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.convert.Convert;

public class UserUtils {

    public static Long getUserId() {
        return Convert.toLong(RequestContext.get().getUserId());
    }

    public static List<Long> getAllRefUserGroupIds(Long userId) {
        List<Long> groupIds = new ArrayList<>();
        for (Map<String, Object> row : Store.get().find("eb_usergroup", new QFilter("users.user", "=", userId))) {
            groupIds.add(Convert.toLong(row.get("id")));
        }
        return groupIds;
    }
}
