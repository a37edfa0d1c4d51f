package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.List;

/**
 * 附件所在字段及其文件
 */
public class FileImportFileFieldInfoBo {
    private String fieldNumber;
    private String fieldType;
    private long bizDataId;
    private String importSource;
    private List<FileImportAttachmentInfo> fileInfoList;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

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
