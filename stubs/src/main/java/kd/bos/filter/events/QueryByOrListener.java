// Stand-in for the host platform's interface: decides whether a filter panel joins its tabs by OR.
package kd.bos.filter.events;

public interface QueryByOrListener {
    void queryByOr(QueryByOrEvent event);
}
