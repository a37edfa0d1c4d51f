/*
 * Chooses the file-handling service for an attachment field type. ATTACHMENT_FIELD gets the field
 * service, every other non-null type gets the panel service, and null gets null. The two services
 * are created once and shared by all callers.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file;

import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentFieldDealServiceImpl;
import kd.hdtc.hrcc.business.domain.fileimport.file.impl.AttachmentPanelDealServiceImpl;
import kd.hdtc.hrcc.common.enums.FileFieldTypeEnum;

/**
 * 按附件字段类型取文件处理服务
 */
public class FileImportFieldDealServiceFactory {
    private static final IFileFieldDealService PANEL_SERVICE = new AttachmentPanelDealServiceImpl();
    private static final IFileFieldDealService FIELD_SERVICE = new AttachmentFieldDealServiceImpl();

    public static IFileFieldDealService getServiceByType(FileFieldTypeEnum fileFieldTypeEnum) {
        if (fileFieldTypeEnum == null) {
            return null;
        }
        return fileFieldTypeEnum == FileFieldTypeEnum.ATTACHMENT_FIELD ? FIELD_SERVICE : PANEL_SERVICE;
    }
}
