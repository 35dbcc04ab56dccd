/*
 * Pauses and resumes quality-check tasks and reports the result. qualityCancelPending loads the
 * chosen tasks and moves each paused one back to its active state. In one new transaction it saves
 * a cancel record per task and then the tasks. It returns a map with totalTaskCount,
 * totalSuccessCount, digest and errorMsg. qualityCancelPauseAction and qualityPauseAction turn a
 * map with those keys into either a toast or a confirm dialog. isPause and isCancelPause sort task
 * states into the active and the paused quality states.
 */
package kd.ssc.task.formplugin.quality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

public class QualityApprovalPendingHelper {

  private static final Log log = LogFactory.getLog(QualityApprovalPendingHelper.class);

  /**
   * Reads the same four keys that qualityCancelPending writes; the count comparisons unbox the
   * Integers, so a missing count key throws NullPointerException.
   */
  public static void qualityPauseAction(final IFormView formView,
      final Map<String, Object> dataMap) {
    final Integer totalTaskCount = (Integer) dataMap.get("totalTaskCount");
    final Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
    final String digest = (String) dataMap.get("digest");
    String errorMsg = (String) dataMap.get("errorMsg");
    // Exactly one task gets a toast; any other count, zero included, gets a one-button dialog
    // showing the digest and the collected errors.
    if (totalTaskCount == 1) {
      if (totalSuccessCount == 0) {
        // Falls back to a generic failure text when no reason for the task was collected.
        if (StringUtils.isEmpty(errorMsg)) {
          errorMsg = ResManager.loadKDString("暂挂失败。", "QualityApprovalPendingHelper_0",
              "ssc-task-formplugin", new Object[0]);
        }
        formView.showTipNotification(errorMsg);
      } else {
        formView.showSuccessNotification(ResManager.loadKDString("暂挂成功。",
            "QualityApprovalPendingHelper_1", "ssc-task-formplugin", new Object[0]));
      }
    } else {
      // Only the OK button is relabelled, and no confirm callback is registered.
      Map<Integer, String> btnNameMaps = new HashMap<>(8);
      btnNameMaps.put(MessageBoxResult.OK.getValue(),
          ResManager.loadKDString("我知道了", "QualityApprovalPendingHelper_2",
              "ssc-task-formplugin", new Object[0]));
      formView.showConfirm(digest, errorMsg, MessageBoxOptions.OK, ConfirmTypes.Save, null,
          btnNameMaps);
    }
  }

  /**
   * 判断任务状态是否为质检、整改、复核
   *
   * @param state 状态
   * @return boolean
   */
  public static boolean isPause(final String state) {
    // True only for the three active quality states; a null state gives false, because equals is
    // called on the enum values.
    return TaskStateEnum.CHECKING.getValue().equals(state)
        || TaskStateEnum.RECTIFYING.getValue().equals(state)
        || TaskStateEnum.REVIEW.getValue().equals(state);
  }

