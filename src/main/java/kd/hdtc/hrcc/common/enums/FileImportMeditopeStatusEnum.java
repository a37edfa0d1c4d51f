/*
 * Status codes "1" to "5" kept on import cache records, one per constant in declaration order.
 */
package kd.hdtc.hrcc.common.enums;

/**
 * 导入缓存数据处理状态
 */
public enum FileImportMeditopeStatusEnum {
    UN_IMPORT_VALID_FAIL("1"), FAIL("2"), SUCCESS("3"), EXECUTING("4"), DELETED("5");

    private final String status;

    FileImportMeditopeStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
