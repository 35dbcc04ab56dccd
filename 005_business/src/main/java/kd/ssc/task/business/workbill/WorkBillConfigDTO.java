package kd.ssc.task.business.workbill;

import java.util.List;
import java.util.Map;

/**
 * What a work bill definition (its number, name and panels with their fields) asks of the bill
 * form that is generated for it in the extension application.
 */
public class WorkBillConfigDTO {

    /**
     * The application passed to saveFormMeta as the one the form is deployed in.
     */
    private String bizAppId;

    /** The generated form's id; empty until the form is created. */
    private String formId;

    /**
     * Also used as the new form's id by createBillFormModel.
     */
    private String number;

    /**
     * Used as the name of the generated form.
     */
    private String name;

    /** One map a panel: number, name, paneltype, hidden and fields (one map a field: number, name). */
    private List<Map<String, Object>> panels;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, Object>> getPanels() {
        return panels;
    }

    public void setPanels(List<Map<String, Object>> panels) {
        this.panels = panels;
    }
}
