// Stand-in for the host platform's interface: a function a formula may call, by name.
package kd.bos.formula.excel;

public interface UDFunction {
    String getName();

    Object call(Object... args);
}
