/*
 * Deletes, on a background job, the files listed on the success entries of import tasks, and
 * records the outcome on both the task and its import cache records. generateFileDeleteJob queues
 * one job on the shared single-thread pool; that job loads the tasks by id and hands each one to
 * deleteTaskFiles. Each success entry's file goes to the service chosen by its field type. The
 * matching cache record, found by file uid, gets the task id and either a deleted status or a
 * success status with the error. The task is then marked complete, and the task and its cache
 * records are saved.
 */
package kd.hdtc.hrcc.business.application.fileimport.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

public class FileImportFileOpApplicationServiceImpl implements IFileImportFileOpApplicationService {
    /**
     * Both services come from ServiceFactory, which gives one shared instance per interface.
     */
    private final IFileImportTaskEntityService fileImportTaskEntityService =
        ServiceFactory.getService(IFileImportTaskEntityService.class);
    private final IFileImportCacheTEntityService fileImportCacheTEntityService =
        ServiceFactory.getService(IFileImportCacheTEntityService.class);

    @Override
    public void generateFileDeleteJob(List<Long> taskIdList) {
        // Copied so that later changes to the caller's list do not reach the job, which runs after
        // this method returns.
        List<Long> taskIds = new ArrayList<>(taskIdList);
        // The caller gets neither a result nor an exception from the job.
        ExecutorFactory.getSingleThreadPool().execute(() -> {
            for (DynamicObject taskDyn : fileImportTaskEntityService
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", taskIds)})) {
                deleteTaskFiles(taskDyn);
            }
        });
    }

    /**
     * 删除任务成功分录的文件; 删除失败的文件移到失败分录, 其导入缓存数据仍为成功
     */
    private void deleteTaskFiles(DynamicObject taskDyn) {
        DynamicObjectCollection successEntryCol = taskDyn.getDynamicObjectCollection("successentryentity");
        List<String> fileUidList = successEntryCol.stream().map(dyn -> dyn.getString("fileid")).collect(Collectors.toList());
        DynamicObject[] migrationDynArr = fileImportCacheTEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("fileuid", "in", fileUidList)});
        Map<String, DynamicObject> migrationDynMap = Arrays.stream(migrationDynArr)
            .collect(Collectors.toMap(dyn -> dyn.getString("fileuid"), dyn -> dyn, (key1, key2) -> key1));
        // Returning true removes the entry from the success entries, so a failed file is kept only
        // as a fail entry.
        successEntryCol.removeIf(entryDyn -> {
            DynamicObject migrationDyn = migrationDynMap.get(entryDyn.getString("fileid"));
            if (migrationDyn != null) {
                migrationDyn.set("maintaskid", taskDyn.getLong("id"));
            }
            try {
                // A null type makes the factory return null. The NullPointerException from the
                // call is then caught below like any other failure.
                FileImportFieldDealServiceFactory
                    .getServiceByType(FileFieldTypeEnum.getBizModelTypeByLevel(entryDyn.getString("fieldtype")))
                    .removeFile(entryDyn.getString("fileid"));
                entryDyn.set("dealstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
                if (migrationDyn != null) {
                    migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.DELETED.getStatus());
                }
                return false;
            } catch (RuntimeException e) {
                String errMsg = String.valueOf(e.getMessage());
                FileImportCommonUtils.addFailEntry(taskDyn, entryDyn.getString("filename") + "," + errMsg,
                    FileImportFailTypeEnum.DEAL_FAIL);
                if (migrationDyn != null) {
                    migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.SUCCESS.getStatus());
                    DynamicObjectUtils.setBigText(migrationDyn, "errmsg", errMsg);
                }
                return true;
            }
        });
        // completeTask sets hasfaildata from the fail entries, so a single failed deletion marks
        // the task.
        FileImportCommonUtils.completeTask(taskDyn);
        fileImportTaskEntityService.save(taskDyn);
        // Saved after every entry is handled. Cache records are written even when their deletion
        // failed, and they then carry the error text.
        fileImportCacheTEntityService.save(migrationDynArr);
    }
}
