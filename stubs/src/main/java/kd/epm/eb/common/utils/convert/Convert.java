// Stand-in for the host platform: lenient value conversions.
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;

import host.Store;

public class Convert {

    public static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }

    public static Long toLong(Object value) {
        BigDecimal decimal = Store.decimal(value);
        return decimal == null ? null : decimal.longValue();
    }

    public static Integer toInt(Object value) {
        return toInt(value, null);
    }

    public static Integer toInt(Object value, Integer defaultValue) {
        BigDecimal decimal = Store.decimal(value);
        return decimal == null ? defaultValue : Integer.valueOf(decimal.intValue());
    }
}
