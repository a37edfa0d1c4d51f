/*
 * Checks deleting files of import cache records: only records whose deal status is success may
 * have their file deleted. It queries the selected ids for id, fileuid, fileurl and dealstatus.
 * Any selected row that is not successful gets an error message naming the record's fileuid.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.validate;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 描述：导入缓存删除文件校验
 *
 */
public class FileImportMigrationDelFileValidator extends HDTCDataBaseValidator {
    private static Log LOG = LogFactory.getLog(FileImportMigrationDelFileValidator.class);
    private IFileImportCacheTEntityService fileImportCacheTEntityService = ServiceFactory.getService(IFileImportCacheTEntityService.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> migrationIdList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            migrationIdList.add(dataEntity.getDataEntity().getLong("id"));
        }
        // With nothing selected, no error is added.
        if (CollectionUtils.isEmpty(migrationIdList)) {
            return;
        }

        // 查询当前需要删除文件的导入缓存单据
        // 如果查询不到对应数据，直接错误提示
        List<DynamicObject> migrationDynList = fileImportCacheTEntityService.queryOriginalList("id,fileuid,fileurl,dealstatus"
                , new QFilter[]{new QFilter("id", "in", migrationIdList)});
        // Unlike the re-run check, finding none of the selected records throws, which aborts the
        // whole operation instead of marking rows.
        if (CollectionUtils.isEmpty(migrationDynList)) {
            throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DATA_ERROR.getInfo());
        }

        // Maps each record id to its fileuid for messages, keeping the first value on a duplicate
        // id.
        Map<Long, String> migrationIdVsUidMap = migrationDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("fileuid"), (key1, key2) -> key1));
        // Only records in success status are kept; for example, ids 1 and 2 with statuses success
        // and failed give {1: record 1}.
        Map<Long, DynamicObject> successDynMap = migrationDynList.stream().filter(dyn -> StringUtils.equals(dyn.getString("dealstatus"), FileImportMeditopeStatusEnum.SUCCESS.getStatus())).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (key1, key2) -> key1));


        // When no selected record succeeded, every row gets the error. The per-row loop below
        // would give the same result.
        if (ObjectUtils.isEmpty(successDynMap)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, MessageFormat.format(FileImportTipsEnum.MIGRATION_DELETE_DATA_SELECT_ERROR.getInfo(), migrationIdVsUidMap.get(dataEntity.getDataEntity().getLong("id"))));
            }
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Rows whose id is missing from the success map, whether not successful or not found,
            // get the error with their fileuid.
            if (!successDynMap.containsKey(dataEntity.getDataEntity().getLong("id"))) {
                // 当前导入缓存数据未执行成功
                addErrorMessage(dataEntity, MessageFormat.format(FileImportTipsEnum.MIGRATION_DELETE_DATA_SELECT_ERROR.getInfo(), migrationIdVsUidMap.get(dataEntity.getDataEntity().getLong("id"))));
            }
        }

    }


}
