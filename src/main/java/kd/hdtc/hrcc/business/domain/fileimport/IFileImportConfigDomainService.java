/*
 * Declares the lookups of import scene configurations and the re-validation of import cache data.
 * The caller supplies the map that collects each cache record's validation outcome, and gets the
 * preview results back as the return value.
 */
package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * 文件导入场景配置
 */
public interface IFileImportConfigDomainService {

    /**
     * @throws kd.hdtc.hrdbs.common.exception.HDTCBizException 配置不存在时
     */
    FileImportConfigBo getConfigBoById(long configId);

    /**
     * Set form of getConfigBoById; the configurations come back as one list.
     */
    List<FileImportConfigBo> getConfigInfoBoByIdSet(Set<Long> configIdSet);

    /**
     * 重新校验各实体的导入缓存数据, 每条数据的结果放入validFailSbMap(按缓存数据ID)
     *
     * @return 主实体编码 -> 预览结果
     */
    Map<String, FileImportPreviewResultBo> validFileImportPreviewResult(
        Map<String, List<DynamicObject>> entityMigrationDynMap, Map<Long, DynamicObject> subConfVsMigrationDynMap,
        List<FileImportConfigBo> fileImportConfigBoList, Map<Long, FileImportMigrationValidResultBean> validFailSbMap);
}
