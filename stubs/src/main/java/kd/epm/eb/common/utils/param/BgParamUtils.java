// Stand-in for the host platform: application settings, read from the store's eb_param rows
// (number, value).
package kd.epm.eb.common.utils.param;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.convert.Convert;

public class BgParamUtils {

    public static String loadStringParam(String number) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_param", "value", new QFilter("number", "=", number).toArray());
        return row == null ? null : row.getString("value");
    }

    public static boolean loadBooleanParam(String number, boolean defaultValue) {
        String value = loadStringParam(number);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
    }

    /** The setting as a number, the default when unset, kept within min and max. */
    public static int loadIntParam(String number, int defaultValue, int min, int max) {
        int value = Convert.toInt(loadStringParam(number), defaultValue);
        return Math.max(min, Math.min(max, value));
    }
}
