// Stand-in for the host platform's interface: a plug-in of a bill form (the bill's events, with empty defaults).
package kd.bos.bill;

import java.util.EventObject;

public interface IBillPlugin {
    default void afterLoadData(EventObject e) {
    }
}
