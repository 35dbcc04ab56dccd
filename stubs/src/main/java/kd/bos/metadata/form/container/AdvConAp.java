// Stand-in for the host platform's class: an advanced container in the form's design metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConAp extends ControlAp<Object> {
}
