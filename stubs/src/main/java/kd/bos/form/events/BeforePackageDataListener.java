// Stand-in for the host platform's interface: hears the rows of a list page before they are shown.
package kd.bos.form.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
