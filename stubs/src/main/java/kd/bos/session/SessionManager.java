// Stand-in for the host platform's class: the web sessions; here a fixed token per session id.
package kd.bos.session;

public class SessionManager {
    public static String getCSRFTokenValue(String globalSessionId) {
        return "csrf-" + globalSessionId;
    }
}
