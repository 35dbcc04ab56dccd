// Stand-in for the host platform's class: the state of a tree control on the client (its focused node).
package kd.bos.form.control;

public class TreeState {
    private String focusNodeId;

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}