  /**
   * 是否可以取消暂挂
   *
   * @param state 状态
   * @return 是则可以
   */
  public static boolean isCancelPause(final String state) {
    // The paused counterparts of the states in isPause; only tasks in one of these can be resumed.
    return TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)
        || TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)
        || TaskStateEnum.PAUSE_REVIEW.getValue().equals(state);
  }

  public static Map<String, Object> qualityCancelPending(final List<Long> taskIds) {
    final Map<String, Object> returnData = new HashMap<>(15);
    // The total counts the ids passed in, not the rows found. Example: ids A, B, C where A has no
    // row, B is not paused and C is paused. The result is total 3 and success 1, with an error
    // line only for B. The digest then reports 3 tasks, 1 succeeded and 2 failed.
    Integer totalTaskCount = taskIds.size();
    Integer totalSuccessCount = 0;
    StringBuilder errorMsg = new StringBuilder();
    final QFilter idFilter = new QFilter("id", "in", taskIds);
    final DynamicObject[] taskDos =
        BusinessDataServiceHelper.load("task_task", "id,billnumber,state", new QFilter[] {idFilter});
    if (taskDos != null && taskDos.length > 0) {
      final List<DynamicObject> taskDyos_ = new ArrayList<>(taskDos.length);
      final List<DynamicObject> pcRecordDyos_ = new ArrayList<>(taskDos.length);
      long currUserId = RequestContext.get().getCurrUserId();
      long taskId;
      String state, billNumber, result;
      for (DynamicObject task : taskDos) {
        taskId = task.getLong("id");
        state = task.getString("state");
        billNumber = task.getString("billnumber");
        // Tasks that are not paused are left unchanged and reported by bill number, one line each.
        if (!isCancelPause(state)) {
          result = String.format(
              ResManager.loadKDString("%s：请选择质检暂挂、整改暂挂或复核暂挂的质检任务。",
                  "QualityApprovalPendingHelper_3", "ssc-task-formplugin", new Object[0]),
              billNumber);
          errorMsg.append(result).append("\n");
        } else {
          // Each paused state returns to its own active state: checking, rectifying or review.
          if (TaskStateEnum.PAUSE_CHECKING.getValue().equals(state)) {
            task.set("state", TaskStateEnum.CHECKING.getValue());
          } else if (TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
            task.set("state", TaskStateEnum.RECTIFYING.getValue());
          } else if (TaskStateEnum.PAUSE_REVIEW.getValue().equals(state)) {
            task.set("state", TaskStateEnum.REVIEW.getValue());
          }
          // One cancel record per resumed task, stamped with the current user's id.
          pcRecordDyos_.add(
              TaskQcPendingRecordHelper.buildPendingCancelRecordDyo(taskId, currUserId));
          taskDyos_.add(task);
        }
      }
      // When no task qualifies nothing is saved and the success count stays 0.
      if (taskDyos_.size() > 0) {
        try (final TXHandle h = TX
            .requiresNew(QualityApprovalPendingHelper.class + ".qualityCancelPending()")) {
          // Cancel records are saved before the tasks in the same transaction; if either save
          // throws, the handle is marked for rollback and the exception is rethrown after logging.
          try {
            SaveServiceHelper.save(pcRecordDyos_.toArray(new DynamicObject[pcRecordDyos_.size()]));
            Object[] saveResult =
                SaveServiceHelper.save(taskDyos_.toArray(new DynamicObject[taskDyos_.size()]));
            // Success is the length of the task save's result, not the number of records saved.
            totalSuccessCount = saveResult != null ? saveResult.length : 0;
          } catch (Exception e) {
            h.markRollback();
            log.error("an error occurred: save 'taskDyos_' and 'pcRecordDyos_'.", e);
            throw e;
          }
        }
      }
    }
    returnData.put("totalTaskCount", totalTaskCount);
    returnData.put("totalSuccessCount", totalSuccessCount);
    returnData.put("digest", createTipDigest(totalTaskCount, totalSuccessCount));
    returnData.put("errorMsg", errorMsg.toString());

    return returnData;
  }

  private static String createTipDigest(final Integer totalTaskCount,
      final Integer totalSuccessCount) {
    // The placeholders are positional: total, successes, then total minus successes as failures.
    // For example, 5 and 3 give 2 failures.
    String digest = ResManager.loadKDString("共%1$s条任务，取消暂挂成功%2$s条，失败%3$s条。",
        "QualityApprovalPendingHelper_4", "ssc-task-formplugin", new Object[0]);
    digest = String.format(digest, totalTaskCount, totalSuccessCount,
        totalTaskCount - totalSuccessCount);
    return digest;
  }

  /**
   * Works like qualityPauseAction but with cancel-pause texts; it is meant for the map that
   * qualityCancelPending returns.
   */
  public static void qualityCancelPauseAction(final IFormView formView,
      final Map<String, Object> dataMap) {
    final Integer totalTaskCount = (Integer) dataMap.get("totalTaskCount");
    final Integer totalSuccessCount = (Integer) dataMap.get("totalSuccessCount");
    final String digest = (String) dataMap.get("digest");
    String errorMsg = (String) dataMap.get("errorMsg");
    // Unboxing here throws NullPointerException if either count key is absent from the map.
    if (totalTaskCount == 1) {
      if (totalSuccessCount == 0) {
        // The generic failure text is used only when no per-task error line was collected.
        if (StringUtils.isEmpty(errorMsg)) {
          errorMsg = ResManager.loadKDString("取消暂挂失败。", "QualityApprovalPendingHelper_5",
              "ssc-task-formplugin", new Object[0]);
        }
        formView.showTipNotification(errorMsg);
      } else {
        formView.showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",
            "QualityApprovalPendingHelper_6", "ssc-task-formplugin", new Object[0]));
      }
    } else {
      Map<Integer, String> btnNameMaps = new HashMap<>(8);
      btnNameMaps.put(MessageBoxResult.OK.getValue(),
          ResManager.loadKDString("我知道了", "QualityApprovalPendingHelper_2",
              "ssc-task-formplugin", new Object[0]));
      formView.showConfirm(digest, errorMsg, MessageBoxOptions.OK, ConfirmTypes.Save, null,
          btnNameMaps);
    }
  }

}
