/*
 * Binds the same hrcc_fileimporttask entity as FileImportTaskEntityServiceImpl behind a separate
 * interface, so both services read and write the same records.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityService;

public class FileImportTaskOpEntityServiceImpl extends BaseEntityService implements IFileImportTaskOpEntityService {

    public FileImportTaskOpEntityServiceImpl() {
        super("hrcc_fileimporttask");
    }
}
