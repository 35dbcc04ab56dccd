// Stand-in for the host platform's class: a deployed application: its internal id and its number.
package kd.bos.entity.app;

public class AppInfo extends kd.bos.entity.AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
