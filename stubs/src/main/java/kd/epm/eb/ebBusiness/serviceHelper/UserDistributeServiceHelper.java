// Stand-in for the host platform: the user groups a user is distributed to.
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.common.utils.UserUtils;

public class UserDistributeServiceHelper {

    public static Set<Long> queryAllGroupByUserId(Long userId) {
        return new LinkedHashSet<>(UserUtils.getAllRefUserGroupIds(userId));
    }
}
