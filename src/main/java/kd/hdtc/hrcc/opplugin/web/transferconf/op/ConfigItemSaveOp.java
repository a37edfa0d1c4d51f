/*
 * Saves transfer configuration items and then synchronizes them. Inside the transaction,
 * beginOperationTransaction saves either a batch of entryentity grid rows or a single item. It
 * records two variables in the operation option: the ids to sync (confItemPkIdList) and whether
 * the save edited a page-saved item (isModifier). After the transaction, endOperationTransaction
 * reads both back and calls the sync service. On a failed sync it throws with the returned
 * message, first deleting the saved items unless they were modifications. The two hooks share
 * state only through these option variables.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.opplugin.web.transferconf.validate.ConfItemValidator;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 转入配置项保存操作
 */
public class ConfigItemSaveOp extends HDTCDataBaseOp {
    private IConfigItemDomainService configItemDomainService =
        ServiceFactory.getService(IConfigItemDomainService.class);
    /**
     * Option key the two transaction hooks use to pass the ids to sync as a JSON array.
     */
    private static final String CONF_ITEM_PK_ID_LIST_KEY = "confItemPkIdList";

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        // Registers the code prefix, uniqueness and group checks, which run before the save.
        eventArgs.addValidator(new ConfItemValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if (HRStringUtils.equals("save", operationKey)) {
            // Starts empty, so paths that queue nothing store an empty list and the end hook skips
            // syncing.
            List<Long> confItemPkIdList = new ArrayList<>(10);
            boolean isModifier = false;
            OperateOption option = this.getOption();
            DynamicObject dataEntity = args.getDataEntities()[0];
            BasedataEntityType dataEntityType = (BasedataEntityType)dataEntity.getDataEntityType();
            // 表格插入的数据
            if (dataEntityType.getProperty("entryentity") != null) {
                // Grid path: the domain service saves every row and returns the ids to sync;
                // isModifier stays false, so a failed sync deletes them all.
                confItemPkIdList = configItemDomainService.batchSaveConfigItem(dataEntity);
            } else {
                String isPageSaveStr = "";
                // ispagesave is optional; when it is absent, the empty string fails the check
                // below and the non-page path is taken.
                if (option.containsVariable("ispagesave")) {
                    isPageSaveStr = this.getOption().getVariableValue("ispagesave");
                }
                if (!HRStringUtils.equals(isPageSaveStr, "true")) {
                    // Cancels the platform save and persists the entities directly through the
                    // domain service; nothing is queued for sync on this path.
                    args.setCancelOperation(true);
                    this.configItemDomainService.saveConfigItemNotOp(args.getDataEntities());
                } else {
                    // Page save: persists the item, then queues it for sync only when it is not
                    // system preset.
                    this.configItemDomainService.saveConfigItem(dataEntity, true);
                    if (!dataEntity.getBoolean("issyspreset")) {
                        confItemPkIdList.add(dataEntity.getLong("id"));
                    }
                    // Marks the save as a modification, so a failed sync keeps the record instead
                    // of deleting it.
                    isModifier = true;
                }
            }
            // Written on every save path, so the end hook always finds both variables.
            option.setVariableValue(CONF_ITEM_PK_ID_LIST_KEY, JSONArray.toJSONString(confItemPkIdList));
            option.setVariableValue("isModifier", isModifier + "");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if (HRStringUtils.equals("save", operationKey)) {
            OperateOption option = this.getOption();
            List<Long> confItemPkIdList =
                JSONArray.parseArray(this.getOption().getVariableValue(CONF_ITEM_PK_ID_LIST_KEY), Long.class);
            // Nothing to sync, for example a preset item or a non-page single save, ends the
            // operation here.
            if (CollectionUtils.isEmpty(confItemPkIdList)) {
                return;
            }
            JSONObject confItemResult = configItemDomainService.syncConfigItem(confItemPkIdList, false);
            // Success is reported as the string "true"; any other value counts as a failure.
            if (HRStringUtils.equals(confItemResult.getString("success"), "true")) {
                return;
            }

            String confItemResultMsg = confItemResult.getString("msg");
            // A failure that carries no message is passed over, and the save stands.
            if (StringUtils.isNotEmpty(confItemResultMsg)) {
                // Only new items are removed. For example, a grid save of ids 11 and 12 that fails
                // to sync deletes both, while a failed page edit of id 11 keeps it.
                if (!Boolean.parseBoolean(option.getVariableValue("isModifier"))) {
                    // 同步配置项失败 删除配置项表单数据
                    configItemDomainService.batchDelRiccConfigItem(new HashSet<>(confItemPkIdList));
                }
                // Thrown after the transaction, so the sync message reaches the user.
                throw new HDTCBizException(confItemResultMsg);
            }
        }
    }
}
