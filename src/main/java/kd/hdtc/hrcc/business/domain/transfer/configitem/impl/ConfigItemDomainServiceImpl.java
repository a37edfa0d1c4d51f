/*
 * Creates configuration items from the entry rows of a batch record and mirrors items and
 * categories into the node entity. Each source record owns one node, found by its node type and
 * source id and placed under the node of its parent category. A category therefore has to be
 * synced before its children: syncNode returns a failure message, saving nothing, when the parent
 * category has no node yet. Both sync methods funnel into syncNode, and deletion removes the item
 * nodes before the items. The three entity services are built per instance and shared by every
 * method.
 */
package kd.hdtc.hrcc.business.domain.transfer.configitem.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.domain.transfer.configitem.IConfigItemDomainService;
import kd.hdtc.hrcc.common.MsgEnum.BizModeMsgEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * 配置项(hrcc_configitems)与配置项分类(hrcc_configtree)同步到配置树(hrcc_confignode)
 */
public class ConfigItemDomainServiceImpl implements IConfigItemDomainService {
    /**
     * Node type values written to nodetype; with sourceid they tell whether a node mirrors a
     * category or an item, since both kinds share the sourceid field.
     */
    private static final String NODE_TYPE_TREE = "tree";
    private static final String NODE_TYPE_ITEM = "item";
    private final IBaseEntityService configItemEntityService = CommonEntityServiceFactory.getEntityService("hrcc_configitems");
    private final IBaseEntityService configTreeEntityService = CommonEntityServiceFactory.getEntityService("hrcc_configtree");
    private final IBaseEntityService configNodeEntityService = CommonEntityServiceFactory.getEntityService("hrcc_confignode");

