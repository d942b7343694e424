// Stand-in for the host platform: a setting of an organisation, named by ParamEnum.
package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.param.BgParamUtils;

public class ParamQueryServiceHelper {

    public static String getString(Long orgId, ParamEnum param) {
        return BgParamUtils.loadStringParam(param.name());
    }
}
