// Stand-in for the host platform's class: a field of an entry in the form's design metadata.
package kd.bos.metadata.form.control;


public class EntryFieldAp extends FieldAp {
}
