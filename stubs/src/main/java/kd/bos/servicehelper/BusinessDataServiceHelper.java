// Stand-in for the host platform: loads whole entity rows from the store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<Map<String, Object>> rows = Store.get().find(entityName, filters);
        return rows.isEmpty() ? null : new DynamicObject(rows.get(0));
    }

    /**
     * Unlike the platform, where this loads an object of the entity's own type holding the listed
     * properties, this stub returns the flat query row that QueryServiceHelper.queryOne gives, or
     * null when nothing matches.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectProperties, filters);
    }
}
