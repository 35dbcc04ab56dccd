/*
 * Maps the condition field type codes "1" to "6" to the property class each type matches on a
 * form. getTypeEnum scans the constants in declaration order and returns null when no code
 * matches, so callers must handle null.
 */
package kd.ssc.task.business.condition;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;

/**
 * 条件字段的字段类型，及单据上与之对应的属性类型。
 */
public enum ConFieldTypeEnum {
    TEXT("1", TextProp.class),
    BASE_DATA("2", BasedataProp.class),
    COMBO("3", ComboProp.class),
    DATE("4", DateTimeProp.class),
    DECIMAL("5", DecimalProp.class),
    BOOLEAN("6", BooleanProp.class);

    private final String value;

    private final Class<?> propType;

    ConFieldTypeEnum(String value, Class<?> propType) {
        this.value = value;
        this.propType = propType;
    }

    public String getValue() {
        return value;
    }

    public Class<?> getPropType() {
        return propType;
    }

    /**
     * Returns null for an unknown or null value.
     */
    public static ConFieldTypeEnum getTypeEnum(String value) {
        for (ConFieldTypeEnum type : ConFieldTypeEnum.values()) {
            // The comparison starts from the constant's code, so a null input finds no match
            // instead of throwing.
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
