/*
 * Keeps the default Chinese text of each file import message and resolves its localized form
 * through ResManager.
 */
package kd.hdtc.hrcc.business.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 文件导入提示信息; {0}, {1} 由 MessageFormat 填入
 */
public enum FileImportTipsEnum {
    EXCEL_NO_DATA_ERROR("Excel中没有可导入的数据。"),
    CONFIG_NOT_EXIST("场景配置不存在。"),
    MIGRATION_NO_DATA_ERROR("所选的导入缓存数据不存在。"),
    MIGRATION_NO_DEL_DATA_ERROR("没有可删除的附件。"),
    MIGRATION_IMPORT_DATA_SELECT_ERROR("文件{0}不是导入失败的数据，不能重新执行导入。"),
    MIGRATION_DELETE_DATA_SELECT_ERROR("文件{0}不是导入成功的数据，不能删除附件。"),
    MIGRATION_HAS_NO_DATA("文件{0}不符合导入要求：{1}"),
    SUB_SCENE_NOT_EXIST("字段{0}不是场景配置的子场景；"),
    BIZ_DATA_NOT_EXIST("业务数据{0}不存在；"),
    FILE_NOT_EXIST("文件{0}不存在；"),
    ATTACHMENT_NOT_EXIST("附件{0}已不存在。");

    private final String info;

    FileImportTipsEnum(String info) {
        this.info = info;
    }

    public String getInfo() {
        // The resource key is "FileImportTipsEnum_" plus the constant name, e.g.
        // FileImportTipsEnum_FILE_NOT_EXIST, in the project hdtc-hrcc-business. Callers fill the
        // placeholders in the returned text afterwards.
        return ResManager.loadKDString(info, "FileImportTipsEnum_" + name(), "hdtc-hrcc-business");
    }
}
