/*
 * Starts an import task. Before the transaction, when a tab index is present, it marks the task as
 * validating, assigns a coded number that also serves as the name, and records the file count and
 * the selected scene config, then saves it. Without a tab index it cancels the operation. After
 * the transaction, if the operation result is successful, it parses the zip and Excel file
 * descriptions from option variables and hands processing to a thread pool. The caller must supply
 * "selectscene" and "fileImportExcelTempBeanList" for both phases.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportTaskDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskOpEntityService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.common.enums.FileImportTaskDealStatusEnum;
import kd.hdtc.hrcc.opplugin.web.fileimport.validate.FileImportStartImpValidator;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

/**
 * @desc 文件导入-任务开始
 */

public class FileImportTaskStartOp extends HDTCDataBaseOp {
	private final IFileImportTaskDomainService fileImportTaskDomainService =
			ServiceFactory.getService(IFileImportTaskDomainService.class);
	private IFileImportTaskOpEntityService fileImportTaskOpEntityService =
			ServiceFactory.getService(IFileImportTaskOpEntityService.class);

	/**
	 * 添加事务开始之前的校验规则
	 *
	 * @param eventArgs
	 */
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		eventArgs.addValidator(new FileImportStartImpValidator());
	}

	/**
	 * 事务开始之前
	 *
	 * @param args
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] dataEntityArr = args.getDataEntities();
		// Only the first data entity is treated as the task.
		DynamicObject taskDyn = dataEntityArr[0];
		OperateOption option = this.getOption();
		// Parsed before the tab check, so it is read even when the operation is then cancelled;
		// its size becomes filecount.
		List<FileImportExcelTempBean> fileImportExcelTempBeanList = JSONArray.parseArray(
			getOption().getVariableValue("fileImportExcelTempBeanList"), FileImportExcelTempBean.class);
		// 非Tab页面 页面保存不允许保存
		if (option.getVariables().containsKey("curtabapidx") && !StringUtils.isEmpty(option.getVariableValue("curtabapidx"))) {
			taskDyn.set("taskstatus", FileImportTaskDealStatusEnum.VALIDATA.getStatus());
			// The code rule "hrcc_fileimporttaskop" produces the number, evaluated against the
			// task and the current org id passed as a string.
			taskDyn.set("number",
				CodeRuleServiceHelper.getNumber("hrcc_fileimporttaskop", taskDyn, RequestContext.get().getOrgId() + ""));
			taskDyn.set("name", taskDyn.getString("number"));
			taskDyn.set("filecount", fileImportExcelTempBeanList.size());
			// A non-numeric "selectscene" makes Long.parseLong throw, which stops the save.
			long sceneConfPKId = Long.parseLong(this.getOption().getVariableValue("selectscene"));
			taskDyn.set("config", sceneConfPKId);
			// Saved explicitly here, so the task id exists before the after-transaction phase
			// reads it.
			fileImportTaskOpEntityService.save(taskDyn);
		} else {
			args.setCancelOperation(true);
		}
	}

	/**
	 * 事务提交之后, 异步处理导入任务
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		super.afterExecuteOperationTransaction(args);
		OperationResult operationResult = getOperationResult();
		// A failed result skips the background processing entirely.
		if (operationResult.isSuccess()) {
			DynamicObject taskDyn = args.getDataEntities()[0];
			long sceneConfPKId = Long.parseLong(this.getOption().getVariableValue("selectscene"));
			List<FileImportAttachmentInfo> allZipFileInfoList = JSONArray.parseArray(
				getOption().getVariableValue("allZipFileInfoList"), FileImportAttachmentInfo.class);
			List<FileImportExcelTempBean> fileImportExcelTempBeanList = JSONArray.parseArray(
				getOption().getVariableValue("fileImportExcelTempBeanList"), FileImportExcelTempBean.class);
			// The lambda captures the parsed values and the task id; execute returns at once, so
			// the operation completes without waiting for processing.
			ExecutorFactory.getSingleThreadPool().execute(() -> fileImportTaskDomainService.fileImportTaskProcessing(sceneConfPKId, taskDyn.getLong("id"),
					allZipFileInfoList, fileImportExcelTempBeanList));
		}
	}
}
