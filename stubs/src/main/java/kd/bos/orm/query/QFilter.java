// Stand-in for the host platform: a query condition over the store's entity rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import host.Store;

/**
 * One comparison, then further conditions joined with and/or and applied left to right. and() and
 * or() change this filter and return it.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public void collectFields(Set<String> paths) {
        paths.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectFields(paths);
        }
    }

    public boolean test(Store.Binding binding) {
        boolean result = compare(binding.value(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(binding);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return Store.sameValue(actual, value);
            case "!=":
            case "<>":
                return actual != null && !Store.sameValue(actual, value);
            case "in":
                return values().stream().anyMatch(item -> Store.sameValue(actual, item));
            case "not in":
                return actual != null && values().stream().noneMatch(item -> Store.sameValue(actual, item));
            case "like":
                return actual != null && likePattern().matcher(String.valueOf(actual)).matches();
            default:
                // Any other comparison, such as > or <, throws in this stub, unlike the platform's
                // QFilter, which accepts them.
                throw new IllegalArgumentException("Unsupported comparison: " + cp);
        }
    }

    private Collection<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private Pattern likePattern() {
        StringBuilder regex = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
