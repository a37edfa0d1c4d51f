/*
 * Status codes of an import task: "1" for UN_EXECUTE, "2" for VALIDATA and "3" for COMPLETE.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入任务处理状态
 */
public enum FileImportTaskDealStatusEnum {
    UN_EXECUTE("1"), VALIDATA("2"), COMPLETE("3");

    private final String status;

    FileImportTaskDealStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
