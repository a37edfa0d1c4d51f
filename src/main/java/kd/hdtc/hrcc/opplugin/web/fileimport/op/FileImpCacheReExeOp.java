/*
 * Re-runs file-import migration for the selected cache rows. It groups the rows by main entity,
 * builds and saves one task header per group, and then turns those tasks into execution jobs.
 * endOperationTransaction reads the preview results and configs from option variables, stamps a
 * new task id on each group's cache rows, and saves the tasks and rows. It passes the saved task
 * ids on through the TASK_ID_LIST option. afterExecuteOperationTransaction, only for the
 * "reexecuted" operation, reads those ids back, generates one execution job per task and marks the
 * cache rows as executing.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * @description 迁移执行Op
 */
public class FileImpCacheReExeOp extends HDTCDataBaseOp {

    private IFileImportMigrationDomainService fileImportMigrationDomainService = ServiceFactory.getService(IFileImportMigrationDomainService.class);
    private IFileImportCacheTEntityService fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);
    private IFileImportTaskDomainService fileImportTaskDomainService = ServiceFactory.getService(IFileImportTaskDomainService.class);
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    /**
     * Option key through which endOperationTransaction hands the saved task ids to
     * afterExecuteOperationTransaction within the same operation.
     */
    private static String TASK_ID_LIST = "taskIdList";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // Marks the operation cancelled at the start of the transaction; the writes this operation
        // needs are made by the explicit save calls in endOperationTransaction.
        args.setCancelOperation(true);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntityArr = args.getDataEntities();
        // With no selected rows nothing is built and TASK_ID_LIST is never set, so the
        // after-transaction step also returns early.
        if (ObjectUtils.isEmpty(dataEntityArr)) {
            return;
        }
        // 不存在预览结果时直接返回
        if (!getOption().containsVariable("fileImportPreviewResultBoMap")) {
            return;
        }
        List<Long> migrationIdList = Arrays.stream(dataEntityArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // The cache rows are reloaded from the cache entity by the selected ids; these reloaded
        // rows, not the args' entities, are grouped, stamped and saved below.
        DynamicObject[] migrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", migrationIdList)});
        // 获取预览结果类
        String previewResultBoStr = getOption().getVariableValue("fileImportPreviewResultBoMap");
        Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap = JSONObject.parseObject(previewResultBoStr, Map.class);
        // 获取所有主实体配置
        List<FileImportConfigBo> fileImportConfigBoList = JSONArray.parseArray(getOption().getVariableValue("fileImportConfigBoList"), FileImportConfigBo.class);
        // If two configs share a main entity number, the merge function keeps the first; a group
        // whose entity number has no config gets a null config in the loop.
        Map<String, FileImportConfigBo> entityConfMap = fileImportConfigBoList.stream().collect(Collectors.toMap(FileImportConfigBo::getMainEntityNumber, bo -> bo, (key1, key2) -> key1));

        // 主实体编码对应的迁移数据单据体
        Map<String, List<DynamicObject>> entityMigrationMap = Arrays.stream(migrationDynArr).collect(Collectors.groupingBy(dyn -> dyn.getString("fileentity.number")));
        // 构造任务单头
        List<DynamicObject> taskDynList = new ArrayList<>(10);
        // One global id is generated per entity group. Rows are grouped by "fileentity.number",
        // which must be non-null for every row because groupingBy rejects null keys. Example: rows
        // of entities A, A, B give two groups and two ids.
        long[] taskIdArr = DB.genGlobalLongIds(entityMigrationMap.size());
        // i advances for every group, including ones skipped below, so each group always takes its
        // own slot of taskIdArr.
        int i = 0;
        List<Long> taskIdList = new ArrayList<>(10);
        for (Map.Entry<String, List<DynamicObject>> entityMigrationEntry : entityMigrationMap.entrySet()) {
            String entityNumber = entityMigrationEntry.getKey();
            List<DynamicObject> entityFileDynList = entityMigrationEntry.getValue();
            // 给迁移结果设置新的taskid
            FileImportCommonUtils.setMigrationDynMainTaskId(entityFileDynList, taskIdArr[i++]);
            FileImportConfigBo fileImportConfigBo = entityConfMap.get(entityNumber);
            FileImportPreviewResultBo fileImportPreviewResultBo = FileImportCommonUtils.getFileImportPreviewResultBo(fileImportConfigBo, fileImportPreviewResultBoMap);
            DynamicObject taskDyn = fileImportMigrationDomainService.buildTaskDyn(fileImportConfigBo, entityFileDynList, fileImportPreviewResultBo);
            // Groups whose task could not be built are left out of both the saved tasks and
            // TASK_ID_LIST.
            if (taskDyn == null || CollectionUtils.isEmpty(entityFileDynList)) {
                continue;
            }
            taskDynList.add(taskDyn);
            // The id recorded is the one on the built task, which is what the after-transaction
            // step loads back.
            taskIdList.add(taskDyn.getLong("id"));
        }

        if (CollectionUtils.isNotEmpty(taskDynList)) {
            fileImportTaskEntityService.save(taskDynList.toArray(new DynamicObject[0]));
        }
        // 更新缓存表
        fileImportCacheTEntityService.save(migrationDynArr);
        // Stored even when empty, as "[]"; afterExecuteOperationTransaction then returns early.
        getOption().setVariableValue(TASK_ID_LIST, JSONArray.toJSONString(taskIdList));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Only the "reexecuted" operation key triggers job generation; other keys sharing this
        // plugin stop here.
        if (!StringUtils.equals(args.getOperationKey(), "reexecuted")) {
            return;
        }
        if (!getOption().containsVariable(TASK_ID_LIST)) {
            return;
        }
        List<Long> taskIdList = JSONArray.parseArray(getOption().getVariableValue(TASK_ID_LIST), Long.class);
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        // Tasks are loaded back by the recorded ids after the transaction, so genExecuteTask gets
        // the saved task records.
        DynamicObject[] taskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", taskIdList)});
        for (DynamicObject taskDyn : taskDynArr) {
            // 生成执行迁移任务
            fileImportTaskDomainService.genExecuteTask(taskDyn);
        }
        // Cache rows are reloaded by the same selected ids, and their status change is saved on
        // top of the task ids written during the transaction.
        DynamicObject[] migrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.stream(args.getDataEntities()).map(dyn -> dyn.getLong("id")).collect(Collectors.toList()))});
        for (DynamicObject migrationDyn : migrationDynArr) {
            // 更新缓存表 处理状态为执行中
            migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.EXECUTING.getStatus());
        }
        fileImportCacheTEntityService.save(migrationDynArr);
    }
}
