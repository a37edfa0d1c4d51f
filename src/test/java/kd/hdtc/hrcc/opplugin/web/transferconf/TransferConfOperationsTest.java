/*
 * Drives save operations on configuration-tree categories, batch and single configuration items,
 * and entity relation rows through the base class's run helper, then reads the stored records
 * back. The checks cover the saved rows and the hrcc_confignode records expected to mirror them,
 * linked by sourceid and parent. Most item tests first call saveCategories, because an item's node
 * is expected to hang under its group's category node. Each refusal test checks both the messages
 * in the OperationResult and what is left in storage afterwards.
 */
package kd.hdtc.hrcc.opplugin.web.transferconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.hdtc.hrcc.opplugin.web.OperationTestBase;

public class TransferConfOperationsTest extends OperationTestBase {

    /** Categories c_hr (id 1) and c_pay (id 2) under it, both synchronized. */
    private void saveCategories() throws Exception {
        // Order matters: the second category names id 1 as its parent, and its node is expected
        // under the node of c_hr, which must already exist by then.
        assertTrue(run("hrcc_configtree", "save", "[{id:1,number:'c_hr',name:'人力'}]").isSuccess());
        assertTrue(run("hrcc_configtree", "save", "[{id:2,number:'c_pay',name:'薪酬',parent:{id:1}}]").isSuccess());
    }

    private JSONObject node(String number) throws Exception {
        // Scans every node record and gives the first whose number matches, or null when none
        // does; the page-save test relies on that null to show no node was made.
        return records("hrcc_confignode").stream().map(JSONObject.class::cast)
            .filter(node -> number.equals(node.getString("number"))).findFirst().orElse(null);
    }

    @Test
    public void savesCategoryWithItsNodeUnderTheParentsNode() throws Exception {
        saveCategories();
        assertEquals(Arrays.asList("c_hr", "c_pay"), values("hrcc_configtree", "number"));
        // A root category's node carries parent 0; getLongValue also gives 0 when the field is
        // absent.
        assertEquals(0, node("c_hr").getLongValue("parent"));
        assertEquals("tree", node("c_pay").getString("nodetype"));
        // sourceid links the node back to the category record, id 2 here.
        assertEquals(2, node("c_pay").getLongValue("sourceid"));
        assertEquals(node("c_hr").getLongValue("id"), node("c_pay").getLongValue("parent"));
    }

    @Test
    public void refusesCategoryWithoutPrefixOrWithoutParentNode() throws Exception {
        // Two bills go in one save: 'hr' lacks the c_ prefix and gets the only message, while the
        // blank number passes that check and is stored.
        OperationResult result = run("hrcc_configtree", "save", "[{number:'hr'},{number:'',name:'blank'}]");
        assertEquals(Collections.singletonList("非预置数据编码需以“c_”开头，保存失败。"), result.getMessages());
        assertEquals(Collections.singletonList("blank"), values("hrcc_configtree", "name"));

        // Parent 42 has no node, so the sync fails and the category is not kept; the store still
        // holds only the blank row.
        result = run("hrcc_configtree", "save", "[{number:'c_orphan',parent:{id:42}}]");
        assertEquals(Collections.singletonList("上级分类未同步到配置树，同步失败。"), result.getMessages());
        assertEquals(Collections.singletonList("blank"), values("hrcc_configtree", "name"));
    }