    @Override
    public List<Long> batchSaveConfigItem(DynamicObject batchDyn) {
        // The capacity is only a starting size; the list grows with the number of rows.
        List<DynamicObject> configItemDynList = new ArrayList<>(10);
        for (DynamicObject rowDyn : batchDyn.getDynamicObjectCollection("entryentity")) {
            DynamicObject configItemDyn = configItemEntityService.generateEmptyDynamicObject();
            configItemDyn.set("confignumber", rowDyn.getString("confignumber"));
            configItemDyn.set("name", rowDyn.getString("name"));
            // Every item takes the group of the batch header, so all rows of one batch land in the
            // same group.
            configItemDyn.set("group", batchDyn.get("group"));
            configItemDyn.set("issyspreset", false);
            configItemDynList.add(configItemDyn);
        }
        // All items are saved in one call; an empty entry collection saves an empty array and
        // returns an empty list.
        configItemEntityService.save(configItemDynList.toArray(new DynamicObject[0]));
        // Ids are read from the same objects after the save, so the returned list follows row
        // order.
        return configItemDynList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void saveConfigItem(DynamicObject configItemDyn, boolean isPageSave) {
        configItemEntityService.save(configItemDyn);
    }

    @Override
    public void saveConfigItemNotOp(DynamicObject[] configItemDynArr) {
        configItemEntityService.save(configItemDynArr);
    }

    @Override
    public List<DynamicObject> getAllConfItemInfoByEntityNumbers(String selectProperties, Set<String> values,
        String entityNumber, String field) {
        // Works on any entity named by entityNumber; e.g. field "confignumber" with values
        // {"a","b"} returns the rows whose confignumber is a or b, carrying only the selected
        // properties.
        return CommonEntityServiceFactory.getEntityService(entityNumber)
            .queryOriginalList(selectProperties, new QFilter[] {new QFilter(field, "in", values)});
    }

    @Override
    public JSONObject syncConfigItem(List<Long> configItemIdList, boolean isSysPreset) {
        // Items are visited as loaded, and ids with no stored item are simply not visited. Syncing
        // stops at the first failure and returns it, leaving the nodes already saved for earlier
        // items in place: with items A, B, C where B's group has no node, A's node is saved, B's
        // message is returned and C is not touched.
        for (DynamicObject configItemDyn : configItemEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", configItemIdList)})) {
            JSONObject result = syncNode(configItemDyn, configItemDyn.getString("confignumber"), NODE_TYPE_ITEM,
                configItemDyn.getLong("group.id"), BizModeMsgEnum.GROUP_NODE_NOT_EXIST);
            // success holds text, not a boolean, because result stores String.valueOf(success).
            if (!"true".equals(result.getString("success"))) {
                return result;
            }
        }
        // Also reached when the list matched no stored items.
        return result(true, null);
    }

    @Override
    public JSONObject syncConfigTree(Long configTreeId, Boolean isSysPreset) {
        // configTreeId must name a stored category, since the first element of the loaded array is
        // taken without a length check.
        DynamicObject configTreeDyn = configTreeEntityService
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "=", configTreeId)})[0];
        // A category's node uses the category number and hangs under the parent category's node; a
        // parent id of 0 makes it a root node.
        return syncNode(configTreeDyn, configTreeDyn.getString("number"), NODE_TYPE_TREE,
            configTreeDyn.getLong("parent.id"), BizModeMsgEnum.PARENT_NODE_NOT_EXIST);
    }

    @Override
    public void batchDelRiccConfigItem(Set<Long> configItemIdSet) {
        // The nodetype condition keeps category nodes whose sourceid happens to equal a deleted
        // item id.
        configNodeEntityService.deleteByFilter(new QFilter[] {new QFilter("nodetype", "=", NODE_TYPE_ITEM),
            new QFilter("sourceid", "in", configItemIdSet)});
        configItemEntityService.deleteByFilter(new QFilter[] {new QFilter("id", "in", configItemIdSet)});
    }

    /**
     * 建立或更新源数据的节点, 挂在上级分类的节点下; 上级分类为0时为根节点
     */
    private JSONObject syncNode(DynamicObject sourceDyn, String number, String nodeType, long parentTreeId,
        BizModeMsgEnum parentNotExistMsg) {
        // Stays 0 for a source without a parent, which stores the node as a root.
        long parentNodeId = 0L;
        if (parentTreeId != 0L) {
            DynamicObject[] parentNodeArr = loadNodes(NODE_TYPE_TREE, parentTreeId);
            // The parent category has not been synced, so nothing is saved and the caller's
            // message goes back in a failed result.
            if (parentNodeArr.length == 0) {
                return result(false, parentNotExistMsg.get());
            }
            // If several nodes match, the first one loaded becomes the parent.
            parentNodeId = parentNodeArr[0].getLong("id");
        }
        DynamicObject[] nodeArr = loadNodes(nodeType, sourceDyn.getLong("id"));
        // An existing node is updated instead of duplicated, so syncing again refreshes number,
        // name and parent: renaming an item and syncing it a second time changes the name on the
        // same node.
        DynamicObject nodeDyn = nodeArr.length == 0 ? configNodeEntityService.generateEmptyDynamicObject() : nodeArr[0];
        nodeDyn.set("number", number);
        nodeDyn.set("name", sourceDyn.getString("name"));
        nodeDyn.set("nodetype", nodeType);
        nodeDyn.set("sourceid", sourceDyn.getLong("id"));
        nodeDyn.set("parent", parentNodeId);
        configNodeEntityService.save(nodeDyn);
        return result(true, null);
    }

    private DynamicObject[] loadNodes(String nodeType, long sourceId) {
        return configNodeEntityService.loadDynamicObjectArray(
            new QFilter[] {new QFilter("nodetype", "=", nodeType), new QFilter("sourceid", "=", sourceId)});
    }

    /**
     * Callers test success against the string "true"; msg is put even when it is null.
     */
    private static JSONObject result(boolean success, String msg) {
        JSONObject result = new JSONObject();
        result.put("success", String.valueOf(success));
        result.put("msg", msg);
        return result;
    }
}
