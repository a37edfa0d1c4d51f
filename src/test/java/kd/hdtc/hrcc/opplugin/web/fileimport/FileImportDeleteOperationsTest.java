/*
 * Checks the delatt operation on import cache records and the deletefile operation on import
 * tasks, both of which add a delete task (type "2") to the store beside the wizard's task 500.
 * deleteTask picks those tasks by position, so each run's task is found by counting the delete
 * tasks created before it.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;

public class FileImportDeleteOperationsTest extends FileImportTestBase {

    private OperationResult deleteAttachments(String... fileNames) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String fileName : fileNames) {
            // Builds e.g. "[{id:3},{id:4}]" from the cache ids of the named files, in argument
            // order.
            data.append(data.length() == 0 ? "[" : ",").append("{id:").append(cache(fileName).getLongValue("id")).append('}');
        }
        return run("hrcc_fileimportcache", "delatt", data.append(']').toString());
    }

    private JSONObject deleteTask(int index) throws Exception {
        // Returns the delete task at the given index in store order, or null when there are fewer.
        return records("hrcc_fileimporttask").stream().map(JSONObject.class::cast)
            .filter(task -> "2".equals(task.getString("tasktype"))).skip(index).findFirst().orElse(null);
    }

    @Test
    public void deletesTheAttachmentsOfSuccessfulRecords() throws Exception {
        importFourRows();
        // Both records succeeded in the import, so both are accepted.
        assertTrue(deleteAttachments("contract.pdf", "idcard.png").isSuccess());
        JSONObject task = deleteTask(0);
        assertEquals("3", task.getString("taskstatus"));
        assertEquals(2, task.getJSONArray("successentryentity").size());
        // Status "5" marks a record whose attachment was deleted, and the delete task becomes its
        // main task.
        assertEquals(Arrays.asList("5", "5"), Arrays.asList(cache("contract.pdf").getString("dealstatus"),
            cache("idcard.png").getString("dealstatus")));
        assertEquals(task.getLongValue("id"), cache("idcard.png").getLongValue("maintaskid"));
        assertTrue(records("bos_attachment").isEmpty());
        // Deleting the field type attachment also blanks person 102's idcardfield to an empty
        // string.
        assertEquals("", record("hrpi_person", 102).getString("idcardfield"));
    }

    @Test
    public void refusesRecordsThatAreNotSuccessfulOrDoNotExist() throws Exception {
        importFourRows();
        // diploma.pdf failed the import, so it is refused while contract.pdf in the same selection
        // is still deleted.
        OperationResult result = deleteAttachments("contract.pdf", "diploma.pdf");
        assertEquals(Collections.singletonList("文件" + cache("diploma.pdf").getString("fileuid") + "不是导入成功的数据，不能删除附件。"),
            result.getMessages());
        assertEquals("5", cache("contract.pdf").getString("dealstatus"));
        assertEquals("1", cache("diploma.pdf").getString("dealstatus"));

        // Id 42 matches no cache record and gets a message of its own.
        result = run("hrcc_fileimportcache", "delatt", "[{id:42}]");
        assertEquals(Collections.singletonList("所选的导入缓存数据不存在。"), result.getMessages());
    }

    @Test
    public void deletesTheChosenFilesOfACompletedImport() throws Exception {
        importFourRows();
        // The id card attachment is removed first, so it is gone when deletefile reaches it.
        deleteAttachments("idcard.png");
        JSONArray entries = record("hrcc_fileimporttask", 500).getJSONArray("successentryentity");
        // The variable lists success entry ids of task 500: contract.pdf, then idcard.png.
        OperationResult result = run("hrcc_fileimporttask", "deletefile", "[{id:500}]", "successEntryPkIdList=["
            + entries.getJSONObject(0).getLongValue("id") + "," + entries.getJSONObject(1).getLongValue("id") + "]");
        assertTrue(result.isSuccess());
        // Index 2 in the store: task 500, the delatt delete task, then this one.
        JSONObject task = records("hrcc_fileimporttask").getJSONObject(2);
        assertEquals(Arrays.asList("2", "3", 2), Arrays.asList(task.getString("tasktype"), task.getString("taskstatus"),
            task.getIntValue("filecount")));
        assertEquals("contract.pdf", task.getJSONArray("successentryentity").getJSONObject(0).getString("filename"));
        assertEquals("附件idcard.png已不存在。", task.getJSONArray("failentryentity").getJSONObject(0).getString("failmsg"));
        assertTrue(records("bos_attachment").isEmpty());
        assertEquals("5", cache("contract.pdf").getString("dealstatus"));
    }

    @Test
    public void validatesEachOfSeveralTasksOnItsOwnChosenFiles() throws Exception {
        // The edited diploma record is re-imported, giving it its own task with one success entry.
        run("hrcc_fileimportcache", "reexecuted", "[{id:" + fixDiploma() + "}]");
        deleteAttachments("idcard.png");
        long reTaskId = cache("diploma.pdf").getLongValue("maintaskid");
        long diplomaEntryId = record("hrcc_fileimporttask", reTaskId).getJSONArray("successentryentity")
            .getJSONObject(0).getLongValue("id");
        JSONArray entries = record("hrcc_fileimporttask", 500).getJSONArray("successentryentity");
        String tasks = "[{id:" + reTaskId + "},{id:500}]";
        // Read as text; concatenated into the list it gives the same digits as a number.
        String idcardEntryId = entries.getJSONObject(1).getString("id");

        // the first task has no chosen file; the second still makes its delete task
        OperationResult result = run("hrcc_fileimporttask", "deletefile", tasks,
            "successEntryPkIdList=[" + entries.getJSONObject(0).getLongValue("id") + "," + idcardEntryId + "]");
        // The chosen ids belong to task 500 only, so the re-import task has nothing to delete and
        // gets the message, yet task 500 still gets delete task index 1, after delatt's at 0, for
        // contract.pdf, flagged with fail data for the missing id card.
        assertEquals(Collections.singletonList("没有可删除的附件。"), result.getMessages());
        JSONObject task = deleteTask(1);
        assertEquals("contract.pdf", task.getJSONArray("successentryentity").getJSONObject(0).getString("filename"));
        assertTrue(task.getBooleanValue("hasfaildata"));

        // the second task's only chosen file is gone, the first's is not
        result = run("hrcc_fileimporttask", "deletefile", tasks,
            "successEntryPkIdList=[" + diplomaEntryId + "," + idcardEntryId + "]");
        // Now task 500's only chosen file is gone, reported as file name and fail message joined
        // by a comma, while the re-import task makes delete task index 2 for diploma.pdf with no
        // fail entries.
        assertEquals(Collections.singletonList("idcard.png,附件idcard.png已不存在。"), result.getMessages());
        task = deleteTask(2);
        assertEquals("diploma.pdf", task.getJSONArray("successentryentity").getJSONObject(0).getString("filename"));
        assertTrue(task.getJSONArray("failentryentity").isEmpty());
    }

    @Test
    public void refusesDeletingWhenNothingIsChosenOrEveryFileIsGone() throws Exception {
        importFourRows();
        // An empty list is refused before any task is made.
        OperationResult result = run("hrcc_fileimporttask", "deletefile", "[{id:500}]", "successEntryPkIdList=[]");
        assertEquals(Collections.singletonList("没有可删除的附件。"), result.getMessages());

        deleteAttachments("idcard.png");
        long entryId = record("hrcc_fileimporttask", 500).getJSONArray("successentryentity").getJSONObject(1).getLongValue("id");
        result = run("hrcc_fileimporttask", "deletefile", "[{id:500}]", "successEntryPkIdList=[" + entryId + "]");
        assertEquals(Collections.singletonList("idcard.png,附件idcard.png已不存在。"), result.getMessages());
        // No delete task comes from a request whose every chosen file is gone: the store holds
        // only task 500 and the delatt delete task.
        assertEquals(2, records("hrcc_fileimporttask").size());
    }
}
