// Stand-in for the host platform's enum: the button the user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Abort, Retry, Ignore, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
