// Stand-in for the host platform: dimension views (epm_dimensionview rows).
package kd.epm.eb.common.utils;

import host.Store;
import kd.bos.orm.query.QFilter;

public class DimensionViewServiceHelper {

    /** Whether the dimension of that number has views. */
    public static boolean hasView(String dimensionNumber) {
        return !Store.get().find("epm_dimensionview", new QFilter("dimension.number", "=", dimensionNumber)).isEmpty();
    }
}
