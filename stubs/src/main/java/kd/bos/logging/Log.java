// Stand-in for the host platform's interface: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void info(String message, Throwable t);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void error(String format, Object... args);

    void debug(String message);

    void debug(String format, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
