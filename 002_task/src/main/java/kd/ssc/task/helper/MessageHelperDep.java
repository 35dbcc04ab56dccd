/*
 * Sends message-center notices that tell each assignee how many shared tasks are waiting for them,
 * without making the caller wait. sendMessage hands the task array to a shared thread pool. On the
 * pool thread, getChannels turns the configured channel list into the channels to use, and
 * getPersonId groups the tasks by assignee. One localized message is then sent per assignee.
 * Nothing is sent when no channel is left, and any failure is logged rather than passed back to
 * the caller, who has already returned.
 */
package kd.ssc.task.helper;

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

@Deprecated
public class MessageHelperDep {
	
    private static final Log log = LogFactory.getLog(MessageHelperDep.class);
	
    /**
     * Shared by every call of sendMessage, so sends started by different callers run on this pool
     * and not on the callers' own threads.
     */
    public static final ExecutorService threadPool = ThreadPools.newCachedExecutorService(
            "ssc-send-message-dep", 5, 10);

    /**
     * Name of the task parameter whose value is a comma-separated list of message channel numbers.
     */
    public static final String channelParamKey = "msgCenterChannelNumbers";
	
    public static void sendMessage(DynamicObject[] disTasks) {
        if (disTasks == null || disTasks.length <= 0) {
            return;
        }

        // The array is read later on a pool thread, so callers must not change it after this call
        // returns.
        threadPool.execute(() -> {
            String channels = getChannels();
            // Returning here means either no channel list is configured or none of its numbers
            // survived the checks in getChannels.
            if (StringUtils.isEmpty(channels)) {
                return;
            }

            try {
                // Person ids become the map keys. A task whose person id is null makes groupingBy
                // throw, which the catch below logs, and then no message at all is sent for that
                // batch.
                Map<Long, List<DynamicObject>> person2Tasks =
                        Arrays.stream(disTasks).collect(Collectors.groupingBy(MessageHelperDep::getPersonId));
                for (Map.Entry<Long, List<DynamicObject>> entry : person2Tasks.entrySet()) {
                    int taskCount = entry.getValue().size();
	
                    MessageInfo messageInfo = new MessageInfo();
                    LocaleString messageTitle = ResManager.getLocaleString("您有%s个共享任务待处理。", "MessageHelperDep_0",
	                        "ssc-task-formplugin");
                    Set<Map.Entry<String, String>> entrySet = messageTitle.entrySet();
                    // Fills the count into every language of the title: for example, 3 tasks make
                    // each locale's %s read 3. Entries with an empty key or an empty text are left
                    // unchanged.
                    for (Map.Entry<String, String> locale : entrySet) {
                        String key = locale.getKey();
                        String value = locale.getValue();
                        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                            messageTitle.put(key, String.format(value, taskCount));
                        }
                    }
                    messageInfo.setMessageTitle(messageTitle);
                    messageInfo.setMessageContent(ResManager.getLocaleString("请进入PC端“共享任务中心->我的任务”菜单。",
                            "MessageHelperDep_1", "ssc-task-formplugin"));
                    messageInfo.setMessageTag(ResManager.getLocaleString("共享任务处理", "MessageHelperDep_2", "ssc-task-formplugin"));
                    // Exactly one recipient per message, so a user with several tasks gets a
                    // single message carrying the count.
                    messageInfo.setUserIds(Collections.singletonList(entry.getKey()));
                    messageInfo.setEntityNumber("task_task");
                    messageInfo.setNotifyType(channels);
                    messageInfo.setType("message");
                    MessageCenterServiceHelper.sendMessage(messageInfo);
                }
            } catch (Exception e) {
                log.error("Error on sending message by channel[{}]", channels, e);
            }
        });

    }

    private static String getChannels() {
        String channelStr = TaskParamHelper.getTaskParamByName(channelParamKey);
        if (StringUtils.isBlank(channelStr)) {
            return null;
        }

        // Entries are split on commas as they stand, without trimming, and duplicate numbers
        // collapse in the set.
        Set<String> configChannels = Arrays.stream(channelStr.split(",")).collect(Collectors.toSet());
        // Keeps only the configured numbers that match the number of a msg_channel record.
        Set<String> invalidChannels = Arrays.stream(BusinessDataServiceHelper.load("msg_channel", "number",
                new QFilter("number", "in", configChannels)
                        .toArray())).map(c -> c.getString("number")).collect(Collectors.toSet());
        // The message-center channel is kept whenever it was configured, even without a matching
        // record. For example, a list of channel x plus the message-center number, where only x
        // has a record, still yields both numbers.
        if (configChannels.contains(MessageChannels.MC.getNumber())) {
            invalidChannels.add(MessageChannels.MC.getNumber());
        }

        return String.join(",", invalidChannels);
    }

    /**
     * Accepts the person field either as a loaded reference object, whose id is taken, or as a raw
     * id value; any other type fails the cast.
     */
    private static Long getPersonId(DynamicObject task) {
        Object personId = task.get("personid");
        if (personId instanceof DynamicObject) {
            return ((DynamicObject) personId).getLong("id");
        }
        return (Long) personId;
    }
}
