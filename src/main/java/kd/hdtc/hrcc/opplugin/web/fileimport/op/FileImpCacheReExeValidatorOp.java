/*
 * Registers FileImpCacheReExeValidator on the operation, so the selected cache rows are validated
 * by it before the transaction steps run.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hdtc.hrcc.opplugin.web.fileimport.validate.FileImpCacheReExeValidator;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * 文件导入缓存重导op校验器
 */
public class FileImpCacheReExeValidatorOp extends HDTCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new FileImpCacheReExeValidator());
    }


}
