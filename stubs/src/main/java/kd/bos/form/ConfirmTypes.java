// Stand-in for the host platform's enum: the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
