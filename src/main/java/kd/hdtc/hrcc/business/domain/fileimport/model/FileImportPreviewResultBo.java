/*
 * Per-main-entity tally built by validFileImportPreviewResult, keyed by entity number. It counts
 * rows whose validation succeeded and treats the rest as failures, so the two counts sum to the
 * rows checked for that entity.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 文件导入预览结果: 一个主实体校验通过与未通过的文件数
 */
public class FileImportPreviewResultBo {
    private String mainEntityNumber;
    private int successCount;
    private int failCount;

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
