// Stand-in for the host platform: number formatting.
package kd.epm.eb.common.utils.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import host.Store;

public class KdUtils {

    /** The value rounded to the given decimals, with thousands grouping when asked; null when not a number. */
    public static String getNumberString(Object value, boolean groupingBoolean, int scale) {
        BigDecimal decimal = Store.decimal(value);
        if (decimal == null) {
            return null;
        }
        BigDecimal rounded = decimal.setScale(scale, RoundingMode.HALF_UP);
        if (!groupingBoolean) {
            return rounded.toPlainString();
        }
        DecimalFormat format = new DecimalFormat("#,##0" + (scale > 0 ? "." + "0".repeat(scale) : ""));
        return format.format(rounded);
    }
}
