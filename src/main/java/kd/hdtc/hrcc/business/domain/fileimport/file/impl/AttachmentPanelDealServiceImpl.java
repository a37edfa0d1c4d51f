/*
 * Keeps each imported file as a bos_attachment record, linked to business data by entity number,
 * data id and attachkey, and found again by the file's uid. attachFile builds and saves one record
 * from an import cache record. removeFile checks that a record with the uid exists and deletes
 * every record with that uid. validDeleteFile reports, per file, whether its record still exists.
 * loadAttachment is the shared uid lookup that the subclass also uses.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.file.IFileFieldDealService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.DateTimeUtils;

/**
 * 附件面板: 每个文件是业务数据的一条附件(bos_attachment)
 */
public class AttachmentPanelDealServiceImpl implements IFileFieldDealService {
    /**
     * Each instance holds its own service. The factory creates one instance of each class, so that
     * service is shared as well.
     */
    private final IBaseEntityService attachmentService = CommonEntityServiceFactory.getEntityService("bos_attachment");

    @Override
    public List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileFieldInfoBoList) {
        // One result per input, in input order.
        List<FileImportDelValidBean> validBeanList = new ArrayList<>(fileFieldInfoBoList.size());
        for (FileImportFileFieldInfoBo fileFieldInfoBo : fileFieldInfoBoList) {
            // Only the first file of each info is checked; getFileImportFieldInfoBo builds each
            // info with exactly one file.
            FileImportAttachmentInfo fileInfo = fileFieldInfoBo.getFileInfoList().get(0);
            // A null errMsg means the attachment still exists. Otherwise the file name fills {0}
            // of ATTACHMENT_NOT_EXIST.
            String errMsg = loadAttachment(fileInfo.getFileId()) != null ? null
                : MessageFormat.format(FileImportTipsEnum.ATTACHMENT_NOT_EXIST.getInfo(), fileInfo.getFileName());
            validBeanList.add(new FileImportDelValidBean(fileInfo.getFileId(), fileInfo.getFileName(), errMsg));
        }
        return validBeanList;
    }

    @Override
    public void attachFile(DynamicObject migrationDyn) {
        // The uid comes from the cache record's fileuid, so removeFile with that uid finds this
        // record later.
        DynamicObject attachmentDyn = attachmentService.generateEmptyDynamicObject();
        attachmentDyn.set("uid", migrationDyn.getString("fileuid"));
        attachmentDyn.set("entitynumber", migrationDyn.getString("fileentity.number"));
        attachmentDyn.set("bizdataid", migrationDyn.getLong("bizdataid"));
        attachmentDyn.set("attachkey", migrationDyn.getString("srcfieldnum"));
        attachmentDyn.set("name", migrationDyn.getString("filename"));
        attachmentDyn.set("url", migrationDyn.getString("fileurl"));
        attachmentDyn.set("size", migrationDyn.getLong("size"));
        attachmentDyn.set("description", migrationDyn.getString("attachmentdesc"));
        // The creator is the current request's user.
        attachmentDyn.set("creator", RequestContext.get().getCurrUserId());
        attachmentDyn.set("createtime", DateTimeUtils.getNowDateTime());
        attachmentService.save(attachmentDyn);
    }

    @Override
    public void removeFile(String fileUid) {
        // Checked first so that a missing attachment is an error, not a silent no-op. Unlike
        // validDeleteFile, this message shows the uid, not the file name.
        if (loadAttachment(fileUid) == null) {
            throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.ATTACHMENT_NOT_EXIST.getInfo(), fileUid));
        }
        attachmentService.deleteByFilter(new QFilter[] {new QFilter("uid", "=", fileUid)});
    }

    protected DynamicObject loadAttachment(String fileUid) {
        DynamicObject[] attachmentDynArr =
            attachmentService.loadDynamicObjectArray(new QFilter[] {new QFilter("uid", "=", fileUid)});
        // With several records for one uid the first is returned; with none, null.
        return attachmentDynArr.length == 0 ? null : attachmentDynArr[0];
    }
}
