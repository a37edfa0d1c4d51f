/*
 * Validates configuration items before save in two passes: code checks, then a check that each
 * entity has a group. Code checks depend on the source. A system-preset hrcc_configitems entity
 * skips them all. Grid entities contribute every entryentity row code, and each code must start
 * with c_ and must not already exist in hrcc_configitems. Otherwise, only the first entity's
 * confignumber is checked, and only for the c_ prefix when it is not preset. Errors are attached
 * per entity, and grid messages name the row number.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 转入配置项校验器
 */
public class ConfItemValidator extends HDTCDataBaseValidator {

  private IConfigItemDomainService configItemDomainService =
      ServiceFactory.getService(IConfigItemDomainService.class);

  @Override
  public void validate() {
    // Runs the base validator's checks first; an empty batch then returns.
    super.validate();
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    if (ObjectUtils.isEmpty(dataEntities)) {
      return;
    }
    checkNumber(dataEntities);
    checkGroup(dataEntities);
  }

  /**
   * 校验配置项分组是否存在
   */
  private void checkGroup(ExtendedDataEntity[] dataEntities) {
    for (ExtendedDataEntity entity : dataEntities) {
      DynamicObject dataEntity = entity.getDataEntity();
      // Every entity, whether grid or single, must reference a group; a missing group adds an
      // error without stopping the check on the other entities.
      DynamicObject group = dataEntity.getDynamicObject("group");
      if (group == null) {
        this.addErrorMessage(entity, BizModeMsgEnum.GROUP_NOT_EXIST.get());
      }
    }
  }

  /**
   * 校验配置项编码 1.配置项编码应以”c_“为前缀 2.配置项编码全局唯一
   */
  private void checkNumber(ExtendedDataEntity[] dataEntities) {
    // 配置项编码和配置项实体的映射，用于向前端返回报错信息
    Map<String, ExtendedDataEntity> numberExDataMap = new HashMap<>(16);
    // 所有配置项编码列表，批量到库中判断是否重复
    List<String> confItemNumList = new ArrayList<>(16);
    // 配置项编码和行号的映射，用于向前端返回报错信息
    LinkedHashMap<String, Integer> confNumVsIdxMap = new LinkedHashMap<>(16);
    // Set when a preset hrcc_configitems entity is met; it skips all code checks for the whole
    // batch, including entities not yet visited.
    boolean isConfItemSync = false;
    for (ExtendedDataEntity entity : dataEntities) {
      DynamicObject dataEntity = entity.getDataEntity();
      IDataEntityType dataEntityType = dataEntity.getDataEntityType();
      // 同步系统配置项
      if ("hrcc_configitems".equals(dataEntityType.getName())) {
        // 系统预置传入口，跳过校验
        if (dataEntity.getBoolean("issyspreset")) {
          // Breaking out leaves any remaining entities unanalysed.
          isConfItemSync = true;
          break;
        }
      } else {
        // 新增配置项
        analysisAddEntry(numberExDataMap, confItemNumList, confNumVsIdxMap, entity, dataEntity);
      }
    }
    if (isConfItemSync) {
      return;
    }
    // No grid codes were collected, so only the first entity is checked, and only for the prefix,
    // not for uniqueness.
    if (ObjectUtils.isEmpty(confItemNumList)) {
      DynamicObject dataEntity = dataEntities[0].getDataEntity();
      if (!dataEntity.getBoolean("issyspreset")) {
        String confNumber = dataEntity.getString("confignumber");
        // For example, a non-preset code "abc" gets the error, while "c_abc" passes.
        if (!confNumber.startsWith("c_")) {
          String message = ResManager.loadKDString(
              "非预置数据编码需以“c_”开头。", "ConfItemValidator_2", "hdtc-hrcc-opplugin", new Object[0]);
          this.addErrorMessage(dataEntities[0], message);
        }
      }
      return;
    }
    // 获取已存在的配置项业务编码
    List<DynamicObject> confItemDynList = this.configItemDomainService.getAllConfItemInfoByEntityNumbers(
        "id,confignumber", new HashSet<>(confItemNumList), "hrcc_configitems", "confignumber");
    if (!ObjectUtils.isEmpty(confItemNumList)) {
      // 数据库中已有的配置项编码列表
      Set<String> dbConfNumSet = confItemDynList.stream()
          .map(dyn -> dyn.getString("confignumber")).collect(Collectors.toSet());
      // 判断前缀以及是否重复
      for (Map.Entry<String, Integer> confNumVsIdxEntry : confNumVsIdxMap.entrySet()) {
        // Iterates in insertion order, so errors come out in row order; a code repeated in the
        // batch has a single entry holding its last row index.
        String confNum = confNumVsIdxEntry.getKey();
        Integer confNumIdx = confNumVsIdxEntry.getValue();
        // The entity that last contributed this code, which receives any error for it.
        ExtendedDataEntity dataEntity = numberExDataMap.get(confNum);

        // 前缀不是“c_”，报错
        if (HRStringUtils.isNotEmpty(confNum) && !confNum.startsWith("c_")) {
          // Empty codes are exempt from the prefix rule; for example, row 2 with code "x1" reports
          // index 2 and "x1".
          String message = String.format(ResManager.loadKDString(
              "第%d条配置编码为%s为非预置数据，需以“c_”开头。", "ConfItemValidator_0", "hdtc-hrcc-opplugin",
              new Object[]{confNumIdx, confNum}));
          this.addErrorMessage(dataEntity, message);
        }

        // 重复，报错
        if (dbConfNumSet.contains(confNum)) {
          // Any code already stored in hrcc_configitems is rejected, whether or not its prefix
          // passed.
          String message = ResManager.loadKDString(
              "第%d条配置项编码为%s已经存在，请重新输入。", "ConfigTreeValidator_1", "hdtc-hrcc-opplugin", new Object[0]);
          this.addErrorMessage(numberExDataMap.get(confNum), String.format(message, confNumIdx, confNum));
        }
      }
    }

  }

  /**
   * 分析新增配置项相关数据
   *
   * @param numberExDataMap
   *            配置项编码映射实体
   * @param confItemNumList
   *            所有配置项编码列表
   * @param confNumVsIdxMap
   *            配置项编号与行号的映射
   */
  private void analysisAddEntry(Map<String, ExtendedDataEntity> numberExDataMap,
      List<String> confItemNumList, LinkedHashMap<String, Integer> confNumVsIdxMap,
      ExtendedDataEntity entity, DynamicObject dataEntity) {
    // Row numbers start at 1 and restart for each entity, so two grid entities can both report a
    // row 1.
    int idx = 1;
    DynamicObjectCollection confItemCol = dataEntity.getDynamicObjectCollection("entryentity");
    for (DynamicObject confItemDyn : confItemCol) {
      // 收集配置项所有编码
      String confNumber = confItemDyn.getString("confignumber");
      confItemNumList.add(confNumber);
      // A code repeated across rows or entities overwrites the earlier index and entity, so only
      // its last occurrence is reported.
      confNumVsIdxMap.put(confNumber, idx);
      numberExDataMap.put(confNumber, entity);
      idx++;
    }
  }
}
