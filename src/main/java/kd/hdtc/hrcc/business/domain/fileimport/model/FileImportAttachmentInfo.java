/*
 * Plain holder for one uploaded file's id, name and URL. fileImportUnZip reads the name to pick
 * .zip files and the URL to fetch their content from the temporary file cache.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 上传的文件
 */
public class FileImportAttachmentInfo {
    private String fileId;
    private String fileName;
    private String fileUrl;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
