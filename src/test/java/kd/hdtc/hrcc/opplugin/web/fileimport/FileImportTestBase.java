package kd.hdtc.hrcc.opplugin.web.fileimport;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.entity.operate.result.OperationResult;
import kd.hdtc.hrcc.opplugin.web.OperationTestBase;

/**
 * A scene config (id 1) on hrpi_person with a panel (sub scene 11) and a field (sub scene 12), persons
 * 101 and 102, the wizard's stored task 500, and a zip of contract.pdf, idcard.png and diploma.pdf.
 */
public abstract class FileImportTestBase extends OperationTestBase {
    /** A panel file, a field file, a business id that is no person, a file the zip lacks. */
    protected static final String[] FOUR_ROWS = {"101,attachmentpanel,contract.pdf,u01,合同",
        "102,idcardfield,idcard.png,u01,身份证", "999,attachmentpanel,diploma.pdf,u01,学历", "101,attachmentpanel,missing.pdf,u01,"};

    protected void seed() throws Exception {
        run("hrcc_fileimportconfig", "save", "[{id:1,number:'personfile',mainentity:'hrpi_person',"
            + "subsceneentry:[{id:11,fieldnumber:'attachmentpanel',fieldtype:'1'},{id:12,fieldnumber:'idcardfield',fieldtype:'2'}]}]");
        run("hrpi_person", "save", "[{id:101,name:'张三'},{id:102,name:'李四'}]");
        run("hrcc_fileimporttask", "save", "[{id:500,name:'导入'}]", "curtabapidx=0");
    }

    /** Starts the import of task 500 with a sheet of the given comma-separated rows. */
    protected OperationResult startImport(String... rows) throws Exception {
        File dir = folder.newFolder();
        File zip = new File(dir, "files.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"contract.pdf", "idcard.png", "diploma.pdf"}) {
                out.putNextEntry(new ZipEntry("files/" + name));
                out.write(name.getBytes());
            }
        }
        File sheet = new File(dir, "list.xlsx");
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(sheet)) {
            workbook.createSheet().createRow(0).createCell(0).setCellValue("源业务数据ID");
            for (int i = 0; i < rows.length; i++) {
                Row row = workbook.getSheetAt(0).createRow(i + 1);
                String[] values = rows[i].split(",", -1);
                for (int j = 0; j < values.length; j++) {
                    row.createCell(j).setCellValue(values[j]);
                }
            }
            workbook.write(out);
        }
        return run("hrcc_fileimporttask", "startimport", "[{id:500}]", "curtabapidx=1", "selectscene=1",
            "allZipFileInfoList=[{fileName:'files.zip',fileUrl:'" + zip + "'},{fileName:'list.xlsx',fileUrl:'" + sheet + "'}]");
    }

    protected void importFourRows() throws Exception {
        seed();
        assertTrue(startImport(FOUR_ROWS).isSuccess());
    }

    /** Imports the four rows and points diploma.pdf, failed for business id 999, at person 101. */
    protected long fixDiploma() throws Exception {
        importFourRows();
        long id = cache("diploma.pdf").getLongValue("id");
        assertTrue(run("hrcc_fileimportcache", "save", "[{id:" + id + ",srcbizdataid:'101'}]").isSuccess());
        return id;
    }

    protected JSONObject cache(String fileName) throws Exception {
        return records("hrcc_fileimportcache").stream().map(JSONObject.class::cast)
            .filter(r -> fileName.equals(r.getString("filename"))).findFirst().orElse(null);
    }
}
