/*
 * Handles the "delatt" (delete attachments) operation for migration records in two phases. In
 * endOperationTransaction it reloads the selected cache records, groups them by entity number,
 * builds one delete task per entity with a pre-generated id, and saves both the tasks and the
 * records. It then passes the new task ids to the after-transaction phase as the "taskIdList"
 * option variable. afterExecuteOperationTransaction reads that variable, reloads the records
 * linked to those ids, generates the file delete jobs and marks the records as executing. The
 * second phase depends on the variable written by the first, so their order matters.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.application.fileimport.IFileImportFileOpApplicationService;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.common.utils.fileimport.FileImportCommonUtils;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportMigrationDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportCacheTEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.common.enums.FileImportMeditopeStatusEnum;
import kd.hdtc.hrcc.opplugin.web.fileimport.validate.FileImportMigrationDelFileValidator;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * @desc 大附件迁移工具-迁移任务数据-批量删除
 **/

public class FileImportMigrationDelFileOp extends HDTCDataBaseOp {
	/**
	 * Resolved once per plugin instance; the cache service both reads and writes the migration
	 * records in both phases.
	 */
	private IFileImportCacheTEntityService fileImportCacheTEntityService =
			ServiceFactory.getService(IFileImportCacheTEntityService.class);
	private IFileImportConfigDomainService fileImportConfigDomainService =
			ServiceFactory.getService(IFileImportConfigDomainService.class);
	private IFileImportMigrationDomainService fileImportMigrationDomainService =
			ServiceFactory.getService(IFileImportMigrationDomainService.class);
	private final IFileImportTaskEntityService fileImportTaskEntityService =
			ServiceFactory.getService(IFileImportTaskEntityService.class);
	private IFileImportFileOpApplicationService fileImportFileOpApplicationService =
			ServiceFactory.getService(IFileImportFileOpApplicationService.class);

