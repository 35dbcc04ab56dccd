// Stand-in for the host platform's class: workflow helpers.
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.entity.ILocaleString;

public class WfUtils {
    /** No text in the signed-in language. */
    public static boolean isEmpty(ILocaleString text) {
        return text == null || text.getLocaleValue() == null || text.getLocaleValue().trim().isEmpty();
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
