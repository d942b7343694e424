// Stand-in for the host platform: a cached view of a dimension.
package kd.epm.eb.common.cache.impl;

public class View extends BaseCache {

    public View(Long id, String number, String name) {
        super(id, number, name);
    }
}
