/*
 * Prepares input for a file-import task on the local file system. It unpacks uploaded zip archives
 * into a per-config, per-task temporary directory and reads the import-list workbook into row
 * beans. getUnZipDir is the shared path rule, so the directory fileImportUnZip writes into is
 * where fileImportTaskProcessing later looks up each file by name. Both readers wrap IOException
 * in a business exception carrying its message.
 */
package kd.hdtc.hrcc.business.domain.fileimport.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.FileUtils;

/**
 * 文件导入: 解压附件, 解析导入清单Excel
 */
public class FileImportUtils {

    /**
     * 解压目录: 临时目录/fileimport/场景编码/任务ID
     */
    public static File getUnZipDir(String configNumber, Object pkId) {
        // Example: config number C01 and task id 42 give java.io.tmpdir/fileimport/C01/42. The
        // unzip step and the task step must pass the same number and id to meet at one directory.
        return Paths.get(System.getProperty("java.io.tmpdir"), "fileimport", configNumber, String.valueOf(pkId)).toFile();
    }

    public static void fileImportUnZip(List<FileImportAttachmentInfo> allZipFileInfoList, String configNumber,
        Object pkId) {
        File unZipDir = getUnZipDir(configNumber, pkId);
        for (FileImportAttachmentInfo zipFileInfo : allZipFileInfoList) {
            // endsWith is case-sensitive, so only names ending in lowercase .zip are unpacked;
            // ".ZIP" and other uploads are skipped.
            if (!zipFileInfo.getFileName().endsWith(".zip")) {
                continue;
            }
            TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(zipFileInfo.getFileUrl());
            // No cached content stops the whole call with the file-not-exist tip naming this
            // archive. Archives after it are not unpacked.
            if (content == null) {
                throw new HDTCBizException(
                    MessageFormat.format(FileImportTipsEnum.FILE_NOT_EXIST.getInfo(), zipFileInfo.getFileName()));
            }
            try (ZipInputStream zipInputStream = new ZipInputStream(content.getInputStream())) {
                // Inside the try, so a failure to create the directory goes through the same
                // IOException path. Nothing happens if the directory already exists.
                Files.createDirectories(unZipDir.toPath());
                for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                    if (!entry.isDirectory()) {
                        // 只取文件名, 不按压缩包内的目录写出
                        File file = new File(unZipDir, new File(entry.getName()).getName());
                        // Files.copy reads the ZipInputStream only to the end of the current
                        // entry, so the loop can move on to the next one. Because folders are
                        // dropped, same-named files from different folders or archives land on one
                        // path, and REPLACE_EXISTING keeps the last one.
                        Files.copy(zipInputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } catch (IOException e) {
                throw new HDTCBizException(e.getMessage());
            }
        }
    }

    /**
     * 读第一个工作表: 首行为表头, 其后每行依次为 源业务数据ID, 源字段, 文件名, 上传人, 附件描述
     */
    public static Map<String, Object> getFileImportExcelTempInfoMap(InputStream inputStream,
        FileImportConfigBo fileImportConfigBo) {
        List<FileImportExcelTempBean> beanList = new ArrayList<>(10);
        // A null stream yields an empty bean list rather than an error.
        if (inputStream != null) {
            // Both the workbook and the caller's stream are closed when the block ends.
            // WorkbookFactory detects the workbook format from the content.
            try (InputStream in = inputStream; Workbook workbook = WorkbookFactory.create(in)) {
                DataFormatter formatter = new DataFormatter();
                // Iterating the sheet yields only rows stored in the file. Rows never written are
                // not visited.
                for (Row row : workbook.getSheetAt(0)) {
                    String[] values = new String[5];
                    for (int i = 0; i < values.length; i++) {
                        // DataFormatter returns cell text as displayed and an empty string for a
                        // missing cell, so a numeric id shows as "1024" rather than "1024.0".
                        values[i] = formatter.formatCellValue(row.getCell(i)).trim();
                    }
                    // Row 0 is the header. A row whose five cells are all blank after trimming is
                    // dropped; a row with only a file name in the third column is kept, with its
                    // other values empty.
                    if (row.getRowNum() == 0 || String.join("", values).isEmpty()) {
                        continue;
                    }
                    FileImportExcelTempBean bean = new FileImportExcelTempBean();
                    // The entity number comes from the config, not the sheet, so every row of one
                    // workbook targets the config's main entity.
                    bean.setEntitynumber(fileImportConfigBo.getMainEntityNumber());
                    bean.setSrcbizdataid(values[0]);
                    bean.setSrcfieldnum(values[1]);
                    bean.setFilename(values[2]);
                    bean.setSrcuploadauthornum(values[3]);
                    bean.setAttachmentdesc(values[4]);
                    beanList.add(bean);
                }
            } catch (IOException e) {
                throw new HDTCBizException(e.getMessage());
            }
        }
        // The list is returned under the key fileImportExcelTempBeanList, even when empty.
        Map<String, Object> excelTempInfoMap = new HashMap<>(2);
        excelTempInfoMap.put("fileImportExcelTempBeanList", beanList);
        return excelTempInfoMap;
    }
}
