// Stand-in for the host platform's class: a report column with its caption, field key, field type and width.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private LocaleString caption;
    private String fieldKey;
    private String fieldType;
    private String entityId;
    private LocaleString width;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
