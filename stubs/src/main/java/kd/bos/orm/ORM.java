// Stand-in for the host platform: paged entity queries and counts over the store.
package kd.bos.orm;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        return new DataSet(Store.get().query(entityName, selectFields, filters, orderBys, start, limit));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.get().query(entityName, "id", filters, null, 0, -1).size();
    }
}
