/*
 * Checks the save and reexecuted operations on import cache records, starting from the base
 * class's four-row import, in which contract.pdf and idcard.png succeed while diploma.pdf and
 * missing.pdf fail. Assertions read the stored records back by file name, so each test sees the
 * state its own operations left.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;

public class FileImportCacheOperationsTest extends FileImportTestBase {

    @Test
    public void savesAnEditedRecordBackfillingItsBusinessId() throws Exception {
        // The helper saved srcbizdataid '101'; the save also fills bizdataid with the same number,
        // 101.
        long id = fixDiploma();
        JSONObject diploma = record("hrcc_fileimportcache", id);
        assertEquals("101", diploma.getString("srcbizdataid"));
        assertEquals(101, diploma.getLongValue("bizdataid"));
    }

    @Test
    public void refusesAnEditNamingAFieldNoSubSceneHas() throws Exception {
        importFourRows();
        long id = cache("diploma.pdf").getLongValue("id");
        // photo matches neither sub scene field, attachmentpanel nor idcardfield. The message also
        // reports business id 999, so the whole record is checked, and the refused edit leaves the
        // stored field unchanged.
        OperationResult result = run("hrcc_fileimportcache", "save", "[{id:" + id + ",srcfieldnum:'photo'}]");
        assertEquals(Collections.singletonList("字段photo不是场景配置的子场景；业务数据999不存在；"), result.getMessages());
        assertEquals("attachmentpanel", cache("diploma.pdf").getString("srcfieldnum"));
    }

    @Test
    public void savesANewRecordWithItsOwnFileUid() throws Exception {
        importFourRows();
        String fileUrl = cache("contract.pdf").getString("fileurl");
        // An id of 0 creates a record. It reuses contract.pdf's file url so it points at a file
        // that exists, and bizdataid is filled from srcbizdataid '102'.
        OperationResult result = run("hrcc_fileimportcache", "save", "[{id:0,fileuid:'uid-new',scececonf:1,"
            + "fileentity:{number:'hrpi_person'},srcfieldnum:'attachmentpanel',srcbizdataid:'102',filename:'new.pdf',"
            + "fileurl:'" + fileUrl + "'}]");
        assertTrue(result.getMessages().toString(), result.isSuccess());
        JSONObject created = cache("new.pdf");
        assertEquals("uid-new", created.getString("fileuid"));
        assertEquals(102, created.getLongValue("bizdataid"));
        assertNotEquals(0, created.getLongValue("id"));
    }

    @Test
    public void reExecutesAFixedRecordAndRefusesASuccessfulOne() throws Exception {
        long id = fixDiploma();
        JSONObject contract = cache("contract.pdf");
        // Only the successful contract record is refused; the edited diploma record is still
        // re-imported.
        OperationResult result = run("hrcc_fileimportcache", "reexecuted",
            "[{id:" + id + "},{id:" + contract.getLongValue("id") + "}]");
        assertEquals(Collections.singletonList("文件" + contract.getString("fileuid") + "不是导入失败的数据，不能重新执行导入。"),
            result.getMessages());
        JSONObject diploma = record("hrcc_fileimportcache", id);
        assertEquals("3", diploma.getString("dealstatus"));
        // The re-import runs under a new task, not the wizard's task 500, with status "3" and type
        // "1" (import); its first success entry becomes diploma's filetask and the file gets an
        // attachment with its uid.
        long taskId = diploma.getLongValue("maintaskid");
        assertNotEquals(500, taskId);
        JSONObject task = record("hrcc_fileimporttask", taskId);
        assertEquals("3", task.getString("taskstatus"));
        assertEquals("1", task.getString("tasktype"));
        assertEquals(task.getJSONArray("successentryentity").getJSONObject(0).getLongValue("id"), diploma.getLongValue("filetask"));
        assertTrue(values("bos_attachment", "uid").contains(diploma.getString("fileuid")));
        // The refused contract record keeps its main task.
        assertEquals(contract.getLongValue("maintaskid"), cache("contract.pdf").getLongValue("maintaskid"));
    }

    @Test
    public void refusesAFailedRecordThatIsStillInvalid() throws Exception {
        importFourRows();
        JSONObject missing = cache("missing.pdf");
        // missing.pdf is absent from the zip, so the check fails again and the record keeps status
        // "1".
        OperationResult result = run("hrcc_fileimportcache", "reexecuted", "[{id:" + missing.getLongValue("id") + "}]");
        assertEquals(Collections.singletonList("文件" + missing.getString("fileuid") + "不符合导入要求：文件missing.pdf不存在；"),
            result.getMessages());
        assertEquals("1", cache("missing.pdf").getString("dealstatus"));
    }

    @Test
    public void refusesEachRecordWhenOnlySuccessfulOnesAreSelected() throws Exception {
        importFourRows();
        JSONObject contract = cache("contract.pdf");
        JSONObject idcard = cache("idcard.png");
        OperationResult result = run("hrcc_fileimportcache", "reexecuted",
            "[{id:" + contract.getLongValue("id") + "},{id:" + idcard.getLongValue("id") + "}]");
        // Each refused record gets its own message, in selection order.
        assertEquals(Arrays.asList("文件" + contract.getString("fileuid") + "不是导入失败的数据，不能重新执行导入。",
            "文件" + idcard.getString("fileuid") + "不是导入失败的数据，不能重新执行导入。"), result.getMessages());

        // a record saved without an entity
        assertTrue(run("hrcc_fileimportcache", "save", "[{id:0,fileuid:'uid-new',scececonf:1,srcfieldnum:'attachmentpanel',"
            + "srcbizdataid:'102',filename:'new.pdf',fileurl:'" + contract.getString("fileurl") + "'}]").isSuccess());
        // A record saved with no file entity and never imported is refused as not failed, like the
        // successful ones.
        result = run("hrcc_fileimportcache", "reexecuted", "[{id:" + cache("new.pdf").getLongValue("id") + "}]");
        assertEquals(Collections.singletonList("文件uid-new不是导入失败的数据，不能重新执行导入。"), result.getMessages());
    }
}
