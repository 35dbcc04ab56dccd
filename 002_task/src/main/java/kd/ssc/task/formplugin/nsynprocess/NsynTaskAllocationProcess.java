/*
 * Runs a batch task allocation on a background thread and publishes its state to a distributed
 * cache, where other code can poll it by task id. run calls doExecute. doExecute resumes from the
 * cached batch sequence, slices the copied id list into batches and hands each batch to
 * executeOperate. executeOperate calls DisTaskWithUserIdHelper.disTaskNew and adds to the cached
 * success count and error text. After each batch the percent and tip are written, and at the end
 * either the complete or the interruption flag is set, while run sets finish on every exit.
 */
package kd.ssc.task.formplugin.nsynprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.userworkload.DisTaskWithUserIdHelper;

public class NsynTaskAllocationProcess implements Runnable {

    private static final Log log = LogFactory.getLog(OpBatchExecuter.class);
    /**
     * Shared by every instance and by the static accessors; all entries for one job sit under the
     * cache type from buildCacheType and are stored as strings.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private String taskId;
    private Long userId;
    private Long userGroup;
    private List<Long> taskIds;
    private int batchCount;
    private IFormView formView;

    public NsynTaskAllocationProcess(
            String taskId, Long userId, List<Long> taskIds, int batchCount, IFormView view, Long userGroup) {
        this.taskId = taskId;
        this.userId = userId;
        // Copies the ids so that later changes to the caller's list cannot shift the batch slices
        // while the thread runs; a null list throws here.
        this.taskIds = new ArrayList<>();
        this.taskIds.addAll(taskIds);
        // A zero or negative batch size falls back to 100, which also keeps the divisions in
        // doExecute from dividing by zero.
        this.batchCount = batchCount <= 0 ? 100 : batchCount;
        this.formView = view;
        this.userGroup = userGroup;
    }

    @Override
    public void run() {
        log.info("NsynTaskAllocationProcess begin");
        long begin = System.currentTimeMillis();
        try {
            doExecute();
        } catch (Exception e) {
            setInterruption(taskId, true);
            log.error("BatchAllocateTaskException:" + e.getMessage(), e);
        } finally {
            // Set on every exit, so a poller waiting on isFinished stops whether the job completed
            // or was interrupted; isCompleted and isInteruption tell which happened.
            setFinished(taskId, true);
            long end = System.currentTimeMillis();
            log.info("NsynTaskAllocationProcess end :{}ms", end - begin);
        }
    }

    private void doExecute() {
        // Resume point: the cached batch sequence, or 0 when none is stored, so the batches before
        // it are skipped.
        int seq = getBatchSeq(taskId);
        int totalCount = taskIds.size();
        // One extra pass covers the remainder: 250 ids in batches of 100 give times 3 and slices
        // 0-99, 100-199 and 200-249. With 200 ids the third slice is empty and the loop breaks.
        // With 0 ids the first slice is empty, so percent is never computed and the job is marked
        // completed.
        int times = totalCount / batchCount + 1;

        // Ids in skipped batches are counted as done; seq 2 with batches of 100 starts finishCount
        // at 200.
        int finishCount = seq * batchCount;
        log.warn(
                "批量任务分配批次[批次,总数,已分配数]:[seq:" + seq + ",totalCount:" + totalCount + ",finishCount:" + finishCount + "]");
        // 后台任务
        for (; seq < times; seq++) {

            // 每批次执行
            List<Long> ids = getCurrIds(seq);
            if (ids.isEmpty()) {
                break;
            }
            executeOperate(userId, ids, userGroup);
            finishCount += ids.size();
            // Truncated integer percent: after 150 of 250 ids this is 60.
            int percent = finishCount * 100 / totalCount;

            String tip =
                    String.format(
                    		ResManager.loadKDString("正在进行批量操作，每批处理%1$s张，已完成%2$s/%3$s张。","NsynTaskAllocationProcess_0",
                    				 "ssc-task-formplugin", new Object[0]),
                            batchCount, finishCount, totalCount);
            setProgress(taskId, percent);
            setProgressTip(taskId, tip);
        }

        // Counts ids handed over, not ids that succeeded, because finishCount grows by batch size;
        // per-id results show only in successCount and errorMsg.
        if (finishCount >= totalCount) {
            setCompleted(taskId, true);
        } else {
            setInterruption(taskId, true);
        }
    }
    
    private void executeOperate(Long userId, java.util.List<Long> ids, Long userGroup) {
    	try {
            // The cached text from earlier batches seeds the builder that disTaskNew receives, and
            // whatever the builder holds afterwards is written back, so error text carries across
            // batches.
            String errorMsgStr = getErrorMsg(taskId);
            StringBuilder errorMsg = new StringBuilder(errorMsgStr);
            // Redistribution is chosen only when the form's custom parameter operation equals
            // admin_redistribution.
            boolean isRedistribute = "admin_redistribution".equals(
                    formView.getFormShowParameter().getCustomParam("operation"));
            Map<Long, Integer> task2Index =
                    (Map<Long, Integer>)formView.getFormShowParameter().getCustomParam("task2Index");
            List<Long> successIds =
                    DisTaskWithUserIdHelper.disTaskNew(userId, ids, errorMsg, userGroup, isRedistribute,
            		task2Index);
            // Read-add-write of the running success total, counted from the ids disTaskNew returns
            // rather than from the batch size.
            int successCount = getSuccessCount(taskId);
            successCount += successIds.size();
            setSuccessCount(taskId, successCount);
            setErrorMsg(taskId, errorMsg);
		} catch (Throwable e) {
			log.error("任务批量分配出错:"+e.getMessage(),e);
			// Rethrown after logging so doExecute stops at this batch, and for an Exception run
			// marks the job interrupted.
			throw e;
		}
    }

    private List<Long> getCurrIds(int seq) {
        List<Long> ids = new ArrayList<>();
        // Slice bounds for batch seq. The size check clips the last batch, and a begin past the
        // end gives an empty list, which ends the loop in doExecute.
        int begin = seq * batchCount;
        int end = begin + batchCount;

        for (int i = begin; i < end && i < taskIds.size(); i++) {
            ids.add(taskIds.get(i));
        }
        return ids;
    }

    public static boolean isFinished(String taskId) {
        String finish = (String)CACHE.get(buildCacheType(taskId), "finish");
        // A blank or missing value reads as false; otherwise Boolean.parseBoolean decides, so only
        // the text true, in any case, counts.
        return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
    }

    public static void setFinished(String taskId, boolean finisih) {
        CACHE.put(buildCacheType(taskId), "finish", String.valueOf(finisih));
    }

    public static boolean isCompleted(String taskId) {
        String finish = (String)CACHE.get(buildCacheType(taskId), "complete");
        return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
    }

    public static void setCompleted(String taskId, boolean complete) {
        CACHE.put(buildCacheType(taskId), "complete", String.valueOf(complete));
    }

    public static void setSuccessCount(String taskId, int successCount) {
        CACHE.put(buildCacheType(taskId), "successCount", String.valueOf(successCount));
    }

    public static int getSuccessCount(String taskId) {
        String successCount = (String)CACHE.get(buildCacheType(taskId), "successCount");
        // Blank reads as 0, so the first batch starts its total from zero.
        return StringUtils.isBlank(successCount) ? 0 : Integer.parseInt(successCount);
    }

    public static void setErrorMsg(String taskId, StringBuilder errorMsg) {
        CACHE.put(buildCacheType(taskId), "errorMsg", errorMsg.toString());
    }

    public static String getErrorMsg(String taskId) {
        String errorMsg = (String)CACHE.get(buildCacheType(taskId), "errorMsg");
        return StringUtils.isBlank(errorMsg) ? "" : errorMsg;
    }

    public static boolean isInteruption(String taskId) {
        String finish = (String)CACHE.get(buildCacheType(taskId), "interruption");
        return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
    }

    public static void setInterruption(String taskId, boolean interruption) {
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    public static int getProgress(String taskId) {
        String progress = (String)CACHE.get(buildCacheType(taskId), "progress");
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress) {
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    public static String getProgressTip(String taskId) {
        // Unlike the other getters, returns the cached value with no default.
        return (String)CACHE.get(buildCacheType(taskId), "tip");
    }

    public static void setProgressTip(String taskId, String tip) {
        CACHE.put(buildCacheType(taskId), "tip", tip);
    }

    /**
     * Read once at the start of doExecute to choose the first batch; setBatchSeq writes it.
     */
    public static int getBatchSeq(String taskId) {
        String seq = (String)CACHE.get(buildCacheType(taskId), "batchseq");
        return StringUtils.isBlank(seq) ? 0 : Integer.parseInt(seq);
    }

    public static void setBatchSeq(String taskId, int seq) {
        CACHE.put(buildCacheType(taskId), "batchseq", String.valueOf(seq));
    }

    public static void clearCache(String taskId) {
        // Drops every key of the job at once, including the finish, progress, count and error
        // entries, because they share one cache type.
        CACHE.removeType(buildCacheType(taskId));
    }

    private static String buildCacheType(String taskId) {
        // The prefix keeps these keys apart from the audit process's keys for the same taskId.
        return "NsynTaskAllocationProcess_" + taskId;
    }
}
