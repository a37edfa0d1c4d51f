/* Stand-in for the platform's database: every entity's records in memory, held as plain maps, so a load
 * gives new objects. When the system property "store" names a file, it is read by open and written
 * after every change. */
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;

public final class Store {
    private static JSONObject data = new JSONObject(true);
    private static String file;

    private Store() {
    }

    public static synchronized void open(String path) throws IOException {
        file = path;
        boolean exists = path != null && new File(path).length() > 0;
        restore(exists ? new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8) : "{}");
    }

    public static synchronized String dump() {
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat);
    }

    /** Puts back a state that dump gave. */
    public static synchronized void restore(String json) {
        data = (JSONObject) JSON.parse(json, Feature.OrderedField);
        write();
    }

    /** The next value of a running number kept in the store. */
    public static synchronized long next(String key) {
        JSONObject sequence = data.getJSONObject("sequence");
        if (sequence == null) {
            data.put("sequence", sequence = new JSONObject(true));
        }
        long value = sequence.getLongValue(key) + 1;
        sequence.put(key, value);
        write();
        return value;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object record : records(entity)) {
            DynamicObject dyn = toDynamicObject(entity, record);
            if (Arrays.stream(filters).allMatch(filter -> filter.test(dyn))) {
                result.add(dyn);
            }
        }
        return result;
    }

    /** Saves the records whole; id 0 records and entry rows get a new id, set on them too. */
    public static synchronized void save(String entity, DynamicObject[] dyns) {
        JSONArray records = records(entity);
        for (DynamicObject dyn : dyns) {
            assignIds(dyn);
            JSONObject map = toMap(dyn);
            int index = 0;
            while (index < records.size() && records.getJSONObject(index).getLongValue("id") != dyn.getLong("id")) {
                index++;
            }
            if (index < records.size()) {
                records.set(index, map);
            } else {
                records.add(map);
            }
        }
        write();
    }

    public static synchronized void delete(String entity, QFilter[] filters) {
        records(entity).removeIf(record -> Arrays.stream(filters).allMatch(f -> f.test(toDynamicObject(entity, record))));
        write();
    }

    /** Lays the values of a map over a data entity: maps become nested objects, lists entry rows. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fill(DynamicObject dyn, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = fill(new DynamicObject(new EntityType(entry.getKey())), (Map<String, Object>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection rows = dyn.getDynamicObjectCollection(entry.getKey());
                rows.clear();
                for (Object row : (List<Object>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
                value = rows;
            }
            dyn.set(entry.getKey(), value);
        }
        return dyn;
    }

    public static JSONObject toMap(DynamicObject dyn) {
        JSONObject map = new JSONObject(true);
        for (Map.Entry<String, Object> entry : dyn.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(toMap(row)));
                value = rows;
            }
            map.put(entry.getKey(), value);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toDynamicObject(String entity, Object record) {
        return fill(CommonEntityServiceFactory.getEntityService(entity).generateEmptyDynamicObject(),
            (Map<String, Object>) record);
    }

    private static void assignIds(DynamicObject dyn) {
        if (dyn.getLong("id") == 0L) {
            dyn.set("id", kd.bos.db.DB.genGlobalLongIds(1)[0]);
        }
        for (Object value : dyn.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    private static JSONArray records(String entity) {
        JSONArray records = data.getJSONArray(entity);
        if (records == null) {
            data.put(entity, records = new JSONArray());
        }
        return records;
    }

    private static void write() {
        if (file == null) {
            return;
        }
        try {
            Files.write(Paths.get(file), dump().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
