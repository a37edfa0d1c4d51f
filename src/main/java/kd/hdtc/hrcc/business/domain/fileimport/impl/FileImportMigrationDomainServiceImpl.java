/*
 * Validates migration cache rows against their scene configuration and builds task header records
 * for import and delete runs. validMigrationDynList loads every referenced config in one call and
 * records one result bean per row id. For each row it checks the source field against the config's
 * sub-scenes, resolves the business data id and checks it against the config's main entity, then
 * checks the local file path. Matches are written back onto the row; failures are appended as
 * formatted tip text. Both task builders go through setTaskHead, which takes the task id from the
 * first row's maintaskid and draws a new number from the code rule service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

public class FileImportMigrationDomainServiceImpl implements IFileImportMigrationDomainService {
    /**
     * String.matches must match the whole string, so only all-digit text passes: "123" passes,
     * while "12a" and "1 2" do not.
     */
    private static final String REGEX = "[0-9]+";
    private final IFileImportTaskEntityService fileImportTaskEntityService =
        ServiceFactory.getService(IFileImportTaskEntityService.class);

    @Override
    public void validMigrationDynList(List<DynamicObject> migrationDynList,
        Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {
        // Collecting ids into a set means one config query per call, however many rows share a
        // config.
        Set<Long> configIdSet =
            migrationDynList.stream().map(dyn -> dyn.getLong("scececonf.id")).collect(Collectors.toSet());
        // Keyed by config id so each row finds its config with a single map lookup.
        Map<Long, FileImportConfigBo> configBoMap = ServiceFactory.getService(IFileImportConfigDomainService.class)
            .getConfigInfoBoByIdSet(configIdSet).stream().collect(Collectors.toMap(FileImportConfigBo::getId, bo -> bo));
        for (DynamicObject migrationDyn : migrationDynList) {
            // The bean is stored before any check runs, so every row has an entry in
            // validFailSbMap, even one whose config is missing. Callers look each row up by id. An
            // existing entry for the same id is replaced.
            FileImportMigrationValidResultBean resultBean =
                new FileImportMigrationValidResultBean(migrationDyn.getString("fileuid"));
            validFailSbMap.put(migrationDyn.getLong("id"), resultBean);
            FileImportConfigBo configBo = configBoMap.get(migrationDyn.getLong("scececonf.id"));
            // Without a config none of the later checks can run, so this row gets only this
            // message and the loop moves on.
            if (configBo == null) {
                resultBean.getErrMsgSb().append(FileImportTipsEnum.CONFIG_NOT_EXIST.getInfo());
                continue;
            }
            // 源字段须是场景配置的子场景
            String fieldNumber = migrationDyn.getString("srcfieldnum");
            // The first sub-scene whose field number equals the row's source field is used.
            Optional<FileImportSubSceneBo> subSceneBo = configBo.getFileImportSubSceneList().stream()
                .filter(bo -> StringUtils.equals(bo.getFieldNumber(), fieldNumber)).findFirst();
            if (subSceneBo.isPresent()) {
                // Writing the sub-scene id back lets later steps resolve the field type through
                // subsceneconf.id.
                migrationDyn.set("subsceneconf", subSceneBo.get().getSubSceneId());
            } else {
                append(resultBean, FileImportTipsEnum.SUB_SCENE_NOT_EXIST, fieldNumber);
            }
            // 业务数据ID为0时, 用数字形式的源业务数据ID; 须是主实体的数据, 存在时才回填
            String srcBizDataId = migrationDyn.getString("srcbizdataid");
            long bizDataId = migrationDyn.getLong("bizdataid");
            // A nonzero bizdataid already on the row is kept. Example: bizdataid 0 with
            // srcbizdataid "1024" gives 1024, while "A-17" leaves 0 and fails the next check.
            if (bizDataId == 0L && srcBizDataId != null && srcBizDataId.matches(REGEX)) {
                bizDataId = Long.parseLong(srcBizDataId);
            }
            // The short-circuit skips the lookup when no id was resolved. Otherwise one query by
            // id on the config's main entity decides whether the record exists. The message shows
            // the raw source id when nothing was parsed, and the resolved number otherwise.
            if (bizDataId == 0L || CommonEntityServiceFactory.getEntityService(configBo.getMainEntityNumber())
                .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", bizDataId)}).length == 0) {
                append(resultBean, FileImportTipsEnum.BIZ_DATA_NOT_EXIST,
                    bizDataId == 0L ? srcBizDataId : String.valueOf(bizDataId));
            } else {
                // Only a confirmed id is written back, so bizdataid on the row stays as it was
                // when the record is absent.
                migrationDyn.set("bizdataid", bizDataId);
            }
            String fileUrl = migrationDyn.getString("fileurl");
            // isFile checks the path on this server's local file system: a missing path or a
            // directory both fail.
            if (fileUrl == null || !new File(fileUrl).isFile()) {
                append(resultBean, FileImportTipsEnum.FILE_NOT_EXIST, migrationDyn.getString("filename"));
            }
        }
    }

    @Override
    public DynamicObject buildTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> migrationDynList,
        FileImportPreviewResultBo fileImportPreviewResultBo) {
        // Returns null when the config or the preview result is absent. The preview result is not
        // read beyond this check.
        if (fileImportConfigBo == null || fileImportPreviewResultBo == null) {
            return null;
        }
        DynamicObject taskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
        // migrationDynList must hold at least one row, because setTaskHead reads the task id from
        // its first element.
        setTaskHead(taskDyn, fileImportConfigBo, migrationDynList, FileImportTaskTypeEnum.IMPORT,
            DateTimeUtils.getNowDateTime());
        return taskDyn;
    }

    @Override
    public DynamicObject buildDelTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> migrationDynList,
        Date nowDateTime, DynamicObject oldTaskDyn) {
        DynamicObject taskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
        if (oldTaskDyn != null) {
            // Copies the old task, then empties both result entries so the delete run starts with
            // no success or fail rows carried over.
            DynamicObjectUtils.copy(oldTaskDyn, taskDyn, false);
            taskDyn.getDynamicObjectCollection("successentryentity").clear();
            taskDyn.getDynamicObjectCollection("failentryentity").clear();
        }
        // setTaskHead overwrites the copied id, number, status, count and audit fields. A copied
        // name is kept, because the name is filled only when empty.
        setTaskHead(taskDyn, fileImportConfigBo, migrationDynList, FileImportTaskTypeEnum.DELETE, nowDateTime);
        for (DynamicObject migrationDyn : migrationDynList) {
            // Every row goes in as a success entry marked not executed. Its field type is resolved
            // from the sub-scene id the row carries.
            String fieldType = FileImportCommonUtils.getFieldType(fileImportConfigBo, migrationDyn.getLong("subsceneconf.id"));
            FileImportCommonUtils.addSuccessEntry(taskDyn, migrationDyn, fieldType,
                FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
        }
        return taskDyn;
    }

    /**
     * 任务单头: 主键为数据上的maintaskid, 未执行
     */
    private void setTaskHead(DynamicObject taskDyn, FileImportConfigBo fileImportConfigBo,
        List<DynamicObject> migrationDynList, FileImportTaskTypeEnum taskType, Date nowDateTime) {
        long currUserId = RequestContext.get().getCurrUserId();
        // The task's primary key is taken from the first row's maintaskid, so the task id equals
        // the id that row points to.
        taskDyn.set("id", migrationDynList.get(0).getLong("maintaskid"));
        // A new number is drawn from the hrcc_fileimporttaskop code rule on every call, using the
        // current org id as a string, even when the task was copied from an old one.
        taskDyn.set("number", CodeRuleServiceHelper.getNumber("hrcc_fileimporttaskop", taskDyn,
            RequestContext.get().getOrgId() + ""));
        // The number doubles as the name only when no name is present.
        if (StringUtils.isEmpty(taskDyn.getString("name"))) {
            taskDyn.set("name", taskDyn.getString("number"));
        }
        // A null config leaves the config field as it is. buildDelTaskDyn can pass null here;
        // buildTaskDyn already returned on null.
        if (fileImportConfigBo != null) {
            taskDyn.set("config", fileImportConfigBo.getId());
        }
        taskDyn.set("tasktype", taskType.getType());
        // Every built task starts not executed, with no failed data. executeTask changes that
        // later through its entries.
        taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
        taskDyn.set("filecount", migrationDynList.size());
        taskDyn.set("hasfaildata", false);
        taskDyn.set("creator", currUserId);
        taskDyn.set("modifier", currUserId);
        taskDyn.set("createtime", nowDateTime);
        taskDyn.set("modifytime", nowDateTime);
    }

    /**
     * Formats the tip text with arg as its first argument and appends it with no separator, so
     * several failures on one row run together in one string.
     */
    private static void append(FileImportMigrationValidResultBean resultBean, FileImportTipsEnum tip, String arg) {
        resultBean.getErrMsgSb().append(MessageFormat.format(tip.getInfo(), arg));
    }
}
