// Stand-in for the host platform's class: a deployed application as the application metadata cache gives it.
package kd.bos.entity;

public abstract class AppInfo {
    public abstract String getId();

    public abstract String getNumber();
}
