// Stand-in for the host platform's class: a property asked of an object whose type does not hold it.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    public ORMDesignException(String message) {
        super(message);
    }
}
