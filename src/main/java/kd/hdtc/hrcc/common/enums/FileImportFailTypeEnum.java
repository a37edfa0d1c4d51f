/*
 * Codes for the two kinds of import failure: "1" for a failed check, "2" for a failed processing
 * step.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 文件导入失败类型: 校验失败, 处理失败
 */
public enum FileImportFailTypeEnum {
    VALID_FAIL("1"), DEAL_FAIL("2");

    private final String value;

    FileImportFailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
