/*
 * The example host: it does the platform's part for one operation.
 * RunOperation <entity> <operationKey> <data.json> [name=value ...], with the store file from -Dstore=.
 * The data is a JSON array of data entities; one whose id is in the store starts from the stored
 * record, with the given fields laid over it. The plug-ins come from operations.properties.
 */
package kd.hdtc.hrcc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;

/**
 * Every step runs on the pool thread through run, so a job that a plug-in queues on the same pool
 * can start only after execute has returned.
 */
public class RunOperation {

    static {
        // POI logs through log4j-api; without this it warns that no logging implementation is there
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    /**
     * Prints whether the operation succeeded, each message, and then the whole store as Store.dump
     * renders it, so the saved changes can be checked.
     */
    public static void main(String[] args) throws Exception {
        OperationResult result = run(args);
        System.out.println("success: " + result.isSuccess());
        result.getMessages().forEach(System.out::println);
        System.out.println(Store.dump());
    }

    /** Runs the operation on the single-thread pool, as a platform job, then waits for the work it queued. */
    public static OperationResult run(String... args) throws Exception {
        ThreadPoolExecutor pool = ExecutorFactory.getSingleThreadPool();
        // get blocks until execute ends, and any failure inside it comes back wrapped in an
        // ExecutionException.
        OperationResult result = pool.submit(() -> execute(args)).get();
        // Waiting on a no-op submitted after the operation lets tasks queued ahead of it finish
        // first on a pool that runs them in order. The loop repeats because those tasks may queue
        // more, and it ends once the queue is empty after a no-op completes.
        do {
            pool.submit(() -> { }).get();
        } while (!pool.getQueue().isEmpty());
        return result;
    }

    private static OperationResult execute(String[] args) throws Exception {
        Store.open(System.getProperty("store"));
        String entity = args[0];
        String key = args[1];
        OperateOption option = new OperateOption();
        // Arguments from index 3 are name=value pairs split at the first '=', so "mode=a=b" gives
        // the variable mode the value "a=b". Every plug-in and validator later receives this one
        // option.
        for (int i = 3; i < args.length; i++) {
            option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        List<DynamicObject> rows = new ArrayList<>();
        Map<DynamicObject, JSONObject> asRead = new HashMap<>();
        String data = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        // OrderedField keeps each object's fields in file order, so they are laid over the row in
        // that order.
        for (Object given : (JSONArray) JSON.parse(data, Feature.OrderedField)) {
            // A row without an id, or whose id is not in the store, starts from an empty object of
            // the entity.
            List<DynamicObject> stored = load(entity, ((JSONObject) given).get("id"));
            DynamicObject row = stored.isEmpty()
                ? CommonEntityServiceFactory.getEntityService(entity).generateEmptyDynamicObject() : stored.get(0);
            if (!stored.isEmpty()) {
                // Snapshot of the stored record before the given fields are applied. save compares
                // against it to write only what changed, and a row with no snapshot is treated as
                // new.
                asRead.put(row, Store.toMap(row));
            }
            rows.add(Store.fill(row, (JSONObject) given));
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        Properties operations = new Properties();
        // operations.properties must be on the classpath. It maps "entity.operationKey" to a
        // comma-separated list of plug-in class names.
        try (InputStream in = RunOperation.class.getResourceAsStream("/operations.properties")) {
            operations.load(in);
        }
        // A missing key yields "", which splits into one blank name that the check below skips, so
        // the operation then runs with no plug-ins.
        for (String name : operations.getProperty(entity + "." + key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                // Each class needs a public no-argument constructor. All plug-ins share the same
                // option and result, so the messages they add land in the returned result.
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Class.forName(name.trim()).newInstance();
                plugIn.setContext(option, result);
                plugIns.add(plugIn);
            }
        }
        try {
            AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
            plugIns.forEach(plugIn -> plugIn.onAddValidators(validators));
            for (AbstractValidator validator : validators.getValidators()) {
                // Each validator gets fresh wrappers of the rows still left, so a row rejected by
                // an earlier validator is not checked again.
                validator.setContext(rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new), option);
                validator.validate();
                validator.getErrors().forEach((dataEntity, messages) -> {
                    result.getMessages().addAll(messages);
                    // A row with errors is dropped from the operation, and its messages are added
                    // to the result.
                    rows.remove(dataEntity.getDataEntity());
                });
            }
            // If every row was rejected, neither the transaction events nor the after event run.
            if (rows.isEmpty()) {
                return result;
            }
            DynamicObject[] dataEntities = rows.toArray(new DynamicObject[0]);
            // Snapshot of the whole store, restored if the begin event, the end event or a save
            // throws.
            String before = Store.dump();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, dataEntities);
                plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(begin));
                // Any plug-in can set the cancel flag in the begin event. Nothing is saved then,
                // but the end event still runs.
                if (!begin.isCancelOperation()) {
                    // asRead has no entry for a new row, which makes save write that row whole.
                    rows.forEach(row -> save(entity, row, asRead.get(row)));
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, dataEntities);
                plugIns.forEach(plugIn -> plugIn.endOperationTransaction(end));
            } catch (RuntimeException e) {
                // both run inside the platform's transaction
                Store.restore(before);
                // The rethrow reaches the outer catch, so the failure becomes a message and the
                // after event is skipped.
                throw e;
            }
            // The after event runs outside the rollback. If it throws, the saved data stays and
            // the failure is only recorded as a message.
            AfterOperationArgs after = new AfterOperationArgs(key, dataEntities);
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null".
            result.getMessages().add(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * A null id returns an empty list without querying the store.
     */
    private static List<DynamicObject> load(String entity, Object id) {
        return id == null ? Collections.emptyList() : Store.load(entity, new QFilter[] {new QFilter("id", "=", id)});
    }

    /** Saves a new row whole, a stored one only in the fields that differ from the record as it was read. */
    private static void save(String entity, DynamicObject row, JSONObject asRead) {
        // The record is loaded again, so changes written to the store since it was read survive in
        // any field the row left alone. If the record is no longer there, the row is saved whole
        // like a new one.
        List<DynamicObject> stored = asRead == null ? Collections.emptyList() : load(entity, row.get("id"));
        if (stored.isEmpty()) {
            Store.save(entity, new DynamicObject[] {row});
            return;
        }
        Store.toMap(row).forEach((field, value) -> {
            // Values are compared by their JSON text, so equal values held in different objects
            // count as unchanged, and a field missing from the snapshot compares as "null".
            // Example: read name "a" and desc "x", then a plug-in sets desc to "y"; only desc is
            // copied onto the reloaded record.
            if (!JSON.toJSONString(value).equals(JSON.toJSONString(asRead.get(field)))) {
                stored.get(0).set(field, row.get(field));
            }
        });
        Store.save(entity, stored.toArray(new DynamicObject[0]));
    }
}
