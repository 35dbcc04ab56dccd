// Stand-in for the host platform's class: the deployed applications; here an application's id is its number.
package kd.bos.entity;

import kd.bos.entity.app.AppInfo;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
