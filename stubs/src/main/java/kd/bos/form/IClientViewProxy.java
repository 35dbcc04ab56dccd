// Stand-in for the host platform's interface: the actions a view sends to the client (recorded).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    /** An action whose answer the client sends back under that callback id. */
    default void addAction(String actionName, Object param, String callBackId) {
        addAction(actionName, param);
    }
}