	/**
	 * 添加事务开始之前的校验规则
	 *
	 * @param eventArgs
	 */
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		// The validator's checks apply to the selected rows before either transaction hook below
		// does its work.
		eventArgs.addValidator(new FileImportMigrationDelFileValidator());
	}

	/**
	 * 点击删除附件时候, 不能进入数据库事务中
	 *
	 * @param args
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		// With the cancel flag set, the records and tasks are persisted only by the explicit save
		// calls in endOperationTransaction.
		args.setCancelOperation(true);
	}

	/**
	 * 执行操作事务
	 *
	 * @param args
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		// Any failure, including the no-data case below, is rethrown as HDTCBizException carrying
		// only the original message.
		try {
			if (StringUtils.equals(args.getOperationKey(), "delatt")) {
				DynamicObject[] dynArr = args.getDataEntities();
				// Only the ids are taken from the page; the records are reloaded by id so grouping
				// and task building use stored field values.
				List<Long> pkIdList = Arrays.stream(dynArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());

				// 原始迁移数据
				DynamicObject[] dbMigrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
					new QFilter[] {new QFilter("id", "in", pkIdList),});
				// Tasks are matched through their successentryentity rows, not their own ids, so
				// these filetask ids act as entry ids in the task query below.
				List<Long> subTaskIdList =
						Arrays.stream(dbMigrationDynArr).map(dyn -> dyn.getLong("filetask.id")).collect(Collectors.toList());
				// Each distinct entity number becomes one delete task; for example, five records
				// split three under entity A and two under B give two groups and two tasks.
				Map<String, List<DynamicObject>> entityMigrationMap =
						Arrays.stream(dbMigrationDynArr).collect(Collectors.groupingBy(dyn -> dyn.getString("fileentity.number")));
				// The set drops duplicates, so records sharing a scene config cause one config
				// lookup.
				Set<Long> subConfIdSet = Arrays.stream(dbMigrationDynArr).map(dyn -> dyn.getLong("scececonf.id")).collect(Collectors.toSet());
				List<FileImportConfigBo> fileImportConfigBoList = fileImportConfigDomainService.getConfigInfoBoByIdSet(subConfIdSet);
				// 原始任务信息
				DynamicObject[] oldTaskDynArr = fileImportTaskEntityService.loadDynamicObjectArray(
					new QFilter[] {new QFilter("successentryentity.id", "in", subTaskIdList),});

				// 循环操作
				Map<String, FileImportConfigBo> entityConfMap =
						fileImportConfigBoList.stream().collect(Collectors.toMap(FileImportConfigBo::getMainEntityNumber, bo -> bo, (key1, key2) -> key1));
				// Initial capacity only; both lists grow with the number of groups that produce a
				// task.
				List<DynamicObject> taskDynList = new ArrayList<>(10);
				List<Long> taskIdList = new ArrayList<>(10);
				// map<任务ID,任务>
				Map<Long, DynamicObject> oldTaskMap = Arrays.stream(oldTaskDynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (key1, key2) -> key1));
				// One timestamp is shared by every task built in this call.
				Date nowDateTime = DateTimeUtils.getNowDateTime();
				// 预先获取一批ID用来给mainTaskId赋值
				long[] taskIdArr = DB.genGlobalLongIds(entityMigrationMap.size());
				// i advances only when a group yields a task; taskIdArr has one id per group, so
				// it cannot overrun.
				int i = 0;
				for (Map.Entry<String, List<DynamicObject>> entityMigrationEntry : entityMigrationMap.entrySet()) {
					String entityNumber = entityMigrationEntry.getKey();
					// 获取实体对应的迁移任务数据, 通过第一条数据获取mainTaskId
					List<DynamicObject> oldMigrationDynList = entityMigrationMap.get(entityNumber);
					if (CollectionUtils.isEmpty(oldMigrationDynList)) {
						continue;
					}
					// maintaskid is read from the first record before the new id is assigned
					// below; if no loaded task matches, null is passed to buildDelTaskDyn.
					DynamicObject oldTaskDyn = oldTaskMap.get(oldMigrationDynList.get(0).getLong("maintaskid"));
					List<DynamicObject> entityFileDynList = entityMigrationEntry.getValue();
					if (CollectionUtils.isEmpty(entityFileDynList)) {
						continue;
					}
					// 设置先前获取的taskId
					FileImportCommonUtils.setMigrationDynMainTaskId(entityFileDynList, taskIdArr[i++]);
					// 构建迁移删除任务
					DynamicObject taskDyn = fileImportMigrationDomainService.buildDelTaskDyn(entityConfMap.get(entityNumber), entityFileDynList, nowDateTime, oldTaskDyn);
					taskDynList.add(taskDyn);
					// The errmsg change is held in memory until the record save below.
					entityFileDynList.forEach(dyn -> DynamicObjectUtils.setBigTextEmpty(dyn, "errmsg"));
					// The id of the built task is kept, so the after-transaction phase can find
					// its records.
					taskIdList.add(taskDyn.getLong("id"));
				}

				// 执行保存
				if (CollectionUtils.isEmpty(taskDynList)) {
					throw new HDTCBizException(FileImportTipsEnum.MIGRATION_NO_DEL_DATA_ERROR.getInfo());
				}
				// Tasks are saved before the records that refer to them.
				fileImportTaskEntityService.save(taskDynList.toArray(new DynamicObject[0]));
				fileImportCacheTEntityService.save(dbMigrationDynArr);
				// The list crosses from this phase to afterExecuteOperationTransaction only
				// through this option variable.
				getOption().setVariableValue("taskIdList", JSONArray.toJSONString(taskIdList));
			}
		} catch (Exception exception) {
			throw new HDTCBizException(exception.getMessage());
		}
	}

	/**
	 * 提交事务之后, 生成文件删除任务并将迁移数据置为执行中
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		if (StringUtils.equals(args.getOperationKey(), "delatt")) {
			// If the variable is absent or holds an empty array, the method returns without
			// generating jobs.
			List<Long> taskIdList = JSONArray.parseArray(this.getOption().getVariableValue("taskIdList"), Long.class);
			if (CollectionUtils.isEmpty(taskIdList)) {
				return;
			}
			// Only records whose maintaskid equals one of the saved task ids are found here.
			DynamicObject[] migrationDynArr = fileImportCacheTEntityService.loadDynamicObjectArray(
				new QFilter[] {new QFilter("maintaskid", "in", taskIdList),});
			// With no linked records there is nothing to mark, so no delete job is generated
			// either.
			if (ObjectUtils.isEmpty(migrationDynArr)) {
				return;
			}
			// Jobs are generated before the status change; if this call throws, the records keep
			// their previous deal status.
			fileImportFileOpApplicationService.generateFileDeleteJob(taskIdList);
			for (DynamicObject migrationDyn : migrationDynArr) {
				// The status change stays in memory until the save that follows the loop.
				migrationDyn.set("dealstatus", FileImportMeditopeStatusEnum.EXECUTING.getStatus());
			}
			fileImportCacheTEntityService.save(migrationDynArr);
		}
	}
}
