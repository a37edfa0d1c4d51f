/*
 * Checks saving import cache records. It assigns primary keys to new records before validation, so
 * the migration domain service can report results keyed by record id. Each row whose result bean
 * is not successful gets that bean's collected error text.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 描述：导入缓存保存校验
 *
 */
public class FileImportMigrationSaveValidator extends HDTCDataBaseValidator {
    private static Log LOG = LogFactory.getLog(FileImportMigrationSaveValidator.class);
    private IFileImportMigrationDomainService fileImportMigrationDomainService = ServiceFactory.getService(IFileImportMigrationDomainService.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<DynamicObject> migrationDynList = new ArrayList<>(10);

        // One global id is generated per entity up front, so idArr[i] lines up with row i. Ids of
        // rows that already have one are simply not used.
        long[] idArr = DB.genGlobalLongIds(dataEntities.length);

        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject dyn = dataEntity.getDataEntity();
            // 新数据预先分配主键
            if (dyn.getLong("id") == 0L) {
                dyn.set("id", idArr[i]);
            }
            migrationDynList.add(dyn);
        }

        Map<Long, FileImportMigrationValidResultBean> validFailSbMap = new HashMap<>(16);
        // The service fills validFailSbMap as an output parameter, keyed by record id.
        fileImportMigrationDomainService.validMigrationDynList(migrationDynList, validFailSbMap);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject migrationDyn = dataEntity.getDataEntity();

            // Each row's result is read by the id that was set above.
            FileImportMigrationValidResultBean fileImportMigrationValidResultBean = validFailSbMap.get(migrationDyn.getLong("id"));
            if (!fileImportMigrationValidResultBean.getSuccess()) {
                addErrorMessage(dataEntity, fileImportMigrationValidResultBean.getErrMsgSb().toString());
            }

        }
    }
}
