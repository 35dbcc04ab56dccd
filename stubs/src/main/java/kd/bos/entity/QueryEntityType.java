// Stand-in for the host platform's class: the entity of a query list (a view over a real entity).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name, true);
        this.entityName = entityName;
    }

    /** The real entity the query reads. */
    public String getEntityName() {
        return entityName;
    }
}
