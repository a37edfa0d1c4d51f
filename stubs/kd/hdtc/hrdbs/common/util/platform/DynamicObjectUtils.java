/* Stand-in for the platform library: copying data entities and setting big texts. */
package kd.hdtc.hrdbs.common.util.platform;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    /** Copies every property, entry lists as new lists of new rows, and the id only when copyPk. */
    public static void copy(DynamicObject src, DynamicObject dst, boolean copyPk) {
        for (Map.Entry<String, Object> entry : src.getValues().entrySet()) {
            Object value = entry.getValue();
            if (!copyPk && "id".equals(entry.getKey())) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                ((DynamicObjectCollection) value).forEach(row -> copy(row, rows.addNew(), copyPk));
                value = rows;
            }
            dst.set(entry.getKey(), value);
        }
    }

    public static void setBigText(DynamicObject dyn, String field, String text) {
        dyn.set(field, text);
        dyn.set(field + "_tag", text);
    }

    public static void setBigTextEmpty(DynamicObject dyn, String field) {
        setBigText(dyn, field, null);
    }
}
