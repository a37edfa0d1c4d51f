/*
 * Holds one scene configuration as loaded by the config domain service. The config number names
 * the unzip directory. The main entity number decides which entity business data ids are checked
 * against. The sub-scene list is matched by field number during validation, and the id is written
 * into each task's config field.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

import java.util.List;

/**
 * 文件导入场景配置
 */
public class FileImportConfigBo {
    private Long id;
    private String configNumber;
    private String mainEntityNumber;
    private String importSource;
    private List<FileImportSubSceneBo> fileImportSubSceneList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public String getImportSource() {
        return importSource;
    }

    public void setImportSource(String importSource) {
        this.importSource = importSource;
    }

    public List<FileImportSubSceneBo> getFileImportSubSceneList() {
        return fileImportSubSceneList;
    }

    public void setFileImportSubSceneList(List<FileImportSubSceneBo> fileImportSubSceneList) {
        this.fileImportSubSceneList = fileImportSubSceneList;
    }
}
