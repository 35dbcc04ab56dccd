// Stand-in for the host platform's class: a workflow task: its id and its control settings (JSON).
package kd.bos.workflow.engine.task;

public class TaskInfo {
    private Long id;
    private String control;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }
}
