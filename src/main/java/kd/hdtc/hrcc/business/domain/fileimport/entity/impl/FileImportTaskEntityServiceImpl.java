/*
 * Entity service bound to hrcc_fileimporttask, whose records hold the success and fail entries.
 * Its behavior is inherited from BaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityService;

public class FileImportTaskEntityServiceImpl extends BaseEntityService implements IFileImportTaskEntityService {

    public FileImportTaskEntityServiceImpl() {
        super("hrcc_fileimporttask");
    }
}
