/*
 * Decides whether a task save continues, based on the option variable "curtabapidx". For a
 * "prestep" from the third-step tab, it clears the stored task's success and failure entries and
 * lets the operation go on. Otherwise, with a tab index present, it cancels only when
 * "beforeimportvalid" is set. Without a tab index the operation is always cancelled.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.fileimport.entity.IFileImportTaskEntityService;
import kd.hdtc.hrcc.common.enums.FileImportTabEnum;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;

public class FileImportSaveTaskOp extends HDTCDataBaseOp {
    private IFileImportTaskEntityService fileImportTaskEntityService = ServiceFactory.getService(IFileImportTaskEntityService.class);

    /**
     * The override adds no validators.
     */
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        DynamicObject[] dataEntityArr = args.getDataEntities();
        // Only the first entity is used; an empty array would throw here.
        DynamicObject taskDyn = dataEntityArr[0];

        OperateOption option = getOption();
        if (option.getVariables().containsKey("curtabapidx") && !StringUtils.isEmpty(option.getVariableValue("curtabapidx"))) {
            // The index is mapped to a tab control key, which is then compared with THIRD_STEP's
            // key.
            if (StringUtils.equals(args.getOperationKey(), "prestep") && StringUtils.equals(FileImportTabEnum.THIRD_STEP.getTabControlKey(), FileImportTabEnum.getTabContrKeyByIdx(option.getVariableValue("curtabapidx")))) {
                // The task is reloaded by id so the clearing acts on the stored copy, not the page
                // entity; this branch does not cancel the operation.
                DynamicObject[] taskDynArr = this.fileImportTaskEntityService.loadDynamicObjectArray(new QFilter[] {
                        new QFilter("id", "=", taskDyn.getLong("id"))
                });
                taskDynArr[0].getDynamicObjectCollection("failentryentity").clear();
                taskDynArr[0].getDynamicObjectCollection("successentryentity").clear();
                this.fileImportTaskEntityService.save(taskDynArr);
            } else if (option.containsVariable("beforeimportvalid")) {
                args.setCancelOperation(true);
            }
        } else {
            args.setCancelOperation(true);
        }
    }

    /**
     * Delegates only, so after-transaction behaviour is the base class's.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
    }
}
