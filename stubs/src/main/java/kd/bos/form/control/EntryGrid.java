// Stand-in for the host platform's class: the grid that shows an entry of the form.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
