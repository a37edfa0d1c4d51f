/*
 * Codes the two attachment field kinds as "1" for the panel and "2" for the field;
 * getBizModelTypeByLevel returns the constant with a given code, or null for any other code, null
 * included.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.Arrays;

/**
 * 附件字段类型: 附件面板, 附件字段
 */
public enum FileFieldTypeEnum {
    ATTACHMENT_PANEL("1"), ATTACHMENT_FIELD("2");

    private final String value;

    FileFieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static FileFieldTypeEnum getBizModelTypeByLevel(String value) {
        return Arrays.stream(values()).filter(type -> type.value.equals(value)).findFirst().orElse(null);
    }
}
