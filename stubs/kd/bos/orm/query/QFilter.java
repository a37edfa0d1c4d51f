/* Stand-in for the platform: a filter "property = value" or "property in values". A path through an
 * entry list matches when any row matches; a nested object compares by its id. */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Collection<?> values;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        if (!"in".equals(cp)) {
            this.values = Collections.singleton(value);
        } else {
            this.values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        }
    }

    public boolean test(DynamicObject dyn) {
        return test(dyn, property);
    }

    private boolean test(Object value, String path) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(row -> test(row, path));
        }
        if (value instanceof DynamicObject) {
            String head = path.isEmpty() ? "id" : path.split("\\.", 2)[0];
            String rest = path.indexOf('.') < 0 ? "" : path.substring(path.indexOf('.') + 1);
            return test(((DynamicObject) value).get(head), rest);
        }
        String text = String.valueOf(value);
        return (path.isEmpty() || "id".equals(path)) && values.stream().anyMatch(v -> String.valueOf(v).equals(text));
    }
}
