// Stand-in for the host platform's class: the root entity of a query list; names the entity it reads.
package kd.bos.metadata.entity;

public class QueryEntity extends Entity {
    private String entityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
