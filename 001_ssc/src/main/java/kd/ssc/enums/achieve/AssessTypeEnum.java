/*
 * Pairs each assessment type code with its calculation factor field and finds a type by its code.
 */
package kd.ssc.enums.achieve;

public enum AssessTypeEnum {
    USER("2", CalFactorFieldConfigEnum.ACHIEVE_USER),
    WORK_GROUP("3",CalFactorFieldConfigEnum.ACHIEVE_WORK_GROUP),
    SSC_ORG( "4",CalFactorFieldConfigEnum.ACHIEVE_SSC);

    private final String value;

    private final CalFactorFieldConfigEnum factorFieldConfigEnum;

    AssessTypeEnum(String value,CalFactorFieldConfigEnum factorFieldConfigEnum) {
        this.value = value;
        this.factorFieldConfigEnum = factorFieldConfigEnum;
    }

    public String getValue() {
        return value;
    }

    public CalFactorFieldConfigEnum getFactorFieldConfigEnum() {
        return factorFieldConfigEnum;
    }

    /**
     * Returns the constant whose code equals the argument, or null for an unknown or null code;
     * these codes differ from the factor keys, e.g. USER is "2" while ACHIEVE_USER is "1".
     */
    public static AssessTypeEnum getAssessTypeByValue(String value) {
        for(AssessTypeEnum type : AssessTypeEnum.values()){
            if(type.getValue().equals(value)){
                return type;
            }
        }
        return null;
    }
}
