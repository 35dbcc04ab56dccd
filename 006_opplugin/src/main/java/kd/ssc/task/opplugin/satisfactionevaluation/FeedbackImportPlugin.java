/*
 * Before each imported feedback row is written, the source data is overwritten: feedbackuser
 * becomes the current user and feedbacktime becomes the current time, whatever the file held, and
 * billno is dropped. An IllegalStateException during this cancels the row and reports the
 * exception's message.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;

/**
 * @description: 满意度回访数据导入插件
 */
public class FeedbackImportPlugin extends AbstractBillPlugIn {
    /**
     * 在数据真正写入之前的事件
     * @param e
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        try {
            Map<String, Object> map = e.getSourceData();
            long userId = RequestContext.get().getCurrUserId();
            // The user is passed as a map of its id plus importprop "id", so the reference is
            // given by id rather than by another user field.
            Map<String, String> userMap = new HashMap<String, String>(4);
            userMap.put("id", String.valueOf(userId));
            userMap.put("importprop", "id");
            Date date = new Date();
            map.put("feedbackuser", userMap);
            map.put("feedbacktime", date);
            // Removing billno means any bill number in the imported row is not passed on.
            map.remove("billno");
        } catch (IllegalStateException ex) {
            e.setCancel(true);
            e.addCancelMessage(-1, -1, ex.getMessage());
        }
    }
}
