// Stand-in for the host platform: entity queries answered from the store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Map<String, Object> row : Store.get().query(entityName, selectFields, filters, orderBys, 0, top)) {
            collection.add(new DynamicObject(row));
        }
        return collection;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection collection = query(entityName, selectFields, filters, null, 1);
        return collection.isEmpty() ? null : collection.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<Map<String, Object>> rows = Store.get().query(entityName, selectFields, filters, orderBys, 0, -1);
        return new DataSet(rows);
    }
}
