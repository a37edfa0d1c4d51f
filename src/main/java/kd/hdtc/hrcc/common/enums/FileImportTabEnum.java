/*
 * Pairs each of the three wizard steps' tab indexes, "0" to "2", with the key of its tab control.
 * getTabContrKeyByIdx matches the index as a string, so "1" gives "tabsecondstep" while any
 * unmatched value, null included, gives null.
 */
package kd.hdtc.hrcc.common.enums;

import java.util.Arrays;

/**
 * 文件导入向导的三个步骤: 页签序号与页签控件标识
 */
public enum FileImportTabEnum {
    FIRST_STEP("0", "tabfirststep"), SECOND_STEP("1", "tabsecondstep"), THIRD_STEP("2", "tabthirdstep");

    private final String idx;
    private final String tabControlKey;

    FileImportTabEnum(String idx, String tabControlKey) {
        this.idx = idx;
        this.tabControlKey = tabControlKey;
    }

    public String getTabControlKey() {
        return tabControlKey;
    }

    public static String getTabContrKeyByIdx(String idx) {
        return Arrays.stream(values()).filter(tab -> tab.idx.equals(idx)).map(FileImportTabEnum::getTabControlKey)
            .findFirst().orElse(null);
    }
}
