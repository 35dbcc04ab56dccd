// Stand-in for the host platform's class: a field of a card entry in the form's design metadata.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.FieldAp;

public class CardEntryFieldAp extends FieldAp {
}
