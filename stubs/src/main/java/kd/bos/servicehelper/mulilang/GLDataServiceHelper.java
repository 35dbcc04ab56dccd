// Stand-in for the host platform's class: the languages enabled; here the default one is zh_CN.
package kd.bos.servicehelper.mulilang;

public class GLDataServiceHelper {
    public static String getDefaultLocaleId() {
        // Fixed in this stub; the host answers its configured default language.
        return "zh_CN";
    }
}
