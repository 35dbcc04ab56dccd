// Stand-in for the host platform's class: one finding of an organisation-change check: the data it concerns and why.
package kd.bos.org.model;

public class OrgChangeCheckDetail {
    private String entityNumber;
    private Object dataId;
    private String description;

    public OrgChangeCheckDetail() {
    }

    public OrgChangeCheckDetail(String entityNumber, Object dataId, String description) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.description = description;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
