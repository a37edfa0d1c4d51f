/*
 * Checks the wizard operations on import task 500: startimport, which turns each sheet row into a
 * cache record and attaches the files that pass; prestep, which steps back and clears the result
 * entries; and save, which stores the task only on some tabs. Each test starts from the scene,
 * persons and task seeded by the base class.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;

public class FileImportTaskOperationsTest extends FileImportTestBase {

    @Test
    public void importsEachRowOfTheSheetAndCompletesTheTask() throws Exception {
        importFourRows();
        JSONObject task = record("hrcc_fileimporttask", 500);
        // filecount counts all four rows; contract.pdf and idcard.png succeed, diploma.pdf and
        // missing.pdf fail.
        assertEquals("3", task.getString("taskstatus"));
        assertEquals(4, task.getIntValue("filecount"));
        assertEquals(2, task.getJSONArray("successentryentity").size());
        assertEquals(2, task.getJSONArray("failentryentity").size());
        assertTrue(task.getBooleanValue("hasfaildata"));

        // Cache records follow sheet order: "3" for the two successes, "1" for the two failures.
        assertEquals(Arrays.asList("3", "3", "1", "1"), values("hrcc_fileimportcache", "dealstatus"));
        assertEquals("业务数据999不存在；", cache("diploma.pdf").getString("errmsg"));
        assertEquals("文件missing.pdf不存在；", cache("missing.pdf").getString("errmsg"));
        JSONObject idcard = cache("idcard.png");
        // A cache record's filetask is the id of its success entry; idcard.png is the second
        // success row.
        assertEquals(task.getJSONArray("successentryentity").getJSONObject(1).getLongValue("id"), idcard.getLongValue("filetask"));
        assertEquals(Arrays.asList(cache("contract.pdf").getString("fileuid"), idcard.getString("fileuid")),
            values("bos_attachment", "uid"));
        // The panel file's attachment is keyed attachmentpanel and the field file's idcardfield,
        // matching sub scenes 11 and 12.
        assertEquals(Arrays.asList("attachmentpanel", "idcardfield"), values("bos_attachment", "attachkey"));
        assertEquals(idcard.getString("fileuid"), record("hrpi_person", 102).getString("idcardfield"));
        // Only the field type file is written onto the person; the panel file leaves person 101's
        // attachmentpanel null.
        assertNull(record("hrpi_person", 101).getString("attachmentpanel"));
    }

    @Test
    public void refusesASheetWithOnlyItsHeaderOrNoSheet() throws Exception {
        seed();
        // With no rows the sheet holds only its header row.
        OperationResult result = startImport();
        assertEquals(Collections.singletonList("Excel中没有可导入的数据。"), result.getMessages());
        assertTrue(records("hrcc_fileimportcache").isEmpty());
        // The refused start leaves the task status unset.
        assertNull(record("hrcc_fileimporttask", 500).getString("taskstatus"));

        // An empty files.zip and no list.xlsx at all gives the same message.
        result = run("hrcc_fileimporttask", "startimport", "[{id:500}]", "curtabapidx=1", "selectscene=1",
            "allZipFileInfoList=[{fileName:'files.zip',fileUrl:'" + folder.newFile("files.zip") + "'}]");
        assertEquals(Collections.singletonList("Excel中没有可导入的数据。"), result.getMessages());
    }

    @Test
    public void importsOnlyTheNewRunsRecordsWhenStartedAgainAfterSteppingBack() throws Exception {
        importFourRows();
        JSONArray firstRun = records("hrcc_fileimportcache");
        // Steps back from the third step, index 2, before starting again.
        assertTrue(run("hrcc_fileimporttask", "prestep", "[{id:500}]", "curtabapidx=2").isSuccess());
        assertTrue(startImport(FOUR_ROWS).isSuccess());
        JSONArray all = records("hrcc_fileimportcache");
        // The first run's four cache records stay unchanged, and the new run's records follow
        // them.
        assertEquals(firstRun, all.subList(0, 4));
        JSONObject task = record("hrcc_fileimporttask", 500);
        assertEquals("3", task.getString("taskstatus"));
        assertEquals(4, task.getIntValue("filecount"));
        // The success entries hold the new run's contract.pdf and idcard.png uids, and filecount
        // is 4, not 8, so the task reports only the new run.
        assertEquals(Arrays.asList(all.getJSONObject(4).getString("fileuid"), all.getJSONObject(5).getString("fileuid")),
            task.getJSONArray("successentryentity").stream().map(e -> ((JSONObject) e).getString("fileid")).collect(Collectors.toList()));
        assertEquals(2, task.getJSONArray("failentryentity").size());
        // Attachments from both runs remain, two from each.
        assertEquals(4, records("bos_attachment").size());
        // Person 102's idcardfield joins the old and new id card uids with a comma.
        assertEquals(firstRun.getJSONObject(1).getString("fileuid") + "," + all.getJSONObject(5).getString("fileuid"),
            record("hrpi_person", 102).getString("idcardfield"));
    }

    @Test
    public void savesTheWizardsTaskOnlyOnATabWithoutBeforeImportValid() throws Exception {
        // The store starts empty here. Task 7, saved without curtabapidx, and task 8, saved with
        // beforeimportvalid=true, are not stored; only task 9, saved on tab 1 without that flag,
        // is kept.
        run("hrcc_fileimporttask", "save", "[{id:7,name:'a'}]");
        run("hrcc_fileimporttask", "save", "[{id:8,name:'b'}]", "curtabapidx=1", "beforeimportvalid=true");
        run("hrcc_fileimporttask", "save", "[{id:9,name:'c'}]", "curtabapidx=1");
        assertEquals(Collections.singletonList("c"), values("hrcc_fileimporttask", "name"));
    }

    @Test
    public void stepsBackFromTheThirdStepClearingTheEntries() throws Exception {
        importFourRows();
        // The name in the data is stored together with the step back.
        assertTrue(run("hrcc_fileimporttask", "prestep", "[{id:500,name:'重来'}]", "curtabapidx=2").isSuccess());
        JSONObject task = record("hrcc_fileimporttask", 500);
        assertEquals("重来", task.getString("name"));
        assertTrue(task.getJSONArray("successentryentity").isEmpty());
        assertTrue(task.getJSONArray("failentryentity").isEmpty());
    }
}
