// Stand-in for the host platform's interface: hears clicks on a list's rows (its methods have defaults in the host).
package kd.bos.list.events;

public interface ListRowClickListener {
}
