/*
 * One sub-scene row of a scene configuration: its entry id, field number and field type.
 * Validation matches fieldNumber to a row's source field and writes subSceneId onto the row, and
 * the field type later selects the attach service.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 文件导入子场景: 主实体的附件字段或附件面板
 */
public class FileImportSubSceneBo {
    private Long subSceneId;
    private String fieldNumber;
    private String fieldType;

    public Long getSubSceneId() {
        return subSceneId;
    }

    public void setSubSceneId(Long subSceneId) {
        this.subSceneId = subSceneId;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
