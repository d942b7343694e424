// Stand-in for the host platform: a cached model; its number is the model row's shownumber.
package kd.epm.eb.common.cache.impl;

public class Model extends BaseCache {

    public Model(Long id, String number, String name) {
        super(id, number, name);
    }
}
