/*
 * Static helpers that read and write import tasks and import cache records without keeping any
 * state. They append success and fail entries to a task, close a task according to its fail
 * entries, copy page-edited fields between cache records, and turn configuration and preview data
 * into the objects that other steps use.
 */
package kd.hdtc.hrcc.business.common.utils.fileimport;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.common.enums.FileImportFailTypeEnum;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 文件导入公共方法
 */
public class FileImportCommonUtils {
    /**
     * 导入缓存数据页面上可编辑的字段
     */
    private static final String[] PAGE_EDIT_FIELDS =
        {"srcfieldnum", "srcbizdataid", "bizdataid", "srcuploadauthornum", "attachmentdesc"};

    /**
     * Copies only the five page-editable fields; every other field of the target keeps its value.
     */
    public static void copySpecifiedFromDyn(DynamicObject srcDyn, DynamicObject targetDyn) {
        for (String field : PAGE_EDIT_FIELDS) {
            targetDyn.set(field, srcDyn.get(field));
        }
    }

    /**
     * An empty list changes nothing.
     */
    public static void setMigrationDynMainTaskId(List<DynamicObject> migrationDynList, long mainTaskId) {
        migrationDynList.forEach(dyn -> dyn.set("maintaskid", mainTaskId));
    }

    /**
     * 取配置主实体的预览结果; Map的值从JSON解析而来时是JSONObject
     */
    public static FileImportPreviewResultBo getFileImportPreviewResultBo(FileImportConfigBo fileImportConfigBo,
        Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap) {
        // Returns null when either argument is null.
        if (fileImportConfigBo == null || fileImportPreviewResultBoMap == null) {
            return null;
        }
        // Read through a raw Map because, when the map was parsed from JSON, the value is a
        // JSONObject and a typed get would throw ClassCastException. The JSON round trip below
        // turns either form into a FileImportPreviewResultBo.
        Object previewResult = ((Map<?, ?>) fileImportPreviewResultBoMap).get(fileImportConfigBo.getMainEntityNumber());
        // Null when the main entity number has no preview result.
        return previewResult == null ? null
            : JSON.parseObject(JSON.toJSONString(previewResult), FileImportPreviewResultBo.class);
    }

    /**
     * 由任务的成功分录构建附件字段信息
     */
    public static FileImportFileFieldInfoBo getFileImportFieldInfoBo(DynamicObject subTaskDyn,
        Map<Long, FileImportSubSceneBo> subSceneBoMap, String appId, Object taskPkId) {
        // Only the entry's fileid, filename and fileurl are used. The result holds exactly one
        // file, which validDeleteFile reads with get(0).
        FileImportAttachmentInfo fileInfo = new FileImportAttachmentInfo();
        fileInfo.setFileId(subTaskDyn.getString("fileid"));
        fileInfo.setFileName(subTaskDyn.getString("filename"));
        fileInfo.setFileUrl(subTaskDyn.getString("fileurl"));
        FileImportFileFieldInfoBo fieldInfoBo = new FileImportFileFieldInfoBo();
        fieldInfoBo.setFileInfoList(Collections.singletonList(fileInfo));
        return fieldInfoBo;
    }

    /**
     * 子场景的附件字段类型; 无配置或子场景时为null
     */
    public static String getFieldType(FileImportConfigBo fileImportConfigBo, long subSceneId) {
        if (fileImportConfigBo == null) {
            return null;
        }
        // The first sub-scene with the given id wins; the result is null when none matches.
        return fileImportConfigBo.getFileImportSubSceneList().stream().filter(bo -> bo.getSubSceneId() == subSceneId)
            .map(FileImportSubSceneBo::getFieldType).findFirst().orElse(null);
    }

    /**
     * 给任务加一条导入缓存数据的成功分录
     */
    public static DynamicObject addSuccessEntry(DynamicObject taskDyn, DynamicObject migrationDyn, String fieldType,
        String dealStatus) {
        // fileid is taken from the cache record's fileuid, and deleteTaskFiles relies on this to
        // find the cache record again.
        DynamicObject entryDyn = taskDyn.getDynamicObjectCollection("successentryentity").addNew();
        entryDyn.set("fileid", migrationDyn.getString("fileuid"));
        entryDyn.set("filename", migrationDyn.getString("filename"));
        entryDyn.set("fileurl", migrationDyn.getString("fileurl"));
        entryDyn.set("fieldtype", fieldType);
        // subsceneconf.id reads the id of the referenced sub-scene configuration.
        entryDyn.set("subscene", migrationDyn.getLong("subsceneconf.id"));
        entryDyn.set("bizdataid", migrationDyn.getLong("bizdataid"));
        entryDyn.set("dealstatus", dealStatus);
        return entryDyn;
    }

    /**
     * 给任务加一条失败分录
     */
    public static void addFailEntry(DynamicObject taskDyn, String failMsg, FileImportFailTypeEnum failType) {
        DynamicObjectCollection failEntryCol = taskDyn.getDynamicObjectCollection("failentryentity");
        DynamicObject failDyn = failEntryCol.addNew();
        // The creator and modifier are both the current user, and both times share one timestamp.
        long currUserId = RequestContext.get().getCurrUserId();
        Date nowDateTime = DateTimeUtils.getNowDateTime();
        DynamicObjectUtils.setBigText(failDyn, "failmsg", failMsg);
        failDyn.set("failtype", failType.getValue());
        // Entries added here carry row number 0.
        failDyn.set("rownum", 0);
        // seq is the collection size after addNew, so numbering starts at 1: the third fail entry
        // gets 3.
        failDyn.set("seq", failEntryCol.size());
        failDyn.set("failcreator", currUserId);
        failDyn.set("failmodifier", currUserId);
        failDyn.set("failcreatetime", nowDateTime);
        failDyn.set("failmodifytime", nowDateTime);
    }

    /**
     * 任务处理完成; 有失败分录时标记有失败数据
     */
    public static void completeTask(DynamicObject taskDyn) {
        taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.COMPLETE.getStatus());
        // Counts every fail entry on the task, including any it already had before this run.
        taskDyn.set("hasfaildata", !taskDyn.getDynamicObjectCollection("failentryentity").isEmpty());
        taskDyn.set("modifytime", DateTimeUtils.getNowDateTime());
    }
}
