/*
 * Saves a configuration item category. Once the transaction ends, it synchronizes that category
 * node by its id through the configuration item domain service. Code-prefix validation runs
 * beforehand through ConfigTreeValidator.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf.op;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.opplugin.web.transferconf.validate.ConfigTreeValidator;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 转入配置项分类保存操作
 */
public class ConfigTreeSaveOp extends HDTCDataBaseOp {

  private IConfigItemDomainService configItemDomainService =
      ServiceFactory.getService(IConfigItemDomainService.class);

  @Override
  public void onAddValidators(AddValidatorsEventArgs eventArgs) {
    eventArgs.addValidator(new ConfigTreeValidator());
  }

  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    // Only the first saved entity is synchronized, however many the operation carried.
    Long pkId = e.getDataEntities()[0].getLong("id");
    JSONObject result = configItemDomainService.syncConfigTree(pkId, Boolean.FALSE);
    String treeMsg = result.getString("msg");
    // An unsuccessful result throws only when it carries a message; a failure without a message
    // lets the save stand.
    if (!HRStringUtils.equals(result.getString("success"), "true")
        && StringUtils.isNotEmpty(treeMsg)) {
      throw new HDTCBizException(treeMsg);
    }

  }

}
