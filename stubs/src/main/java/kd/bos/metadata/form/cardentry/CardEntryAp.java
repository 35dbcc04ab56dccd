// Stand-in for the host platform's class: a card entry in the form's design metadata.
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

public class CardEntryAp extends EntryAp {
}
