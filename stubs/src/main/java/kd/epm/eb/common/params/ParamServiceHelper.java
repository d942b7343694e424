// Stand-in for the host platform: a setting by number, or the default when unset.
package kd.epm.eb.common.params;

import kd.epm.eb.common.utils.param.BgParamUtils;

public class ParamServiceHelper {

    public static String queryParam(String number, String defaultValue) {
        String value = BgParamUtils.loadStringParam(number);
        return value == null ? defaultValue : value;
    }
}
