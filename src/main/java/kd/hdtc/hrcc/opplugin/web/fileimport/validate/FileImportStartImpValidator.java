/*
 * Validates the start of a file import. It resolves the chosen scene configuration from the
 * operation option, unzips the uploaded attachments under that configuration's number and the
 * record id, and parses the first non-zip attachment as the Excel workbook. The parsed row beans
 * are written back to the option as JSON under fileImportExcelTempBeanList, so later stages of the
 * same operation can read them without parsing again. Only the first data entity is examined, and
 * HDTCBizException failures become error messages on that entity instead of propagating.
 */
package kd.hdtc.hrcc.opplugin.web.fileimport.validate;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.entity.ExtendedDataEntity;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrcc.business.common.enums.FileImportTipsEnum;
import kd.hdtc.hrcc.business.domain.fileimport.IFileImportConfigDomainService;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportConfigBo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;
import kd.hdtc.hrcc.business.domain.fileimport.utils.FileImportUtils;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.FileUtils;
import kd.hdtc.hrdbs.opplugin.validator.HDTCDataBaseValidator;

/**
 * 文件导入-开始导入校验类
 */
public class FileImportStartImpValidator extends HDTCDataBaseValidator {

    /**
     * Looked up once per validator instance; it supplies the scene configuration that drives both
     * the unzip and the Excel parsing.
     */
    private IFileImportConfigDomainService fileImportConfigDomainService =
        ServiceFactory.getService(IFileImportConfigDomainService.class);

    @Override
    public void validate() {
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        try {
            Object pkId = dataEntity.getDataEntity().get("id");
            // The selectscene option must hold the numeric id of the scene configuration chosen
            // for this import.
            long sceneConfPKId = Long.parseLong(this.getOption().getVariableValue("selectscene"));
            FileImportConfigBo fileImportConfigBo = fileImportConfigDomainService.getConfigBoById(sceneConfPKId);
            // 解压缩附件
            List<FileImportAttachmentInfo> allZipFileInfoList =
                JSONArray.parseArray(this.getOption().getVariableValue("allZipFileInfoList"),
                    FileImportAttachmentInfo.class);
            // Extracts the zip attachments, keyed by configuration number and record id, before
            // the Excel attachment is picked from the same list.
            FileImportUtils.fileImportUnZip(allZipFileInfoList, fileImportConfigBo.getConfigNumber(), pkId);
            // 校验Excel数据解析出来是否为空，取第一个非zip附件作为Excel
            FileImportAttachmentInfo excelFileImportAttachmentInfo =
                allZipFileInfoList.stream()
                    .filter(fileImportAttachmentInfo -> !fileImportAttachmentInfo.getFileName().endsWith(".zip"))
                    .findFirst().orElseThrow(() -> new HDTCBizException(FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo()));
            // A missing cache entry is passed on as a null stream, so FileImportUtils decides how
            // an absent file is handled.
            TempFileCacheDownloadable.Content content =
                FileUtils.getCacheContentFromTempUrl(excelFileImportAttachmentInfo.getFileUrl());
            Map<String, Object> fileImportExcelTempInfoMap =
                FileImportUtils.getFileImportExcelTempInfoMap(content != null ? content.getInputStream() : null,
                    fileImportConfigBo);
            List<FileImportExcelTempBean> fileImportExcelTempBeanList =
                (List<FileImportExcelTempBean>)fileImportExcelTempInfoMap.get("fileImportExcelTempBeanList");
            // Stored before the emptiness check, so the option is set even when validation then
            // reports an error.
            this.getOption().setVariableValue("fileImportExcelTempBeanList",
                JSONArray.toJSONString(fileImportExcelTempBeanList));
            // An empty or absent bean list means the workbook produced no rows, and the operation
            // is blocked with the no-data tip.
            if (CollectionUtils.isEmpty(fileImportExcelTempBeanList)) {
                this.addErrorMessage(dataEntity, FileImportTipsEnum.EXCEL_NO_DATA_ERROR.getInfo());
            }
        } catch (HDTCBizException bizException) {
            // Reports the failure on the first entity, the same one validated above.
            this.addErrorMessage(this.getDataEntities()[0], bizException.getMessage());
        }
    }
}
