/*
 * Plain holder pairing an import source string with a list of uploaded file entries, each carrying
 * an id, name and URL. Both fields stay null until set.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.List;

/**
 * 附件字段的文件
 */
public class FileImportFileFieldInfoBo {
    private String importSource;
    private List<FileImportAttachmentInfo> fileInfoList;

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public List<FileImportAttachmentInfo> getFileInfoList() {
        return fileInfoList;
    }

    public void setFileInfoList(List<FileImportAttachmentInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }
}
