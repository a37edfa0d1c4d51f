package kd.hdtc.hrcc.business.domain.fileimport.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportDelValidBean;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportFileFieldInfoBo;

/**
 * 按附件字段类型处理文件
 */
public interface IFileFieldDealService {

    /**
     * 校验附件能否删除: 附件已不存在的文件不通过
     */
    List<FileImportDelValidBean> validDeleteFile(List<FileImportFileFieldInfoBo> fileFieldInfoBoList);

    /**
     * 把导入缓存数据的文件挂到其业务数据上
     */
    void attachFile(DynamicObject migrationDyn);

    /**
     * 删除附件
     */
    void removeFile(String fileUid);
}
