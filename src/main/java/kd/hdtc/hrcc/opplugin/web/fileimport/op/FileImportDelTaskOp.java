/*
 * Creates delete tasks from completed file-import tasks and queues a file delete job for them.
 * beginOperationTransaction copies each selected task whose status is complete into a new
 * unexecuted delete task with a fresh id and a code-rule number. It keeps only the success entries
 * whose ids were chosen and whose file did not fail validation, and adds one fail entry per
 * chosen file of its own that failed validation. The chosen entry ids and the failures arrive as
 * JSON option variables, and the new task ids leave through the "taskIdList" option.
 * afterExecuteOperationTransaction, only for "deletefile" and only on success, passes those ids to
 * generateFileDeleteJob.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskTypeEnum;
import kd.hdtc.hrcc.opplugin.web.fileimport.validate.FileImportDeleteValidator;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * 删除异步任务
 */
public class FileImportDelTaskOp extends HDTCDataBaseOp {

    private IFileImportFileOpApplicationService fileImportFileOpApplicationService = ServiceFactory.getService(IFileImportFileOpApplicationService.class);
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        // Registers FileImportDeleteValidator, which checks the selected tasks before the
        // transaction step below.
        eventArgs.addValidator(new FileImportDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        List<DynamicObject> delDynList = new ArrayList<>(10);
        DynamicObject[] dataEntities = args.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // Both option variables are required, and their parsed results are used without null
        // checks. successEntryPkIdList is a JSON array of success entry ids, and validFailFileMap
        // is a JSON object from failed file id to its message.
        String successEntryPkIdListStr = getOption().getVariableValue("successEntryPkIdList");
        String validFailFileMapStr = getOption().getVariableValue("validFailFileMap");
        Map<String, String> validFailFileMap = JSONObject.parseObject(validFailFileMapStr, Map.class);
        // 校验的错误文件id集合
        Set<String> validFailFileIdSet = new HashSet<>(validFailFileMap.keySet());
        Set<Long> successEntryPkIdSet = new HashSet<>(JSONArray.parseArray(successEntryPkIdListStr, Long.class));
        // One id is generated per selected task and picked by index, so ids for tasks skipped as
        // not complete go unused.
        long[] newPkIdArr = DB.genGlobalLongIds(dataEntities.length);
        List<Long> idList = new ArrayList<>(10);
        Date nowDate = DateTimeUtils.getNowDateTime();
        RequestContext requestContext = RequestContext.get();
        long orgId = RequestContext.get().getOrgId();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            // Only tasks in COMPLETE status produce a delete task; the others are skipped without
            // any message.
            if (!StringUtils.equals(dataEntity.getString("taskstatus"), FileImportTaskDealStatusEnum.COMPLETE.getStatus())) {
                continue;
            }
            MainEntityType dataEntityType = (MainEntityType) dataEntity.getDataEntityType();
            // 构造删除任务
            DynamicObject delTaskDyn = fileImportTaskEntityService.generateEmptyDynamicObject();
            // Header fields are carried over from the source task, and the sets below overwrite
            // type, audit data, status and count so the copy becomes a fresh unexecuted delete
            // task.
            DynamicObjectUtils.copy(dataEntity, delTaskDyn, false);
            delTaskDyn.set("tasktype", FileImportTaskTypeEnum.DELETE.getType());
            delTaskDyn.set("createtime", nowDate);
            delTaskDyn.set("modifytime", nowDate);
            delTaskDyn.set("creator", requestContext.getCurrUserId());
            delTaskDyn.set("modifier", requestContext.getCurrUserId());
            delTaskDyn.set("taskstatus", FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
            // The number comes from the hrcc_fileimporttaskop code rule, given the new task object
            // and the current org id as text.
            delTaskDyn.set("number", CodeRuleServiceHelper.getNumber("hrcc_fileimporttaskop", delTaskDyn, orgId + ""));
            // 给删除任务设置新主键
            delTaskDyn.set("id", newPkIdArr[i]);
            DynamicObjectCollection successEntryCol = delTaskDyn.getDynamicObjectCollection("successentryentity");
            DynamicObjectCollection failEntryCol = delTaskDyn.getDynamicObjectCollection("failentryentity");
            // Both entry collections are emptied so the delete task holds only the rows built
            // below.
            failEntryCol.clear();
            successEntryCol.clear();
            Map<String, EntityType> entityTypeMap = dataEntityType.getAllEntities();
            // Entry rows are created from the success entry type so they match the collection they
            // are added to.
            EntityType entryType = entityTypeMap.get("successentryentity");
            Map<String, String> taskValidFailFileMap = new HashMap<>(16);
            // 构造成功单据体数据;把要删除的文件的复制到删除任务单据体中
            for (DynamicObject subTaskDyn : dataEntity.getDynamicObjectCollection("successentryentity")) {
                // An entry is copied only if its id was chosen and its file is not among the
                // validation failures. For example, with chosen ids {1, 2} and entry 2's file
                // failing validation, only entry 1 is copied.
                if (!successEntryPkIdSet.contains(subTaskDyn.getLong("id"))) {
                    continue;
                }
                if (validFailFileIdSet.contains(subTaskDyn.getString("fileid"))) {
                    taskValidFailFileMap.put(subTaskDyn.getString("fileid"), validFailFileMap.get(subTaskDyn.getString("fileid")));
                    continue;
                }
                DynamicObject newSubTaskDyn = new DynamicObject(entryType);
                DynamicObjectUtils.copy(subTaskDyn, newSubTaskDyn, false);
                // Copied entries restart as unexecuted, whatever status they had in the completed
                // task.
                newSubTaskDyn.set("dealstatus", FileImportTaskDealStatusEnum.UN_EXECUTE.getStatus());
                successEntryCol.add(newSubTaskDyn);
            }
            // Each delete task receives the validation failures of its own chosen entries, and
            // filecount counts those entries, copied or failed.
            buildFailEntry(delTaskDyn, taskValidFailFileMap);
            delTaskDyn.set("hasfaildata", !taskValidFailFileMap.isEmpty());
            delTaskDyn.set("filecount", successEntryCol.size() + taskValidFailFileMap.size());
            delDynList.add(delTaskDyn);
            idList.add(newPkIdArr[i]);
        }
        if (CollectionUtils.isNotEmpty(delDynList)) {
            DynamicObject[] dynObjArr = (DynamicObject[]) fileImportTaskEntityService.save(delDynList.toArray(new DynamicObject[0]));
            // taskPkId holds only the first saved delete task's id.
            getOption().setVariableValue("taskPkId", dynObjArr[0].getString("id"));
        }
        // Written even when no task was complete, as "[]", which afterExecuteOperationTransaction
        // treats as nothing to do.
        getOption().setVariableValue("taskIdList", JSONArray.toJSONString(idList));
    }

