// Stand-in for the host platform's interface: where a formula's variables get their values.
package kd.bos.entity.formula;

public interface ExpressionContext {
    Boolean tryGetValue(String name, OutValue<Object> value);
}
