/*
 * Entity service bound to hrcc_fileimportcache, the import cache records. Its only code is the
 * constructor, so all loading and saving comes from BaseEntityService.
 */
package kd.hdtc.hrcc.business.domain.fileimport.entity.impl;

import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrdbs.business.entity.BaseEntityService;

public class FileImportCacheTEntityServiceImpl extends BaseEntityService implements IFileImportCacheTEntityService {

    public FileImportCacheTEntityServiceImpl() {
        super("hrcc_fileimportcache");
    }
}
