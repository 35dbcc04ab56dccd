// Stand-in for the host platform's class: sends messages through the message centre; here each is recorded.
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Store;
import standin.Trace;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo message) {
        Trace.record("sendMessage " + message.getType() + "/" + message.getNotifyType() + " to " + message.getUserIds()
                + ": " + message.getMessageTitle());
        return Store.newId();
    }

    public static void batchSendMessages(List<MessageInfo> messages) {
        for (MessageInfo message : messages) {
            sendMessage(message);
        }
    }
}
