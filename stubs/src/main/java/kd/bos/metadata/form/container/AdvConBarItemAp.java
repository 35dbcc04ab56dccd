// Stand-in for the host platform's class: a toolbar item of an advanced container in the form's design metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.control.BarItemAp;

public class AdvConBarItemAp extends BarItemAp {
}
