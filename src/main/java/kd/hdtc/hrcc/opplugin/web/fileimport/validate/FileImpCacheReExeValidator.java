/*
 * Checks a request to re-run import for import cache records. It loads the selected records with a
 * fixed field list and sorts them in initData into records in a failed status, grouped by entity
 * number. The failed records and their scene configs then go to the config domain service, which
 * runs a fresh preview validation and fills a result map keyed by record id. Rows not in a failed
 * status get an error. Failed rows get an error only when their re-validation result is
 * unsuccessful. The preview results and config list are stored as JSON option variables for later
 * steps of the same operation.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 描述：导入缓存重做执行导入任务校验
 *
 */
public class FileImpCacheReExeValidator extends HDTCDataBaseValidator {

    /**
     * Resolved once per validator instance through ServiceFactory; it is used both to load scene
     * configs and to run the preview validation.
     */
    private IFileImportConfigDomainService fileImportConfigDomainService = ServiceFactory.getService(IFileImportConfigDomainService.class);
    private IFileImportCacheTEntityService fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);
    private static Log LOG = LogFactory.getLog(FileImpCacheReExeValidator.class);
    /**
     * scececonf.id drives the config lookup, subsceneconf.id keys the map handed to preview
     * validation, fileentity.number groups records, dealstatus decides failure and fileuid names
     * the record in messages.
     */
    private static final String CACHE_TABLE_SELECT_PROPERTIES = "id,fileentity.number,subsceneconf.id,scececonf.id,bizdataide,filetask.id,fileurl,filename,uploadauthor.id,uploadauthor,uploadtime,filesuffix,size,fileuid,bizdataid,filetype,srcentitynum,srcfieldnum,srcuploadauthornum,srcbizdataid,maintaskid,errmsg,errmsg_tag,dealstatus,attachmentdesc";

    @Override
    public void validate() {
        // Collects the primary key of every selected row, so the cache table can be queried in one
        // IN filter.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> migrationIdList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            migrationIdList.add(dataEntity.getDataEntity().getLong("id"));
        }
        // With nothing selected, no error is added.
        if (CollectionUtils.isEmpty(migrationIdList)) {
            return;
        }

        // 查询当前需要重执行的导入缓存单据

        List<DynamicObject> migrationDynList = fileImportCacheTEntityService.queryOriginalList(CACHE_TABLE_SELECT_PROPERTIES, new QFilter[]{new QFilter("id", "in", migrationIdList)});
        // If none of the selected ids exist in the cache table, validation ends without adding any
        // error.
        if (CollectionUtils.isEmpty(migrationDynList)) {
            return;
        }

        // allMigrationDynMap holds every loaded record with an entity number, whatever its status,
        // and supplies fileuid for messages; a row it lacks names itself. failStatusDynMap holds
        // only failed records. entityMigrationDynMap groups the failed records by entity number, and
        // validPreviewMigrationDynList lists them in query order.
        Map<Long, DynamicObject> allMigrationDynMap = new HashMap<>(16);
        Map<Long, DynamicObject> failStatusDynMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> entityMigrationDynMap = new HashMap<>(16);
        List<DynamicObject> validPreviewMigrationDynList = new ArrayList<>(10);
        // 初始化数据,获取失败数据
        initData(migrationDynList, allMigrationDynMap, failStatusDynMap, entityMigrationDynMap, validPreviewMigrationDynList);

        // When no selected record is in a failed status, every row gets the select error and
        // preview validation is skipped entirely.
        if (failStatusDynMap.isEmpty()) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, MessageFormat.format(FileImportTipsEnum.MIGRATION_IMPORT_DATA_SELECT_ERROR.getInfo(), allMigrationDynMap.getOrDefault(dataEntity.getDataEntity().getLong("id"), dataEntity.getDataEntity()).getString("fileuid")));
            }
            return;
        }

        // Scene config ids are taken from all loaded records, not only the failed ones, so the
        // config list may include configs no failed record uses.
        Set<Long> subConfIdSet = migrationDynList.stream().map(dyn -> dyn.getLong("scececonf.id")).collect(Collectors.toSet());
        List<FileImportConfigBo> fileImportConfigBoList = fileImportConfigDomainService.getConfigInfoBoByIdSet(subConfIdSet);
        // Only failed records and their ids are passed in, so the result map can only hold entries
        // for failed records.
        Map<Long, FileImportMigrationValidResultBean> validFailSbMap = getValidResultBeanMap(validPreviewMigrationDynList, entityMigrationDynMap, fileImportConfigBoList, failStatusDynMap.keySet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject migrationDyn = dataEntity.getDataEntity();

            // The row is not in a failed status, so it gets the select error formatted with the
            // record's fileuid.
            if (!failStatusDynMap.containsKey(migrationDyn.getLong("id"))) {
                // 当前导入缓存数据正在执行导入任务中或执行成功
                addErrorMessage(dataEntity, MessageFormat.format(FileImportTipsEnum.MIGRATION_IMPORT_DATA_SELECT_ERROR.getInfo(), allMigrationDynMap.getOrDefault(dataEntity.getDataEntity().getLong("id"), dataEntity.getDataEntity()).getString("fileuid")));
            } else {
                // 当前导入缓存数据已经不符合导入要求,执行校验，并返回校验错误信息
                FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailSbMap.get(migrationDyn.getLong("id"));
                // A failed row with no result bean, or with a successful one, passes. Only an
                // explicit failure adds the message built from the bean's fileuid and collected
                // error text.
                if (fileImportMigrationValidResultBean != null && !fileImportMigrationValidResultBean.getSuccess()) {
                    addErrorMessage(dataEntity, MessageFormat.format(FileImportTipsEnum.MIGRATION_HAS_NO_DATA.getInfo(), fileImportMigrationValidResultBean.getFileUid(), fileImportMigrationValidResultBean.getErrMsgSb().toString()));
                }
            }
        }
    }

    /**
     * 初始化数据,获取导入缓存单失败数据、entityMigrationDynMap
     */
    private void initData(List<DynamicObject> migrationDynList, Map<Long, DynamicObject> allMigrationDynMap, Map<Long, DynamicObject> failStatusDynMap, Map<String, List<DynamicObject>> entityMigrationDynMap, List<DynamicObject> validPreviewMigrationDynList) {
        // Exactly two statuses count as failed and eligible for re-run: failed during pre-import
        // validation, and failed.
        ImmutableSet<String> failStatusSet = ImmutableSet.of(FileImportMeditopeStatusEnum.UN_IMPORT_VALID_FAIL.getStatus(), FileImportMeditopeStatusEnum.FAIL.getStatus());
        for (DynamicObject migrationDyn : migrationDynList) {
            // A record also needs a non-empty entity number. Failed records without one end up in
            // neither map, so validate treats them as not failed.
            if (failStatusSet.contains(migrationDyn.getString("dealstatus")) && StringUtils.isNotEmpty(migrationDyn.getString("fileentity.number"))) {
                failStatusDynMap.put(migrationDyn.getLong("id"), migrationDyn);
                validPreviewMigrationDynList.add(migrationDyn);
                // 按照实体分组导入缓存
                String entityNumber = migrationDyn.getString("fileentity.number");
                // putIfAbsent followed by get appends each record to its entity's list. For
                // example, records 1 and 2 with entity number E produce {E: [1, 2]}.
                entityMigrationDynMap.putIfAbsent(entityNumber, new ArrayList<>(10));
                entityMigrationDynMap.get(entityNumber).add(migrationDyn);
            }
            if (StringUtils.isNotEmpty(migrationDyn.getString("fileentity.number"))) {
                allMigrationDynMap.put(migrationDyn.getLong("id"), migrationDyn);
            }
        }

    }

    /**
     * 返回校验错误信息
     */
    private Map<Long, FileImportMigrationValidResultBean> getValidResultBeanMap(List<DynamicObject> migrationDynList, Map<String, List<DynamicObject>> entityMigrationDynMap, List<FileImportConfigBo> fileImportConfigBoList, Set<Long> validMigrationDynIdSet) {
        // If any input is empty, an empty map is returned, so no failed row gets a re-validation
        // error.
        if (CollectionUtils.isEmpty(migrationDynList) || ObjectUtils.isEmpty(entityMigrationDynMap) || CollectionUtils.isEmpty(fileImportConfigBoList) || CollectionUtils.isEmpty(validMigrationDynIdSet)) {
            return new HashMap<>();
        }
        Map<Long, FileImportMigrationValidResultBean> validFailSbMap = new HashMap<>(16);
        try {
            // Keyed by sub-scene config id, keeping the first record when several share one. For
            // example, records 1 and 2 both with sub-scene 7 give {7: record 1}.
            Map<Long, DynamicObject> subConfVsMigrationDynMap = migrationDynList.stream().filter(dyn -> validMigrationDynIdSet.contains(dyn.getLong("id"))).collect(Collectors.toMap(dyn -> dyn.getLong("subsceneconf.id"), dyn -> dyn, (key1, key2) -> key1));
            // validFailSbMap is filled by the service as an output parameter, and validate later
            // reads it by cache record id.
            Map<String, FileImportPreviewResultBo> fileImportPreviewResultBoMap = fileImportConfigDomainService.validFileImportPreviewResult(entityMigrationDynMap, subConfVsMigrationDynMap, fileImportConfigBoList, validFailSbMap);
            // Both values are serialized with fastjson into option variables, so later plugins of
            // the operation can reuse them without querying again.
            getOption().setVariableValue("fileImportPreviewResultBoMap", JSONObject.toJSONString(fileImportPreviewResultBoMap));
            getOption().setVariableValue("fileImportConfigBoList", JSONArray.toJSONString(fileImportConfigBoList));
            return validFailSbMap;
        } catch (Exception exception) {
            LOG.error("getValidResultBeanMap,is,err.", exception);
            throw new HDTCBizException(exception.getMessage());
        }
    }

}
