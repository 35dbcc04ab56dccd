// Stand-in for the host platform's interface: hears the answer to a confirmation it asked for.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
