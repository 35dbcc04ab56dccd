// Stand-in for the host platform: what the plug-in asked of the host, one line each, for Host to print.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Trace {
    private static final List<String> LINES = new ArrayList<>();

    private Trace() {
    }

    public static void record(String line) {
        LINES.add(line);
    }

    public static List<String> lines() {
        return LINES;
    }

    static void clear() {
        LINES.clear();
    }
}
