// Stand-in for the host platform's class: a mobile toolbar item in the form's design metadata.
package kd.bos.metadata.form.mcontrol;

import kd.bos.metadata.form.control.BarItemAp;

public class MBarItemAp extends BarItemAp {
}
