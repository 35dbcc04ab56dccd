// Stand-in for the host platform's class: the numbering rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entityId;

    public CodeRuleInfo(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
