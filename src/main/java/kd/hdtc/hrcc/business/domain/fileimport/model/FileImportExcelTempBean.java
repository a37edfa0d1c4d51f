/*
 * Carries one row of the import-list workbook as built by FileImportUtils: the config's main
 * entity number plus five trimmed cell texts. fileImportTaskProcessing copies each field into a
 * migration cache row.
 */
package kd.hdtc.hrcc.business.domain.fileimport.model;

/**
 * 导入清单Excel的一行
 */
public class FileImportExcelTempBean {
    private String entitynumber;
    /**
     * Source business data id as text. Validation turns it into a number only when it is all
     * digits.
     */
    private String srcbizdataid;
    /**
     * Matched against the field numbers of the config's sub-scenes.
     */
    private String srcfieldnum;
    /**
     * Bare file name, looked up in the unzip directory.
     */
    private String filename;
    private String srcuploadauthornum;
    private String attachmentdesc;

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getSrcbizdataid() {
        return srcbizdataid;
    }

    public void setSrcbizdataid(String srcbizdataid) {
        this.srcbizdataid = srcbizdataid;
    }

    public String getSrcfieldnum() {
        return srcfieldnum;
    }

    public void setSrcfieldnum(String srcfieldnum) {
        this.srcfieldnum = srcfieldnum;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSrcuploadauthornum() {
        return srcuploadauthornum;
    }

    public void setSrcuploadauthornum(String srcuploadauthornum) {
        this.srcuploadauthornum = srcuploadauthornum;
    }

    public String getAttachmentdesc() {
        return attachmentdesc;
    }

    public void setAttachmentdesc(String attachmentdesc) {
        this.attachmentdesc = attachmentdesc;
    }
}
