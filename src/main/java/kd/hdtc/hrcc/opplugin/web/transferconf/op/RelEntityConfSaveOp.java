/*
 * Replaces relation entity configuration rows itself instead of letting the platform save them.
 * The standard save is cancelled, and each incoming row is copied into a fresh hrcc_relentityconf
 * object that keeps its id. All existing rows of the referenced configuration items are then
 * deleted, and the copies are saved in ascending order of their order field.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf.op;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.opplugin.web.HDTCDataBaseOp;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 关联实体配置保存操作
 */
public class RelEntityConfSaveOp extends HDTCDataBaseOp {

  private static final Log LOG = LogFactory.getLog(RelEntityConfSaveOp.class);
  public static final String ORDER = "order";

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    String operationKey = e.getOperationKey();
    if (HRStringUtils.equals("save", operationKey)) {
      // Cancelling stops the platform save; all persistence below goes through the entity service.
      e.setCancelOperation(true);
      DynamicObject[] dataEntityArr = e.getDataEntities();
      if (dataEntityArr.length == 0) {
        return;
      }
      // 更新表体：先删除，再保存新构造的表体数据
      IBaseEntityService entityService =
          CommonEntityServiceFactory.getEntityService("hrcc_relentityconf");
      List<Object> newRelEntityList = Lists.newArrayListWithCapacity(dataEntityArr.length);
      List<Long> confItemIdList = Lists.newArrayListWithCapacity(dataEntityArr.length);
      // Sorting by order fixes the sequence in which rows are saved; for example, rows with order
      // 3, 1 and 2 are saved as 1, 2, 3.
      Arrays.stream(dataEntityArr).sorted(Comparator.comparing(dyn -> dyn.getInt(ORDER)))
          .forEach(dataEntity -> {
            DynamicObject toRelEntityDyn = entityService.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dataEntity, toRelEntityDyn);
            // 保留原主键
            long id = dataEntity.getLong("id");
            // Reassigning the incoming id keeps each row's key stable across the delete-and-save
            // below.
            toRelEntityDyn.set("id", id);
            confItemIdList.add(dataEntity.getLong("configitem.id"));
            newRelEntityList.add(toRelEntityDyn);
          });
      // 删除
      LOG.info("RelEntityConfSaveOp.beginOperationTransaction,idList={}", confItemIdList);
      // Deletes every stored row of each referenced configuration item, so rows of that item that
      // are missing from the input disappear; it runs before the save so the kept ids can be
      // written again.
      entityService
          .deleteByFilter(new QFilter[]{new QFilter("configitem", "in", confItemIdList.toArray())});
      // 保存
      entityService.save(newRelEntityList.toArray(new DynamicObject[0]));
    }
  }
}
