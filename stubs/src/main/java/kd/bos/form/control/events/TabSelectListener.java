// Stand-in for the host platform's interface: hears a tab page chosen.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
