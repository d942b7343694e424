// Stand-in for the host platform: the models the current user administers.
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Set;

import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

public class MemberPermHelper {

    public static Set<Long> getLimitedModelListByUser() {
        return kd.epm.eb.model.permission.MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG, UserUtils.getUserId());
    }
}
