/*
 * A plain holder for one row of a survey project list, with only getters and setters and no logic.
 * Every value, including the count and both timestamps, is kept as a String with no parsing or
 * checks. Each field starts as null until it is set.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.util.List;

/**
 * 问卷平台的问卷项目（项目清单接口的一行）
 */
public class ProjectInfoDTO {
    private String survey_id;
    private String survey_name;
    private String status;
    private String fcount;
    private String createDT;
    private String updateDT;
    private String uid;
    private String preview_link;
    private String edit_link;
    private String response_link;
    private String customAttr;
    /**
     * This is the only collection field. It stays null until setDeliver_types is called, so
     * readers must check for null before iterating.
     */
    private List<String> deliver_types;

    public String getSurvey_id() {
        return survey_id;
    }

    public void setSurvey_id(String survey_id) {
        this.survey_id = survey_id;
    }

    public String getSurvey_name() {
        return survey_name;
    }

    public void setSurvey_name(String survey_name) {
        this.survey_name = survey_name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFcount() {
        return fcount;
    }

    /**
     * Stored as given, with no numeric check or conversion. A caller that needs a number must
     * parse it and handle text that is not numeric.
     */
    public void setFcount(String fcount) {
        this.fcount = fcount;
    }

    public String getCreateDT() {
        return createDT;
    }

    public void setCreateDT(String createDT) {
        this.createDT = createDT;
    }

    public String getUpdateDT() {
        return updateDT;
    }

    public void setUpdateDT(String updateDT) {
        this.updateDT = updateDT;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPreview_link() {
        return preview_link;
    }

    public void setPreview_link(String preview_link) {
        this.preview_link = preview_link;
    }

    public String getEdit_link() {
        return edit_link;
    }

    public void setEdit_link(String edit_link) {
        this.edit_link = edit_link;
    }

    public String getResponse_link() {
        return response_link;
    }

    public void setResponse_link(String response_link) {
        this.response_link = response_link;
    }

    public String getCustomAttr() {
        return customAttr;
    }

    public void setCustomAttr(String customAttr) {
        this.customAttr = customAttr;
    }

    public List<String> getDeliver_types() {
        return deliver_types;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes to that list show through
     * this object.
     */
    public void setDeliver_types(List<String> deliver_types) {
        this.deliver_types = deliver_types;
    }
}
