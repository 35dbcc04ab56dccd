// Stand-in for the host platform's class: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, Object message, Throwable t) {
                System.err.println(level + " " + name + " " + message);
                if (t != null) {
                    System.err.println("    " + t);
                }
            }

            public void info(String message) {
                write("INFO", message, null);
            }

            public void info(String message, Throwable t) {
                write("INFO", message, t);
            }

            public void info(String format, Object... args) {
                write("INFO", format + " " + java.util.Arrays.toString(args), null);
            }

            public void warn(String message) {
                write("WARN", message, null);
            }

            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            public void warn(String format, Object... args) {
                write("WARN", format + " " + java.util.Arrays.toString(args), null);
            }

            public void error(String message) {
                write("ERROR", message, null);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            public void error(Throwable t) {
                write("ERROR", "", t);
            }

            public void error(String format, Object... args) {
                write("ERROR", format + " " + java.util.Arrays.toString(args), null);
            }

            // In this stub, debug messages are always dropped and isDebugEnabled is always false,
            // whatever the configured level, unlike the platform's logger, which writes debug
            // output when that level is on.
            public void debug(String message) {
            }

            public void debug(String format, Object... args) {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return true;
            }
        };
    }
}
