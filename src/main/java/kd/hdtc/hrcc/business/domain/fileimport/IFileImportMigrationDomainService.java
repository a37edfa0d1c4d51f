package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.common.model.fileimport.FileImportMigrationValidResultBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportPreviewResultBo;

/**
 * 导入缓存(迁移)数据
 */
public interface IFileImportMigrationDomainService {

    /**
     * 校验导入缓存数据: 子场景, 业务数据, 文件; 每条数据的结果放入validFailSbMap(按缓存数据ID)
     */
    void validMigrationDynList(List<DynamicObject> migrationDynList,
        Map<Long, FileImportMigrationValidResultBean> validFailSbMap);

    /**
     * 构建重新执行的导入任务, 主键为数据上的maintaskid; 无配置或预览结果时返回null
     */
    DynamicObject buildTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> migrationDynList,
        FileImportPreviewResultBo fileImportPreviewResultBo);

    /**
     * 构建删除任务, 主键为数据上的maintaskid, 有原任务时以其单头为准
     */
    DynamicObject buildDelTaskDyn(FileImportConfigBo fileImportConfigBo, List<DynamicObject> migrationDynList,
        Date nowDateTime, DynamicObject oldTaskDyn);
}
