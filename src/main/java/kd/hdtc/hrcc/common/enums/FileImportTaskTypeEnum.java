/*
 * Codes for the two kinds of file import task: "1" import, "2" delete.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入任务类型
 */
public enum FileImportTaskTypeEnum {
    IMPORT("1"), DELETE("2");

    private final String type;

    FileImportTaskTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
