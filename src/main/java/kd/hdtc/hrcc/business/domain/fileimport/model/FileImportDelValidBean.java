/*
 * Immutable result of one delete check for a file, fixed at construction. getSuccess depends only
 * on errMsg being null, so any non-null message, even an empty one, counts as a failure.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 删除附件的校验结果: 无错误信息即通过
 */
public class FileImportDelValidBean {
    private final String fileId;
    private final String fileName;
    private final String errMsg;

    public FileImportDelValidBean(String fileId, String fileName, String errMsg) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.errMsg = errMsg;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Boolean getSuccess() {
        return errMsg == null;
    }
}
