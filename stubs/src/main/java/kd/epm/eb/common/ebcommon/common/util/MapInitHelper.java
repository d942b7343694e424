// Stand-in for the host platform: builds a changeable map.
package kd.epm.eb.common.ebcommon.common.util;

import java.util.HashMap;
import java.util.Map;

public class MapInitHelper {

    public static Map<String, Object> ofMap(String key, Object value) {
        Map<String, Object> map = new HashMap<>(2);
        map.put(key, value);
        return map;
    }
}
