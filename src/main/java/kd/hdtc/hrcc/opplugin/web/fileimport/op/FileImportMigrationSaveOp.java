/*
 * Handles "save" for migration records without the platform's default persistence. When any page
 * record carries a file uid, it loads the stored records with those uids, copies only the
 * page-editable fields onto them, and backfills a missing business id from a numeric source id
 * before saving them. If the option variable "is_not_migration_data" is present, or nothing is
 * found, the page records themselves are the copy target. When no record has a file uid, the page
 * records are saved unchanged.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * @desc 大附件迁移工具-迁移任务数据-保存
 **/

public class FileImportMigrationSaveOp extends HDTCDataBaseOp {
	private IFileImportCacheTEntityService fileImportCacheTEntityService =
			ServiceFactory.getService(IFileImportCacheTEntityService.class);
	/**
	 * Used with String.matches, so the whole value must be digits: "00123" matches and parses to
	 * 123, while "-5" and "12a" do not.
	 */
	private static final String REGEX = "[0-9]+";

	/**
	 * 点击保存时候, 不能进入数据库事务中
	 *
	 * @param args
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		// The cancel flag leaves persistence to the explicit save calls in
		// endOperationTransaction.
		args.setCancelOperation(true);
	}

	/**
	 * 执行操作事务
	 *
	 * @param args
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs event) {
		OperateOption option = this.getOption();
		try {
			// Any other operation key returns without saving anything.
			if (!StringUtils.equals(event.getOperationKey(), "save")) {
				return;
			}
			DynamicObject[] dynArr = event.getDataEntities();
			Set<String> fileUidSet = new HashSet<>(16);
			Map<Long, DynamicObject> migrationDynMap = new HashMap<>(16);
			for (DynamicObject migrationDyn : dynArr) {
				// Keyed by id so each stored record can find its page counterpart; with duplicate
				// ids the last one wins.
				migrationDynMap.put(migrationDyn.getLong("id"), migrationDyn);
				if (StringUtils.isNotEmpty(migrationDyn.getString("fileuid"))) {
					fileUidSet.add(migrationDyn.getString("fileuid"));
				}
			}
			// 存在文件uid时, 基于库中的迁移数据更新
			if (!CollectionUtils.isEmpty(fileUidSet)) {
				DynamicObject[] oldMigrationDynArr = dynArr;
				// Only the presence of the variable is checked, not its value.
				if (!option.getVariables().containsKey("is_not_migration_data")) {
					DynamicObject[] queryDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
						new QFilter[] {new QFilter("fileuid", "in", fileUidSet),});
					// An empty query result falls back to the page records as the copy target.
					if (!ObjectUtils.isEmpty(queryDynArr)) {
						oldMigrationDynArr = queryDynArr;
					}
				}
				for (DynamicObject oldDyn : oldMigrationDynArr) {
					// 前端保存数据时只更新页面能操作的字段
					FileImportCommonUtils.copySpecifiedFromDyn(migrationDynMap.get(oldDyn.getLong("id")), oldDyn);

					// 业务ID为空或为0时, 用数字形式的源业务ID回填
					String srcBizDataId = oldDyn.getString("srcbizdataid");
					String oldBizDataIdStr = oldDyn.getString("bizdataid");
					// For example, a bizdataid of "0" with a srcbizdataid of "1024" sets bizdataid
					// to 1024; a non-numeric source id leaves the field unchanged.
					if ((StringUtils.isEmpty(oldBizDataIdStr) || StringUtils.equals("0", oldBizDataIdStr)) && srcBizDataId.matches(REGEX)) {
						oldDyn.set("bizdataid", Long.parseLong(srcBizDataId));
					}
				}
				// 执行保存
				fileImportCacheTEntityService.save(oldMigrationDynArr);
			} else {
				fileImportCacheTEntityService.save(dynArr);
			}
		} catch (Exception e) {
			// Every failure surfaces as HDTCBizException with only the original message.
			throw new HDTCBizException(e.getMessage());
		}
	}
}
