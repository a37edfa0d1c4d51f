package kd.hdtc.hrcc.business.domain.fileimport.entity;

import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 文件导入任务实体服务(任务列表)
 */
public interface IFileImportTaskEntityService extends IBaseEntityService {
}
