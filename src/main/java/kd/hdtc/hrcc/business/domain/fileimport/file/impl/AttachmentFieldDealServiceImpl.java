/*
 * Handles files whose business data also keeps a comma-separated uid list in a field, on top of
 * the bos_attachment record that the parent class manages. attachFile appends the uid to that
 * field, saves the business data, and then lets the parent create the attachment record.
 * removeFile takes the uid out of the field on the data the attachment points at, and then lets
 * the parent delete the attachment record. validDeleteFile is inherited unchanged.
 */
package kd.hdtc.hrcc.business.domain.fileimport.file.impl;

import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;

/**
 * 附件字段: 除附件(bos_attachment)外, 业务数据的该字段记着附件的uid, 以逗号分隔
 */
public class AttachmentFieldDealServiceImpl extends AttachmentPanelDealServiceImpl {

    @Override
    public void attachFile(DynamicObject migrationDyn) {
        IBaseEntityService bizEntityService =
            CommonEntityServiceFactory.getEntityService(migrationDyn.getString("fileentity.number"));
        DynamicObject[] bizDynArr = bizEntityService.loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "=", migrationDyn.getLong("bizdataid"))});
        // Missing business data throws before anything is saved.
        if (bizDynArr.length == 0) {
            throw new HDTCBizException(MessageFormat.format(FileImportTipsEnum.BIZ_DATA_NOT_EXIST.getInfo(),
                migrationDyn.getString("bizdataid")));
        }
        String field = migrationDyn.getString("srcfieldnum");
        String fileUids = bizDynArr[0].getString(field);
        String fileUid = migrationDyn.getString("fileuid");
        // Example: a field holding "u1,u2" plus uid "u3" becomes "u1,u2,u3", and a null or empty
        // field becomes just "u3". A uid already present is not checked for.
        bizDynArr[0].set(field, Strings.isNullOrEmpty(fileUids) ? fileUid : fileUids + "," + fileUid);
        // The business data is saved before the parent writes the attachment record.
        bizEntityService.save(bizDynArr[0]);
        super.attachFile(migrationDyn);
    }

    @Override
    public void removeFile(String fileUid) {
        // When no attachment has this uid, the field is left alone and the parent's removeFile
        // throws ATTACHMENT_NOT_EXIST.
        DynamicObject attachmentDyn = loadAttachment(fileUid);
        if (attachmentDyn != null) {
            // attachkey names the field that holds the uid list, since attachFile copies
            // srcfieldnum into it.
            String field = attachmentDyn.getString("attachkey");
            IBaseEntityService bizEntityService =
                CommonEntityServiceFactory.getEntityService(attachmentDyn.getString("entitynumber"));
            for (DynamicObject bizDyn : bizEntityService.loadDynamicObjectArray(
                new QFilter[] {new QFilter("id", "=", attachmentDyn.getLong("bizdataid"))})) {
                // Blank parts are dropped along with the uid. Example: "u1,,u2,u3" without u2
                // gives "u1,u3", and a null field gives "".
                bizDyn.set(field, Arrays.stream(Strings.nullToEmpty(bizDyn.getString(field)).split(","))
                    .filter(uid -> !uid.isEmpty() && !uid.equals(fileUid)).collect(Collectors.joining(",")));
                bizEntityService.save(bizDyn);
            }
        }
        super.removeFile(fileUid);
    }
}
