// Stand-in for the host platform's class: a control that shows a web page; its address and the messages posted to it are recorded.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;
import standin.Host;
import standin.Trace;

public class IFrame extends Control {

    public void setSrc(String src) {
        Trace.record("iframe " + getKey() + " src " + src);
    }

    public void postMessage(IFrameMessage message) {
        Trace.record("iframe " + getKey() + " message " + message.getType() + " to " + message.getOrigin() + ": "
            + Host.show(message.getContent()));
    }
}
