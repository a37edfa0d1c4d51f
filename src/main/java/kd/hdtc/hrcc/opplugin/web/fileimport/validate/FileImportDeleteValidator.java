/*
 * Checks deleting already imported attachments from import tasks. The selected success-entry ids
 * come from the option variable successEntryPkIdList as a JSON array of longs. Selected entries
 * are grouped by field type, and each becomes a field-info object built from the task's config
 * sub-scenes. Each group goes to the field-deal service for its type, which returns per-file
 * validation beans. A task gets an error only when every bean fails. Files that fail are recorded
 * by file id and removed from the field-info map, and both maps are written back as JSON option
 * variables for the delete step.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.file.FileImportFieldDealServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 文件导入删除操作校验器
 */
public class FileImportDeleteValidator extends HDTCDataBaseValidator {

    private IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);

    @Override
    public void validate() {
        String successEntryPkIdListStr = getOption().getVariableValue("successEntryPkIdList");
        // The set holds success-entry primary key ids; entries whose id is absent are skipped.
        Set<Long> successEntryPkIdSet = new HashSet<>(JSONArray.parseArray(successEntryPkIdListStr, Long.class));
        ExtendedDataEntity[] dataEntitiesArr = getDataEntities();
        try {
            // These maps are created once outside the task loop. They gather the results of every
            // task handled so far, and are written to options only after all tasks.
            Map<String, String> validFailFileMap = new HashMap<>(16);
            Map<String, FileImportFileFieldInfoBo> fileImportFileFieldInfoBoMap = new HashMap<>(16);
            for (ExtendedDataEntity dataEntity : dataEntitiesArr) {
                DynamicObject taskDyn = dataEntity.getDataEntity();
                Map<String, List<DynamicObject>> fieldTypeSubTaskMap = new HashMap<>(10);
                // The cast gives access to the app id, which goes into each field-info object.
                BasedataEntityType dataEntityType = (BasedataEntityType)taskDyn.getDataEntityType();
                FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(taskDyn.getLong("config.id"));
                // 按子场景ID转MAP
                Map<Long, FileImportSubSceneBo> subSceneBoMap = fileImportConfigBo.getFileImportSubSceneList().stream().collect(Collectors.toMap(FileImportSubSceneBo::getSubSceneId, bo -> bo, (key1, key2) -> key1));
                // 先把当前选中的附件分类,入参字段类型=fieldtype，入参单据体分录按层级分组
                for (DynamicObject subTaskDyn : taskDyn.getDynamicObjectCollection("successentryentity")) {
                    if (!successEntryPkIdSet.contains(subTaskDyn.getLong("id"))) {
                        continue;
                    }
                    // Grouping by fieldtype lets one service call validate all entries of a type
                    // in a batch.
                    String fieldType = subTaskDyn.getString("fieldtype");
                    fieldTypeSubTaskMap.putIfAbsent(fieldType, new ArrayList<>(10));
                    fieldTypeSubTaskMap.get(fieldType).add(subTaskDyn);
                }

                // With no selected entry, the error is added and the next entity is checked.
                if (ObjectUtils.isEmpty(fieldTypeSubTaskMap)) {
                    addErrorMessage(dataEntity, FileImportTipsEnum.MIGRATION_NO_DEL_DATA_ERROR.getInfo());
                    continue;
                }

                List<FileImportDelValidBean> validBeanList = new ArrayList<>(10);
                // 处理已选中的附件
                for (Map.Entry<String, List<DynamicObject>> fieldTypeEntry : fieldTypeSubTaskMap.entrySet()) {
                    String fieldType = fieldTypeEntry.getKey();
                    List<DynamicObject> subTaskList = fieldTypeEntry.getValue();

                    // The field type string is mapped to an enum value, and that value chooses the
                    // service implementation.
                    FileFieldTypeEnum fileFieldTypeEnum = FileFieldTypeEnum.getBizModelTypeByLevel(fieldType);
                    List<FileImportFileFieldInfoBo> batchValidFieldInfoList = new ArrayList<>(10);
                    IFileFieldDealService fileFieldDealService = FileImportFieldDealServiceFactory.getServiceByType(fileFieldTypeEnum);
                    for (DynamicObject subDyn : subTaskList) {
                        FileImportFileFieldInfoBo fileImportFieldInfoBo = FileImportCommonUtils.getFileImportFieldInfoBo(subDyn, subSceneBoMap, dataEntityType.getAppId(), taskDyn.getPkValue());
                        // Keyed by the id of the first file in the info's list; a later info with
                        // the same file id replaces the earlier one.
                        fileImportFileFieldInfoBoMap.put(fileImportFieldInfoBo.getFileInfoList().get(0).getFileId(), fileImportFieldInfoBo);
                        fileImportFieldInfoBo.setImportSource(fileImportConfigBo.getImportSource());
                        batchValidFieldInfoList.add(fileImportFieldInfoBo);
                    }

                    if (CollectionUtils.isEmpty(batchValidFieldInfoList)) {
                        continue;
                    }

                    // Beans from all field types are collected so the all-failed test below covers
                    // the whole task.
                    validBeanList.addAll(fileFieldDealService.validDeleteFile(batchValidFieldInfoList));
                }

                List<FileImportDelValidBean> failBeanList = validBeanList.stream().filter(bean -> !bean.getSuccess()).collect(Collectors.toList());
                // An error is added only when every bean failed. For example, with 3 beans and 2
                // failures the task passes, but those 2 files are still recorded below. Messages
                // are joined as name,message with no separator between files.
                if (CollectionUtils.isNotEmpty(failBeanList) && validBeanList.size() == failBeanList.size()) {
                    StringBuilder errSb = new StringBuilder();
                    failBeanList.forEach(bean -> errSb.append(bean.getFileName()).append(",").append(bean.getErrMsg()));
                    addErrorMessage(dataEntity, errSb.toString());
                }
                // 未通过校验的文件
                failBeanList.forEach(bean -> {
                    validFailFileMap.put(bean.getFileId(), bean.getErrMsg());
                    fileImportFileFieldInfoBoMap.remove(bean.getFileId());
                });
            }
            getOption().setVariableValue("validFailFileMap", JSONObject.toJSONString(validFailFileMap));
            getOption().setVariableValue("fileImportFileFieldInfoBoMap", JSONObject.toJSONString( fileImportFileFieldInfoBoMap));

        } catch (Exception bizException) {
            // Any exception turns into a single error on the first data entity, and the option
            // variables are not written.
            addErrorMessage(getDataEntities()[0], bizException.getMessage());
        }
    }


}
