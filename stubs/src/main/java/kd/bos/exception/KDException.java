// Stand-in for the host platform's class: an exception with an error code; the message is the code's text formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    /** An exception with a message and no error code. */
    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    static String format(ErrorCode code, Object[] args) {
        String text = code == null ? null : code.getMessage();
        if (text == null || args == null || args.length == 0 || !text.contains("%")) {
            return text;
        }
        return String.format(text, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The message and the stack trace as text. */
    public String getStackTraceMessage() {
        java.io.StringWriter sw = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }
}
