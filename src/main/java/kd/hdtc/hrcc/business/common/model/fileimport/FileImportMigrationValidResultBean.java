/*
 * Collects the error text for one import cache record, identified by its file uid.
 */
package kd.hdtc.hrcc.business.common.model.fileimport;

/**
 * 导入缓存数据的校验结果: 未收集到错误信息即通过
 */
public class FileImportMigrationValidResultBean {
    private final String fileUid;
    private final StringBuilder errMsgSb = new StringBuilder();

    public FileImportMigrationValidResultBean(String fileUid) {
        this.fileUid = fileUid;
    }

    public String getFileUid() {
        return fileUid;
    }

    /**
     * The builder itself is returned, so checks append to it in place.
     */
    public StringBuilder getErrMsgSb() {
        return errMsgSb;
    }

    /**
     * Boxed, but never null, since the value comes from a comparison.
     */
    public Boolean getSuccess() {
        return errMsgSb.length() == 0;
    }
}
