package kd.hdtc.hrcc.business.domain.fileimport;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportAttachmentInfo;
import kd.hdtc.hrcc.business.domain.fileimport.model.FileImportExcelTempBean;

/**
 * 文件导入任务
 */
public interface IFileImportTaskDomainService {

    /**
     * 按Excel的每一行生成导入缓存数据, 校验, 保存并执行任务
     */
    void fileImportTaskProcessing(long sceneConfPKId, long taskId, List<FileImportAttachmentInfo> allZipFileInfoList,
        List<FileImportExcelTempBean> fileImportExcelTempBeanList);

    /**
     * 生成后台执行任务的作业
     */
    void genExecuteTask(DynamicObject taskDyn);
}
