// Stand-in for the host platform's class: a label in the form's design metadata.
package kd.bos.metadata.form.control;


public class LabelAp extends ButtonAp {
}