    /**
     * Appends one fail entry per validation failure, with the message stored as big text, failtype
     * VALID_FAIL, rownum 0 and audit fields set to the current user and time. seq numbers the
     * entries from 1 in the map's iteration order, so two failures get seq 1 and 2.
     */
    private void buildFailEntry(DynamicObject delTaskDyn, Map<String, String> validFailFileMap) {
        DynamicObjectCollection failEntryCol = delTaskDyn.getDynamicObjectCollection("failentryentity");
        MainEntityType dataEntityType = (MainEntityType) delTaskDyn.getDataEntityType();
        Map<String, EntityType> entityTypeMap = dataEntityType.getAllEntities();
        EntityType entryType = entityTypeMap.get("failentryentity");
        long currUserId = RequestContext.get().getCurrUserId();
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        int i = 1;
        for (Map.Entry<String, String> failEntry : validFailFileMap.entrySet()) {
            DynamicObject failDyn = new DynamicObject(entryType);
            DynamicObjectUtils.setBigText(failDyn, "failmsg", failEntry.getValue());
            failDyn.set("failcreatetime", nowDateTime);
            failDyn.set("failmodifytime", nowDateTime);
            failDyn.set("failmodifier", currUserId);
            failDyn.set("failcreator", currUserId);
            failDyn.set("rownum", 0);
            failDyn.set("failtype", FileImportFailTypeEnum.VALID_FAIL.getValue());
            failDyn.set("seq", i++);
            failEntryCol.add(failDyn);
        }
        delTaskDyn.set("hasfaildata", true);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Only the "deletefile" operation queues a job.
        if (!StringUtils.equals(args.getOperationKey(), "deletefile")) {
            return;
        }
        // No delete job is generated when the operation as a whole did not succeed.
        if (!getOperationResult().isSuccess()) {
            return;
        }
        // These are the ids written by beginOperationTransaction; an empty list means no delete
        // task was created.
        List<Long> taskIdList = JSONArray.parseArray(getOption().getVariableValue("taskIdList"), Long.class);
        if (CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        // 生成删除任务
        fileImportFileOpApplicationService.generateFileDeleteJob(taskIdList);
    }
}