    @Test
    public void savesGridRowsAsItemsWithNodes() throws Exception {
        saveCategories();
        // Each grid row is expected to become its own hrcc_configitems record, kept in row order,
        // with an item node under the group's node.
        OperationResult result = run("hrcc_configitembatch", "save",
            "[{group:{id:2},entryentity:[{confignumber:'c_salary',name:'工资'},{confignumber:'c_bonus',name:'奖金'}]}]");
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("c_salary", "c_bonus"), values("hrcc_configitems", "confignumber"));
        // Index 0 is c_salary, by the order asserted just above.
        long salaryId = records("hrcc_configitems").getJSONObject(0).getLongValue("id");
        assertEquals(salaryId, node("c_salary").getLongValue("sourceid"));
        assertEquals("item", node("c_bonus").getString("nodetype"));
        assertEquals(node("c_pay").getLongValue("id"), node("c_bonus").getLongValue("parent"));
    }

    @Test
    public void refusesGridRowsBreakingTheRules() throws Exception {
        saveCategories();
        // Saved directly and without ispagesave, so c_bonus exists as an item and makes the
        // batch's second row a duplicate.
        run("hrcc_configitems", "save", "[{confignumber:'c_bonus',group:{id:2}}]");
        OperationResult result = run("hrcc_configitembatch", "save",
            "[{group:{id:2},entryentity:[{confignumber:'salary'},{confignumber:'c_bonus'}]},"
                + "{entryentity:[{confignumber:'c_tax'}]}]");
        // Row numbers count from 1 within a bill's entry, and the bill without a group gets a
        // message of its own. No row of either bill is stored, so only the earlier c_bonus
        // remains.
        assertEquals(Arrays.asList("第1条配置编码为salary为非预置数据，需以“c_”开头。", "第2条配置项编码为c_bonus已经存在，请重新输入。",
            "配置项分组不存在。"), result.getMessages());
        assertEquals(Collections.singletonList("c_bonus"), values("hrcc_configitems", "confignumber"));
    }

    @Test
    public void deletesNewGridItemsWhenTheGroupHasNoNode() throws Exception {
        // Group 7 was never saved as a category, so it has no node: the new items must be removed
        // again and no node left behind.
        OperationResult result = run("hrcc_configitembatch", "save", "[{group:{id:7},entryentity:[{confignumber:'c_a'}]}]");
        assertEquals(Collections.singletonList("配置项分组未同步到配置树，同步失败。"), result.getMessages());
        assertTrue(records("hrcc_configitems").isEmpty());
        assertTrue(records("hrcc_confignode").isEmpty());
    }

    @Test
    public void savesSingleItemAndSyncsItOnlyOnPageSave() throws Exception {
        saveCategories();
        // The ispagesave=true option is what is expected to trigger the node sync for a single
        // item.
        assertTrue(run("hrcc_configitems", "save", "[{id:5,confignumber:'c_tax',name:'个税',group:{id:2}}]",
            "ispagesave=true").isSuccess());
        assertEquals(node("c_pay").getLongValue("id"), node("c_tax").getLongValue("parent"));

        // Without that option the item is stored but gets no node, so node gives null.
        assertTrue(run("hrcc_configitems", "save", "[{confignumber:'c_plain',group:{id:2}}]").isSuccess());
        assertEquals(Arrays.asList("c_tax", "c_plain"), values("hrcc_configitems", "confignumber"));
        assertEquals(null, node("c_plain"));

        // Moving item 5 to group 9, which has no node, must fail and leave both the item's name
        // and its node as they were.
        OperationResult result = run("hrcc_configitems", "save", "[{id:5,name:'改名',group:{id:9}}]", "ispagesave=true");
        assertFalse(result.isSuccess());
        assertEquals("个税", record("hrcc_configitems", 5).getString("name"));
        assertEquals("c_tax", node("c_tax").getString("number"));
    }

    @Test
    public void refusesSingleItemWithoutPrefixUnlessPreset() throws Exception {
        OperationResult result = run("hrcc_configitems", "save", "[{confignumber:'tax',group:{id:2}}]");
        assertEquals(Collections.singletonList("非预置数据编码需以“c_”开头。"), result.getMessages());
        // issyspreset lifts the prefix rule, so 'sys' ends up as the only item stored.
        assertTrue(run("hrcc_configitems", "save", "[{confignumber:'sys',issyspreset:true,group:{id:2}}]").isSuccess());
        assertEquals(Collections.singletonList("sys"), values("hrcc_configitems", "confignumber"));
    }

    @Test
    public void replacesTheRelationRowsOfAnItemInOrder() throws Exception {
        // Item 5 starts with rows 11 and 12, item 6 with row 13.
        run("hrcc_relentityconf", "save", "[{id:11,configitem:{id:5},order:1},{id:12,configitem:{id:5},order:2},"
            + "{id:13,configitem:{id:6},order:1}]");
        OperationResult result = run("hrcc_relentityconf", "save", "[{id:23,configitem:{id:5},order:3,entitynumber:'c'},"
            + "{id:21,configitem:{id:5},order:1,entitynumber:'a'},{id:22,configitem:{id:5},order:2,entitynumber:'b'}]");
        assertTrue(result.isSuccess());
        // Item 5's old rows 11 and 12 are replaced by the new ones, stored by their order field
        // (1, 2, 3 gives 21, 22, 23) rather than in the order sent, while item 6's row 13 stays
        // first and untouched.
        assertEquals(Arrays.asList(13, 21, 22, 23), values("hrcc_relentityconf", "id"));
        // Row 13 never had an entitynumber, hence null.
        assertEquals(Arrays.asList(null, "a", "b", "c"), values("hrcc_relentityconf", "entitynumber"));
    }
}
