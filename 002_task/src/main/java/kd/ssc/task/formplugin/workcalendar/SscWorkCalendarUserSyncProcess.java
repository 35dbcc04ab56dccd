/*
 * Runs as a background job that applies leave and overtime settings from a panel to a list of
 * users in one SSC, once for each user group each user belongs to. run delegates to doExecute and
 * turns any failure into an interruption flag. Progress and the interruption flag are kept in a
 * distributed cache region keyed by task id, so other code can poll them through the static
 * accessors while the job runs. A shared "work_calendar_sync_other_group" marker holds the SSC id
 * from the start of the sync until run finishes, whether it succeeds or fails.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.workcalendar.SscTimeOp;
import kd.ssc.task.common.workcalendar.WorkCalendarServiceHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;

public class SscWorkCalendarUserSyncProcess
  implements Runnable
{
  private static final Log log = LogFactory.getLog(SscWorkCalendarUserSyncProcess.class);
  private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
  /**
   * Kept per instance rather than static because SimpleDateFormat holds mutable parse state and is
   * not synchronized; every date read from panelData must match this pattern.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private String taskId;
  private String sscId;
  private Map<String, Object> panelData;
  /**
   * Any non-empty value enables the matching branch in syncSetting (leave for offFlag, overtime
   * for overFlag); the text itself is never inspected.
   */
  private String offFlag;
  private String overFlag;
  private List<Long> userIds;

  public SscWorkCalendarUserSyncProcess(String taskId, String sscId, Map<String, Object> panelData, String offFlag, String overFlag, List<Long> userIds)
  {
    this.taskId = taskId;
    this.sscId = sscId;
    this.panelData = panelData;
    this.offFlag = offFlag;
    this.overFlag = overFlag;
    this.userIds = userIds;
  }

  public SscWorkCalendarUserSyncProcess() {
  }
  public void run() {
    try {
      doExecute();
    } catch (Exception e) {
      // Marks the task as interrupted so pollers calling isInterruption can stop waiting; progress
      // stays at whatever value was last written.
      setInterruption(this.taskId, true);
      log.error("sync date error :" + e.getMessage(), e);
    } finally {
      // Runs after success and failure alike, so the marker written in doExecute never outlives
      // the job.
      SscDistributeCache.remove("work_calendar_sync_other_group");
    }
  }

  private void doExecute() throws ParseException {
    log.info("update runtime data begin taskId = " + this.taskId);
    // Each key is a user id and each value lists that user's group ids within this SSC; a user in
    // two groups is synced twice.
    Map<Long, List<Long>> userIdAndUserGroupMap = WorkCalendarServiceHelper.batchQueryUserGroupIdByUseId(this.userIds, Long.parseLong(this.sscId));
    SscDistributeCache.put("work_calendar_sync_other_group", this.sscId);
    MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
    try
    {
      int totalIterations = getTotalIterations(userIdAndUserGroupMap);
      int currentIteration = 0;
      int progress = 0;
      for (Map.Entry<Long, List<Long>> entry : userIdAndUserGroupMap.entrySet()) {
        Long userId = entry.getKey();
        List<Long> userGroupIds = entry.getValue();
        for (Long userGroupId : userGroupIds) {
          // Computed before the current pair is synced, so 4 pairs report 0, 25, 50 and 75, and
          // 100 is written only after the loop. An empty map skips the loop, so the division by
          // zero is never reached.
          progress = (int)((double)currentIteration / (double)totalIterations * 100.0D);
          setProgress(this.taskId, progress);
          syncSetting(userId, userGroupId, pub);
          currentIteration++;
        }
      }
    } catch (Exception e) {
      // Rethrown so run records the interruption; the finally block still closes the publisher
      // first.
      throw e;
    } finally {
      pub.close();
    }
    // Reached only when every pair was synced without an exception.
    setProgress(this.taskId, 100);
    log.info("update runtime data end taskId = " + this.taskId);
  }

  /**
   * Counts user-group pairs rather than users, e.g. {1:[10,11], 2:[10]} gives 3.
   */
  private int getTotalIterations(Map<Long, List<Long>> userIdAndUserGroupMap) {
    Collection<List<Long>> values = userIdAndUserGroupMap.values();
    int totalSize = 0;
    for (List<Long> value : values) {
      totalSize += value.size();
    }
    return totalSize;
  }

  public static int getProgress(String taskId) {
    // The value is stored as a string; a missing or blank entry reads as 0.
    String progress = (String)CACHE.get(buildCacheType(taskId), "progress");
    return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
  }

  public static void setProgress(String taskId, int progress) {
    CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
  }

  public static boolean isInterruption(String taskId) {
    String interruption = (String)CACHE.get(buildCacheType(taskId), "interruption");
    // Only a stored value that Boolean.parseBoolean accepts as true (any case of "true") counts;
    // absent or other text reads as false.
    return (!StringUtils.isBlank(interruption)) && (Boolean.parseBoolean(interruption));
  }

  public static void setInterruption(String taskId, boolean interruption) {
    CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
  }

  /**
   * One cache region per task, holding both the "progress" and "interruption" entries.
   */
  private static String buildCacheType(String taskId) {
    return "SscWorkCalendarUserSyncProcess_" + taskId;
  }

  /**
   * Handles one user in one group: leave first, then overtime. Each branch needs its flag plus
   * both start and end dates; otherwise it is skipped.
   */
  private void syncSetting(Long userId, Long userGroupId, MessagePublisher pub) throws ParseException {
    if (StringUtils.isNotEmpty(this.offFlag)) {
      String offStartDateStr = (String)this.panelData.get("offstartdate");
      String offEndDateStr = (String)this.panelData.get("offenddate");
      if ((StringUtils.isNotEmpty(offStartDateStr)) && (StringUtils.isNotEmpty(offEndDateStr))) {
        // A date that fails to parse throws ParseException, which ends the whole job through
        // doExecute and sets the interruption flag in run.
        Date offStartDate = this.dateFormat.parse(offStartDateStr);

        Date offEndDate = this.dateFormat.parse(offEndDateStr);

        String offStartTime = (String)this.panelData.get("offstarttime");
        String offEndTime = (String)this.panelData.get("offendtime");

        WorkCalendarServiceHelper.askForLeaveAndCancel(Long.parseLong(this.sscId), userGroupId, Collections.singletonList(userId), offStartDate, offStartTime, offEndDate, offEndTime, SscTimeOp.ASKFORLEAVE);
      }
    }

    if (StringUtils.isNotEmpty(this.overFlag)) {
      String overworkStartDateStr = (String)this.panelData.get("overworkstartdate");
      String overworkEndDateStr = (String)this.panelData.get("overworkenddate");
      if ((StringUtils.isNotEmpty(overworkStartDateStr)) && (StringUtils.isNotEmpty(overworkEndDateStr))) {
        Date overworkStartDate = this.dateFormat.parse(overworkStartDateStr);
        Date overworkEndDate = this.dateFormat.parse(overworkEndDateStr);
        String overworkTimeStart = (String)this.panelData.get("overworktimestart");
        String overworkTimeEnd = (String)this.panelData.get("overworktimeend");
        // Builds a single interval string from the start time, a "-" and the end time; saveDb
        // receives it as a one-element list.
        String timeInterval = StringUtils.join(new String[] { overworkTimeStart, "-", overworkTimeEnd });
        List<String> timeIntervals = Collections.singletonList(timeInterval);

        WorkCalendarServiceHelper.saveDb(Long.parseLong(this.sscId), userGroupId, Collections.singletonList(userId), overworkStartDate, overworkEndDate, SscTimeOp.OVERTIME, timeIntervals);

        // After the overtime is saved, a message with the same SSC, group, user and date range is
        // published to the work calendar queue, tagged "user". The leave branch publishes nothing.
        pub.publish(new WorkCalendarTaskMessage(this.sscId, String.valueOf(userGroupId), Collections.singletonList(userId), overworkStartDate, overworkEndDate, "user"));
      }
    }
  }
}
