// Stand-in for the host platform: runs the one SQL form the plug-in holds over the store, table
// t_<entity> and column f<field>, with the ? values bound in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class DB {

    private static final Pattern SELECT = Pattern.compile(
            "select\\s+(distinct\\s+)?(.+?)\\s+from\\s+t_(\\w+)(?:\\s+where\\s+(.+))?", Pattern.CASE_INSENSITIVE);

    /**
     * The platform runs this SQL on the database behind dbRoute, but this stub ignores algoKey and
     * dbRoute. It accepts only a select, optionally distinct, of f columns from one t_ table, with
     * optional where f<field> = ? terms joined by and. Any other form throws
     * IllegalArgumentException.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        Matcher matcher = SELECT.matcher(sql.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        List<String> columns = new ArrayList<>();
        for (String column : matcher.group(2).split(",")) {
            columns.add(column.trim());
        }
        List<QFilter> filters = new ArrayList<>();
        if (matcher.group(4) != null) {
            int index = 0;
            for (String condition : matcher.group(4).split("(?i)\\s+and\\s+")) {
                String[] parts = condition.split("=");
                if (parts.length != 2 || !"?".equals(parts[1].trim())) {
                    throw new IllegalArgumentException("Unsupported SQL condition: " + condition);
                }
                filters.add(new QFilter(field(parts[0].trim()), "=", params[index++]));
            }
        }
        StringBuilder select = new StringBuilder();
        for (String column : columns) {
            select.append(select.length() == 0 ? "" : ",").append(field(column)).append(" as ").append(column);
        }
        List<Map<String, Object>> rows = Store.get().query(matcher.group(3), select.toString(), filters.toArray(new QFilter[0]), null, 0, -1);
        if (matcher.group(1) != null) {
            Map<String, Map<String, Object>> distinct = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                distinct.putIfAbsent(row.values().toString(), row);
            }
            rows = new ArrayList<>(distinct.values());
        }
        return new DataSet(rows);
    }

    private static String field(String column) {
        if (!column.toLowerCase().startsWith("f")) {
            throw new IllegalArgumentException("Unsupported SQL column: " + column);
        }
        return column.substring(1);
    }
}
