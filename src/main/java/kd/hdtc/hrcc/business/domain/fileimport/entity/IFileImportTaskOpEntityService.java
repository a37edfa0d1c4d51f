package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 文件导入任务实体服务(导入向导)
 */
public interface IFileImportTaskOpEntityService extends IBaseEntityService {
}
