package kd.hdtc.hrcc.business.application.fileimport;

import java.util.List;

/**
 * 文件导入的文件操作
 */
public interface IFileImportFileOpApplicationService {

    /**
     * 生成后台删除删除任务中文件的作业
     */
    void generateFileDeleteJob(List<Long> taskIdList);
}
