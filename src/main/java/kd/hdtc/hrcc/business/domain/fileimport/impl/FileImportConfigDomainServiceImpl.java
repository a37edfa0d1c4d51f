/*
 * Loads file-import scene configurations from the hrcc_fileimportconfig entity and turns each
 * record, with its subsceneentry rows, into a FileImportConfigBo holding a list of
 * FileImportSubSceneBo. getConfigBoById narrows the set-based loader to one id and turns an empty
 * result into a business exception. validFileImportPreviewResult does not validate rows itself.
 * For each main entity it hands the rows to the migration domain service, which fills the shared
 * result map, then reads that map back to count passes and failures.
 */
package kd.hdtc.hrcc.business.domain.fileimport.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportSubSceneBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

public class FileImportConfigDomainServiceImpl implements IFileImportConfigDomainService {
    /**
     * One entity service bound to the config entity, created with the instance and used by every
     * load in this class.
     */
    private final IBaseEntityService configEntityService =
        CommonEntityServiceFactory.getEntityService("hrcc_fileimportconfig");

    @Override
    public FileImportConfigBo getConfigBoById(long configId) {
        // The set loader returns an empty list for an id that matches no record, so this exception
        // is the only not-found signal. Otherwise the first element is returned.
        List<FileImportConfigBo> configBoList = getConfigInfoBoByIdSet(Collections.singleton(configId));
        if (configBoList.isEmpty()) {
            throw new HDTCBizException(FileImportTipsEnum.CONFIG_NOT_EXIST.getInfo());
        }
        return configBoList.get(0);
    }

    @Override
    public List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIdSet) {
        // Capacity comes from the requested ids. The list can be shorter when some ids match no
        // record, and its order follows the query result, not the set.
        List<FileImportConfigBo> configBoList = new ArrayList<>(configIdSet.size());
        for (DynamicObject configDyn : configEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", configIdSet)})) {
            FileImportConfigBo configBo = new FileImportConfigBo();
            configBo.setId(configDyn.getLong("id"));
            configBo.setConfigNumber(configDyn.getString("number"));
            configBo.setMainEntityNumber(configDyn.getString("mainentity"));
            configBo.setImportSource(configDyn.getString("importsource"));
            // Each config gets its own list filled from its subsceneentry rows. A config with no
            // rows gets an empty list rather than null, so callers can stream it directly.
            List<FileImportSubSceneBo> subSceneBoList = new ArrayList<>(10);
            for (DynamicObject subSceneDyn : configDyn.getDynamicObjectCollection("subsceneentry")) {
                FileImportSubSceneBo subSceneBo = new FileImportSubSceneBo();
                // The sub-scene id is the entry row's id. Validation later writes it onto a
                // migration row's subsceneconf field.
                subSceneBo.setSubSceneId(subSceneDyn.getLong("id"));
                subSceneBo.setFieldNumber(subSceneDyn.getString("fieldnumber"));
                subSceneBo.setFieldType(subSceneDyn.getString("fieldtype"));
                subSceneBoList.add(subSceneBo);
            }
            configBo.setFileImportSubSceneList(subSceneBoList);
            configBoList.add(configBo);
        }
        return configBoList;
    }

    @Override
    public Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(
        Map<String, List<DynamicObject>> entityMigrationDynMap, Map<Long, DynamicObject> subConfVsMigrationDynMap,
        List<FileImportConfigBo> fileImportConfigBoList, Map<Long, FileImportMigrationValidResultBean> validFailSbMap) {
        IFileImportMigrationDomainService migrationDomainService =
            ServiceFactory.getService(IFileImportMigrationDomainService.class);
        Map<String, FileImportPreviewResultBo> previewResultBoMap = new HashMap<>(16);
        for (Map.Entry<String, List<DynamicObject>> entityMigrationEntry : entityMigrationDynMap.entrySet()) {
            List<DynamicObject> migrationDynList = entityMigrationEntry.getValue();
            // This call must come before the count. It stores one result bean per row id in
            // validFailSbMap, and the filter below looks up every row's id there.
            migrationDomainService.validMigrationDynList(migrationDynList, validFailSbMap);
            // Example: 5 rows where getSuccess is false for 2 beans give successCount 3 and
            // failCount 5 - 3 = 2.
            int successCount = (int) migrationDynList.stream()
                .filter(dyn -> validFailSbMap.get(dyn.getLong("id")).getSuccess()).count();
            FileImportPreviewResultBo previewResultBo = new FileImportPreviewResultBo();
            previewResultBo.setMainEntityNumber(entityMigrationEntry.getKey());
            previewResultBo.setSuccessCount(successCount);
            previewResultBo.setFailCount(migrationDynList.size() - successCount);
            // One preview result per input key, stored under the same main-entity number.
            previewResultBoMap.put(entityMigrationEntry.getKey(), previewResultBo);
        }
        return previewResultBoMap;
    }
}
