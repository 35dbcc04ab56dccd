// Stand-in for the host platform's interface: hears a rating control's score change.
package kd.bos.form.control.events;

public interface RateListener {
    void update(RateEvent rateEvent);
}
