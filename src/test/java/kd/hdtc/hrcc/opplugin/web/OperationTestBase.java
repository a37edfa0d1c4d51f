/*
 * Drives operations through RunOperation against a store file set per test through the store
 * system property. run writes the operation data to a new temporary file and passes entity,
 * operation key, file path and any variables as arguments, in that order. records, record and
 * values read the store file back as a JSON object whose keys are entity names.
 */
package kd.hdtc.hrcc.opplugin.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import kd.bos.entity.operate.result.OperationResult;
import kd.hdtc.hrcc.example.RunOperation;

/**
 * Runs operations through RunOperation on a new store file per test; data is JSON, single quotes allowed.
 */
public abstract class OperationTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File store;

    /**
     * Runs before every test, so the store path points into that test's own temporary folder and
     * no records carry over; records fails if no operation has written the file yet.
     */
    @Before
    public void useNewStore() {
        store = new File(folder.getRoot(), "store.json");
        System.setProperty("store", store.getPath());
    }

    /**
     * Each variable is one extra argument after the data file, e.g. "curtabapidx=1".
     */
    protected OperationResult run(String entity, String operationKey, String data, String... variables) throws Exception {
        File dataFile = folder.newFile();
        Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.UTF_8));
        List<String> args = new ArrayList<>(Arrays.asList(entity, operationKey, dataFile.getPath()));
        args.addAll(Arrays.asList(variables));
        return RunOperation.run(args.toArray(new String[0]));
    }

    protected JSONArray records(String entity) throws Exception {
        JSONArray records = JSON.parseObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8))
            .getJSONArray(entity);
        // An entity the store has no key for reads as an empty array rather than null.
        return records == null ? new JSONArray() : records;
    }

    protected JSONObject record(String entity, long id) throws Exception {
        // Returns null when no record has the id; a record without an id reads as 0.
        return records(entity).stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id)
            .findFirst().orElse(null);
    }

    /** The values of one field over the entity's records, in store order. */
    protected List<Object> values(String entity, String field) throws Exception {
        return records(entity).stream().map(r -> ((JSONObject) r).get(field)).collect(Collectors.toList());
    }
}
