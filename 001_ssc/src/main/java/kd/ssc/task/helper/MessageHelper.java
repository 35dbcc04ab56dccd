/*
 * Sends shared-task reminders through the message center in the background. sendMessage hands the
 * task array to a shared pool, and the pool thread does the work: getChannels reads the configured
 * channel numbers and keeps those that exist, getPersonId groups the tasks by handler, and one
 * message per handler is built and sent in a single batch. When no usable channel is found nothing
 * is sent. Any failure while building or sending is only logged, so callers never see it.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.config.TaskParamHelper;

public class MessageHelper {
    private static final Log log = LogFactory.getLog(MessageHelper.class);
    /**
     * Shared pool for the sends; sendMessage returns before the messages are built, so the
     * caller's array is read later on a pool thread.
     */
    public static final ExecutorService threadPool = ThreadPools.newCachedExecutorService("ssc-send-message", 5, 10);
    /**
     * Name of the task parameter that holds a comma-separated list of channel numbers.
     */
    public static final String channelParamKey = "msgCenterChannelNumbers";

    /**
     * Null or empty input queues nothing. Example: tasks for handlers A, A, A and B give two
     * messages, with A's title carrying 3 and B's carrying 1.
     */
    public static void sendMessage(DynamicObject[] disTasks) {
        if (disTasks != null && disTasks.length > 0) {
            threadPool.execute(() -> {
                String channels = getChannels();
                // Checked inside the pool thread, so a missing parameter or no matching channel
                // ends the job without an error.
                if (StringUtils.isEmpty(channels)) return;
                try {
                    Map<Long, List<DynamicObject>> person2Tasks = Arrays.stream(disTasks).collect(Collectors.groupingBy(MessageHelper::getPersonId));
                    List<MessageInfo> msgInfos = new ArrayList<>(person2Tasks.size());
                    for (Map.Entry<Long, List<DynamicObject>> entry : person2Tasks.entrySet()) {
                        int taskCount = entry.getValue().size();
                        MessageInfo messageInfo = new MessageInfo();

                        LocaleString messageTitle = ResManager.getLocaleString("您有%s个共享任务待处理。", "MessageHelper_0", "ssc-task-common");
                        // 将任务数填入每种语言的标题
                        Set<Map.Entry<String, String>> entrySet = messageTitle.entrySet();
                        for (Map.Entry<String, String> locale : entrySet) {
                            String key = locale.getKey();
                            String value = locale.getValue();
                            if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)){
                                messageTitle.put(key, String.format(value, taskCount));
                            }
                        }
                        messageInfo.setMessageTitle(messageTitle);
                        messageInfo.setMessageContent(ResManager.getLocaleString("请打开PC端“共享任务中心>我的任务”菜单。", "MessageHelper_1", "ssc-task-common"));
                        messageInfo.setMessageTag(ResManager.getLocaleString("共享任务处理", "MessageHelper_2", "ssc-task-common"));
                        // Each message goes to exactly one user, the key of its group.
                        messageInfo.setUserIds(Collections.singletonList(entry.getKey()));
                        messageInfo.setEntityNumber("task_task");
                        messageInfo.setNotifyType(channels);
                        messageInfo.setType("message");
                        msgInfos.add(messageInfo);
                    }
                    // 消息发送
                    MessageCenterServiceHelper.batchSendMessages(msgInfos);
                } catch (Exception e) {
                    log.error("Error on sending message by channel[{}]", channels, e);
                }
            });
        }
    }

    /**
     * Returns null when the parameter is blank. Otherwise it returns a comma-joined set of the
     * configured numbers that match a msg_channel record, with the MC channel number added
     * whenever it was configured, even without a record. Duplicates collapse and order is not
     * kept; for example, "a,b,a" with only a on record gives "a".
     */
    private static String getChannels() {
        String channelStr = TaskParamHelper.getTaskParamByName(channelParamKey);
        if (StringUtils.isBlank(channelStr)) return null;
        Set<String> configChannels = Arrays.stream(channelStr.split(",")).collect(Collectors.toSet());
        Set<String> invalidChannels = Arrays.stream(BusinessDataServiceHelper.load("msg_channel", "number", new QFilter("number", "in", configChannels).toArray())).map(c -> c.getString("number")).collect(Collectors.toSet());
        if (configChannels.contains(MessageChannels.MC.getNumber())) invalidChannels.add(MessageChannels.MC.getNumber());
        return String.join(",", invalidChannels);
    }

    /**
     * personid may hold a loaded DynamicObject or a plain Long id; both become the Long used as
     * the grouping key.
     */
    private static Long getPersonId(DynamicObject task) {
        Object personId = task.get("personid");
        if (personId instanceof DynamicObject) return ((DynamicObject) personId).getLong("id");
        return (Long) personId;
    }
}
