// Stand-in for the host platform's enum: whether a form is opened to add, edit or view its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT
}
