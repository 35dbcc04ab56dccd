// Stand-in for the host platform's class: an attachment panel in the form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {
}
