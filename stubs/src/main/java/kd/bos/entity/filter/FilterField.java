// Stand-in for the host platform's class: the field a filter row tests ("entry.field" for a field of an entry).
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;

    /** The form's head entity when the filter was built for one (else null). */
    private String mainEntity;

    public FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public FilterField(String fullFieldName, String mainEntity) {
        this.fullFieldName = fullFieldName;
        this.mainEntity = mainEntity;
    }

    private boolean isEntryField() {
        int dot = fullFieldName.indexOf('.');
        if (dot <= 0) {
            return false;
        }
        kd.bos.entity.MainEntityType type = mainEntity == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(mainEntity);
        return type == null || type.getAllEntities().containsKey(fullFieldName.substring(0, dot));
    }

    /** A field of a referenced object on the head (org.number): the property holding the reference. */
    public String getSrcFieldKey() {
        return isEntryField() || fullFieldName.indexOf('.') < 0 ? fullFieldName : fullFieldName.substring(0, fullFieldName.indexOf('.'));
    }

    /** The referenced entity of such a field (here the property's name); null for a plain field. */
    public String getRefEntityId() {
        return isEntryField() || fullFieldName.indexOf('.') < 0 ? null : getSrcFieldKey();
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The entry the field belongs to; for a field of the header the head entity (null when not known). */
    public String getEntityKey() {
        return isEntryField() ? fullFieldName.substring(0, fullFieldName.indexOf('.')) : mainEntity;
    }

    /** As the full name, for an entry's field too: the name the condition row and the filter script give it. */
    public String getFieldName() {
        return fullFieldName;
    }
}
