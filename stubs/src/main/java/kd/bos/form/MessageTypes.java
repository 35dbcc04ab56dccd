// Stand-in for the host platform's enum: the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
