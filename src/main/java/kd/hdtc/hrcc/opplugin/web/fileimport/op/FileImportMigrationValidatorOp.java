/*
 * Attaches FileImportMigrationSaveValidator to the operation and overrides nothing else, so all
 * other phases keep HDTCDataBaseOp behaviour.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hdtc.hrcc.opplugin.web.fileimport.validate.FileImportMigrationSaveValidator;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * @desc 大附件迁移工具-迁移任务数据-校验
 **/

public class FileImportMigrationValidatorOp extends HDTCDataBaseOp {
	@Override
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		eventArgs.addValidator(new FileImportMigrationSaveValidator());
	}
}
