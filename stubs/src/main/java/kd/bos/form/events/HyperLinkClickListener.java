// Stand-in for the host platform's interface: hears a hyperlink cell of a grid or report being clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
