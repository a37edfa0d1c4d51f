/*
 * Runs a file-import task. It turns parsed import-list rows into migration cache records, saves
 * them, then validates and attaches each file and records every outcome on the task.
 * fileImportTaskProcessing runs this at once for a freshly unzipped upload. genExecuteTask reloads
 * a task's cached rows by maintaskid and runs the same executeTask on a single-thread pool.
 * executeTask needs the task record to exist with its config set. It relies on the migration
 * service to fill one result per row. It reads success-entry ids after saving the task, then
 * copies them onto the rows and saves the rows.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import com.google.common.io.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

public class FileImportTaskDomainServiceImpl implements IFileImportTaskDomainService {
    private final IFileImportTaskEntityService fileImportTaskEntityService =
        ServiceFactory.getService(IFileImportTaskEntityService.class);
    private final IFileImportCacheTEntityService fileImportCacheTEntityService =
        ServiceFactory.getService(IFileImportCacheTEntityService.class);
    private final IFileImportConfigDomainService fileImportConfigDomainService =
        ServiceFactory.getService(IFileImportConfigDomainService.class);
    private final IFileImportMigrationDomainService fileImportMigrationDomainService =
        ServiceFactory.getService(IFileImportMigrationDomainService.class);

    @Override
    public void fileImportTaskProcessing(long sceneConfPKId, long taskId,
        List<FileImportAttachmentInfo> allZipFileInfoList, List<FileImportExcelTempBean> fileImportExcelTempBeanList) {
        // Throws when the config does not exist. The config number selects the unzip directory,
        // which must be the one fileImportUnZip wrote into for this task id.
        FileImportConfigBo configBo = fileImportConfigDomainService.getConfigBoById(sceneConfPKId);
        File unZipDir = FileImportUtils.getUnZipDir(configBo.getConfigNumber(), taskId);
        // One user and one timestamp are shared by every row created in this call.
        long currUserId = RequestContext.get().getCurrUserId();
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        List<DynamicObject> migrationDynList = new ArrayList<>(fileImportExcelTempBeanList.size());
        for (FileImportExcelTempBean bean : fileImportExcelTempBeanList) {
            // Each file is looked up by bare name in the unzip directory, matching how
            // fileImportUnZip flattens archive paths. A name absent there still yields a row, with
            // File.length giving 0, and the file check in validation reports it.
            File file = new File(unZipDir, bean.getFilename());
            // An in-memory bos_entityobject whose id and number are both the entity number, used
            // only to fill the fileentity reference.
            DynamicObject entityDyn =
                CommonEntityServiceFactory.getEntityService("bos_entityobject").generateEmptyDynamicObject();
            entityDyn.set("id", bean.getEntitynumber());
            entityDyn.set("number", bean.getEntitynumber());
            DynamicObject migrationDyn = fileImportCacheTEntityService.generateEmptyDynamicObject();
            migrationDyn.set("fileuid", UUID.randomUUID().toString());
            migrationDyn.set("fileentity", entityDyn);
            migrationDyn.set("scececonf", sceneConfPKId);
            migrationDyn.set("filename", bean.getFilename());
            migrationDyn.set("fileurl", file.getPath());
            // Guava returns the text after the last dot of the file name, for example "pdf" for
            // "cv.pdf".
            migrationDyn.set("filesuffix", Files.getFileExtension(bean.getFilename()));
            migrationDyn.set("size", file.length());
            migrationDyn.set("srcentitynum", bean.getEntitynumber());
            migrationDyn.set("srcfieldnum", bean.getSrcfieldnum());
            migrationDyn.set("srcbizdataid", bean.getSrcbizdataid());
            migrationDyn.set("srcuploadauthornum", bean.getSrcuploadauthornum());
            migrationDyn.set("attachmentdesc", bean.getAttachmentdesc());
            // Starts at 0 so that validation resolves the id from srcbizdataid.
            migrationDyn.set("bizdataid", 0L);
            migrationDyn.set("uploadauthor", currUserId);
            migrationDyn.set("uploadtime", nowDateTime);
            // Ties each row to the task. genExecuteTask reloads rows by this field, and
            // setTaskHead uses it as the task id.
            migrationDyn.set("maintaskid", taskId);
            // Stays executing until executeTask sets success or a failure status.
            migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.EXECUTING.getStatus());
            migrationDynList.add(migrationDyn);
        }
        DynamicObject[] migrationDynArr = migrationDynList.toArray(new DynamicObject[0]);
        // Rows are persisted before execution. executeTask looks up validation results by each
        // row's id and saves the rows again at the end.
        fileImportCacheTEntityService.save(migrationDynArr);
        executeTask(taskId, migrationDynArr);
    }

    @Override
    public void genExecuteTask(DynamicObject taskDyn) {
        long taskId = taskDyn.getLong("id");
        // The task id is read on the calling thread, while both the row query and the execution
        // run on the pool thread. This method returns before the task finishes.
        ExecutorFactory.getSingleThreadPool().execute(() -> executeTask(taskId, fileImportCacheTEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("maintaskid", "=", taskId)})));
    }

    /**
     * 执行任务: 校验本次的导入缓存数据, 通过的挂到业务数据上, 结果记入任务分录
     */
    private void executeTask(long taskId, DynamicObject[] migrationDynArr) {
        DynamicObject taskDyn =
            fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", taskId)})[0];
        FileImportConfigBo configBo = fileImportConfigDomainService.getConfigBoById(taskDyn.getLong("config.id"));
        Map<Long, FileImportMigrationValidResultBean> validResultMap = new HashMap<>(16);
        // Besides filling validResultMap, validation writes subsceneconf and bizdataid onto the
        // rows, and the loop below and attachFile read them.
        fileImportMigrationDomainService.validMigrationDynList(Arrays.asList(migrationDynArr), validResultMap);
        Map<DynamicObject, DynamicObject> successEntryMap = new HashMap<>(16);
        for (DynamicObject migrationDyn : migrationDynArr) {
            FileImportMigrationValidResultBean resultBean = validResultMap.get(migrationDyn.getLong("id"));
            boolean valid = resultBean.getSuccess();
            // Resolved for every row, including rows that failed validation.
            String fieldType = FileImportCommonUtils.getFieldType(configBo, migrationDyn.getLong("subsceneconf.id"));
            // Only rows that passed validation are attached. For those, errMsg is null on success
            // or the exception text on failure. Rows that failed validation use their collected
            // text instead.
            String errMsg = valid ? attachFile(migrationDyn, fieldType) : resultBean.getErrMsgSb().toString();
            if (errMsg == null) {
                successEntryMap.put(migrationDyn, FileImportCommonUtils.addSuccessEntry(taskDyn, migrationDyn, fieldType,
                    FileImportTaskDealStatusEnum.COMPLETE.getStatus()));
                migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.SUCCESS.getStatus());
                // Clears any message left from an earlier run of the same task, since
                // genExecuteTask can rerun reloaded rows.
                DynamicObjectUtils.setBigTextEmpty(migrationDyn, "errmsg");
            } else {
                // Two failure kinds: a valid row whose attach failed gets FAIL and DEAL_FAIL, and
                // an invalid row gets UN_IMPORT_VALID_FAIL and VALID_FAIL. The fail entry text is
                // the file name, a comma, then the message.
                migrationDyn.set("dealstatus", valid ? FileImportMeditopeStatusEnum.FAIL.getStatus()
                    : FileImportMeditopeStatusEnum.UN_IMPORT_VALID_FAIL.getStatus());
                DynamicObjectUtils.setBigText(migrationDyn, "errmsg", errMsg);
                FileImportCommonUtils.addFailEntry(taskDyn, migrationDyn.getString("filename") + "," + errMsg,
                    valid ? FileImportFailTypeEnum.DEAL_FAIL : FileImportFailTypeEnum.VALID_FAIL);
            }
        }
        // completeTask runs after every entry has been added. Entry ids are read only after the
        // task save, then copied into each row's filetask before the rows are saved.
        FileImportCommonUtils.completeTask(taskDyn);
        fileImportTaskEntityService.save(taskDyn);
        successEntryMap.forEach((migrationDyn, entryDyn) -> migrationDyn.set("filetask", entryDyn.getLong("id")));
        fileImportCacheTEntityService.save(migrationDynArr);
    }

    /**
     * @return 失败信息, 成功时为null
     */
    private String attachFile(DynamicObject migrationDyn, String fieldType) {
        try {
            // The field type is mapped to a business model type, which picks the service that
            // attaches the file to the business data.
            FileImportFieldDealServiceFactory.getServiceByType(FileFieldTypeEnum.getBizModelTypeByLevel(fieldType))
                .attachFile(migrationDyn);
            return null;
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }
}
