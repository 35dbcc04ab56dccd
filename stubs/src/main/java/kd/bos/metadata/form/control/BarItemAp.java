// Stand-in for the host platform's class: a toolbar item in the form's design metadata.
package kd.bos.metadata.form.control;


public class BarItemAp extends ButtonAp {
}
