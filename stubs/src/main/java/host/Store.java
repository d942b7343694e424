// Stand-in for the host platform: the one in-memory store of all host data, loaded from a JSON data file.
package host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Entity rows are nested JSON objects. A dotted field walks into nested objects; a field that ends on a
 * nested object stands for that object's id; a field that passes through a list of entries gives one
 * result row per entry.
 */
public final class Store {

    private static volatile Store current;

    private final Map<String, Object> context;
    private final Map<String, List<Map<String, Object>>> entities = new LinkedHashMap<>();

    private Store(Map<String, Object> data) {
        Object contextObject = data.remove("context");
        this.context = contextObject instanceof Map ? castMap(contextObject) : new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (List<?>) entry.getValue()) {
                rows.add(castMap(row));
            }
            entities.put(entry.getKey(), rows);
        }
    }

    /** Loads the data file and makes it the store every stand-in reads. */
    public static Store load(String path) {
        try {
            Map<String, Object> data = new ObjectMapper().readValue(new File(path), new TypeReference<LinkedHashMap<String, Object>>() {});
            current = new Store(data);
            return current;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read data file " + path + ": " + e.getMessage(), e);
        }
    }

    public static Store get() {
        if (current == null) {
            throw new IllegalStateException("No data file loaded.");
        }
        return current;
    }

    public Map<String, Object> context() {
        return context;
    }

    /** The rows of an entity; an entity the data file does not hold does not exist. */
    public List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> rows = entities.get(entity);
        if (rows == null) {
            throw new IllegalArgumentException("Entity does not exist: " + entity);
        }
        return rows;
    }

    public boolean hasEntity(String entity) {
        return entities.containsKey(entity);
    }

    /** Rows of an entity matching all filters, unexpanded. */
    public List<Map<String, Object>> find(String entity, QFilter... filters) {
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                filter.collectFields(paths);
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows(entity)) {
            if (Binding.expand(row, paths).stream().anyMatch(binding -> binding.matches(filters))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Evaluates a query: select fields ("a,b.c as d"), filters, order ("f desc, g"), start and limit
     * (limit below 0 means no limit). Each result row maps the alias, or the field as written, to its value.
     */
    public List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        List<String[]> fields = parseSelect(selectFields);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] field : fields) {
            paths.add(field[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectFields(paths);
                }
            }
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] order : orders) {
            paths.add(order[0]);
        }
        List<Binding> matched = new ArrayList<>();
        for (Map<String, Object> row : rows(entity)) {
            for (Binding binding : Binding.expand(row, paths)) {
                if (binding.matches(filters)) {
                    matched.add(binding);
                }
            }
        }
        if (!orders.isEmpty()) {
            Comparator<Binding> comparator = null;
            for (String[] order : orders) {
                Comparator<Binding> one = (a, b) -> compareValues(a.value(order[0]), b.value(order[0]));
                if ("desc".equalsIgnoreCase(order[1])) {
                    one = one.reversed();
                }
                comparator = comparator == null ? one : comparator.thenComparing(one);
            }
            matched.sort(comparator);
        }
        int from = Math.max(start, 0);
        int to = limit < 0 ? matched.size() : Math.min(matched.size(), from + limit);
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String[] field : fields) {
                out.put(field[1], matched.get(i).value(field[0]));
            }
            result.add(out);
        }
        return result;
    }

    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+(?i)as\\s+");
            fields.add(new String[] {words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
        }
        return fields;
    }

    private static List<String[]> parseOrder(String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return Collections.emptyList();
        }
        List<String[]> orders = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            orders.add(new String[] {words[0], words.length > 1 ? words[1] : "asc"});
        }
        return orders;
    }

    /** Numbers compare by value, other values by text; null comes first. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Equality as the query language sees it: numbers by value, booleans and text loosely. */
    public static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    public static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }

    /** A list of entries, or an empty list for anything else. */
    public static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    /** The id of a reference: a nested object's "id", or the value itself. */
    public static Long id(Object value) {
        return Convert.toLong(value instanceof Map ? ((Map<?, ?>) value).get("id") : value);
    }

    /** A row with the entries chosen for each list its fields pass through. */
    public static final class Binding {
        private final Map<String, Object> row;
        private final Map<String, Object> entries;

        private Binding(Map<String, Object> row, Map<String, Object> entries) {
            this.row = row;
            this.entries = entries;
        }

        /** One binding per combination of entries of the lists that the paths pass through. */
        static List<Binding> expand(Map<String, Object> row, Set<String> paths) {
            List<Binding> bindings = new ArrayList<>();
            bindings.add(new Binding(row, new LinkedHashMap<>()));
            for (String path : paths) {
                String[] segments = path.split("\\.");
                for (int i = 0; i < segments.length - 1; i++) {
                    String prefix = String.join(".", java.util.Arrays.copyOf(segments, i + 1));
                    List<Binding> next = new ArrayList<>();
                    for (Binding binding : bindings) {
                        if (binding.entries.containsKey(prefix)) {
                            next.add(binding);
                            continue;
                        }
                        Object value = binding.walk(segments, i + 1);
                        if (!(value instanceof List)) {
                            next.add(binding);
                            continue;
                        }
                        List<?> list = (List<?>) value;
                        if (list.isEmpty()) {
                            Map<String, Object> entries = new LinkedHashMap<>(binding.entries);
                            entries.put(prefix, null);
                            next.add(new Binding(row, entries));
                        }
                        for (Object entry : list) {
                            Map<String, Object> entries = new LinkedHashMap<>(binding.entries);
                            entries.put(prefix, entry);
                            next.add(new Binding(row, entries));
                        }
                    }
                    bindings = next;
                }
            }
            return bindings;
        }

        /** Walks the first count segments; a list is replaced by its bound entry, if one is bound. */
        private Object walk(String[] segments, int count) {
            Object current = row;
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (!(current instanceof Map)) {
                    return null;
                }
                current = field((Map<?, ?>) current, segments[i]);
                prefix.append(i == 0 ? "" : ".").append(segments[i]);
                if (current instanceof List && entries.containsKey(prefix.toString())) {
                    current = entries.get(prefix.toString());
                }
            }
            return current;
        }

        /** Field names match whatever their case, as the database's column names do. */
        private static Object field(Map<?, ?> map, String name) {
            if (map.containsKey(name)) {
                return map.get(name);
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (name.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                    return entry.getValue();
                }
            }
            return null;
        }

        /** The value of a dotted field; a nested object stands for its id. */
        public Object value(String path) {
            String[] segments = path.split("\\.");
            Object value = walk(segments, segments.length);
            if (value instanceof Map) {
                return ((Map<?, ?>) value).get("id");
            }
            return value;
        }

        boolean matches(QFilter[] filters) {
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null && !filter.test(this)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
