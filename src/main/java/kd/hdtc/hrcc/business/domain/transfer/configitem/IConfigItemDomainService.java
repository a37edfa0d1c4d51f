/*
 * Declares the configuration item operations: turning the rows of a batch table into items, saving
 * and querying items, hanging items and their categories as nodes of the configuration tree, and
 * deleting items together with their nodes. The two sync methods report failure through the
 * returned JSON object, so callers must check its success value.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 转入配置项
 */
public interface IConfigItemDomainService {

    /**
     * 表格的每一行保存为一个配置项
     *
     * @return 配置项ID
     */
    List<Long> batchSaveConfigItem(DynamicObject batchDyn);

    void saveConfigItem(DynamicObject configItemDyn, boolean isPageSave);

    void saveConfigItemNotOp(DynamicObject[] configItemDynArr);

    /**
     * 查询entityNumber中field的值在values中的数据
     */
    List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectProperties, Set<String> values,
        String entityNumber, String field);

    /**
     * 把配置项同步到其分组的配置树节点下
     *
     * @return {"success":"true"}, 或 {"success":"false","msg":...}
     */
    JSONObject syncConfigItem(List<Long> configItemIdList, boolean isSysPreset);

    /**
     * 把配置项分类同步到其上级分类的配置树节点下
     */
    JSONObject syncConfigTree(Long configTreeId, Boolean isSysPreset);

    /**
     * 删除配置项及其配置树节点
     */
    void batchDelRiccConfigItem(Set<Long> configItemIdSet);
}
