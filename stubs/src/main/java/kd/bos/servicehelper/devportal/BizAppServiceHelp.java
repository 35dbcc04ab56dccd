// Stand-in for the host platform's class: the deployed applications; here an application's id is its number.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
