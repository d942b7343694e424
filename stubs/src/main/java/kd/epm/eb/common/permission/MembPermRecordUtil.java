// Stand-in for the host platform: member permission records (eb_membperm rows {id, model, user (a user or
// a user group id), usertype, dimension {id, number}, member {id, number}, permtype READ/WRITE}).
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.utils.convert.Convert;

public class MembPermRecordUtil {

    /**
     * The records, by id, that match the builder's user, users and models and, when given, the dimension id
     * and permission type. Records are not per view, so a view id does not narrow them.
     */
    public static Map<Long, DimMembPermRecord> readMainRecord(MainRecordSqlBuilder builder, Long dimensionId, Long viewId, String permType) {
        List<QFilter> filters = new ArrayList<>();
        if (builder.getModelsFilter() != null) {
            filters.add(new QFilter("model", "in", builder.getModelsFilter()));
        }
        if (builder.getUserFilter() != null) {
            filters.add(new QFilter("user", "=", builder.getUserFilter()));
        }
        if (builder.getUsersFilter() != null) {
            filters.add(new QFilter("user", "in", builder.getUsersFilter()));
        }
        if (dimensionId != null) {
            filters.add(new QFilter("dimension", "=", dimensionId));
        }
        if (permType != null) {
            filters.add(new QFilter("permtype", "=", permType));
        }
        Map<Long, DimMembPermRecord> records = new LinkedHashMap<>();
        for (Map<String, Object> row : Store.get().find("eb_membperm", filters.toArray(new QFilter[0]))) {
            DimMembPermRecord record = new DimMembPermRecord();
            record.setModelId(Convert.toLong(Store.castMap(row.get("model")).get("id")));
            records.put(Convert.toLong(row.get("id")), record);
        }
        return records;
    }
}
