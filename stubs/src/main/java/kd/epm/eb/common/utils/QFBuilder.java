// Stand-in for the host platform: collects conditions that all have to hold.
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /** All conditions joined with and, or null when there is none. */
    public QFilter toFilter() {
        if (filters.isEmpty()) {
            return null;
        }
        QFilter result = filters.get(0);
        for (QFilter filter : filters.subList(1, filters.size())) {
            result.and(filter);
        }
        return result;
    }
}
