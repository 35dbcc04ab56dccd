/*
 * Runs a batch approval operation on a background thread and reports its state through a
 * distributed cache keyed by task id. doExecute picks which id list to batch: pkIds when no
 * decision items were given, otherwise taskIds. Each batch goes to one of three MytaskListPlugin
 * methods, chosen by isEmbed and by whether decision items exist, and the percent and tip are then
 * written to the cache. At the end the complete or interruption flag is set, run sets finish on
 * every exit, and static accessors expose these flags for polling.
 */
package kd.ssc.task.formplugin.nsynprocess;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.OpBatchExecuter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.task.formplugin.MytaskListPlugin;
import kd.ssc.task.util.ObjectCloneUtil;

public class NsynTaskAuditProcess implements Runnable {

    private static final Log log = LogFactory.getLog(OpBatchExecuter.class);
    /**
     * Same kind of shared cache as the allocation process, but entries live under a different
     * cache type; see buildCacheType.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private String taskId;
    private int batchCount;
    private String opkey;
    private List<Long> pkIds;
    private List<Long> taskIds;
    private List<Object> decisionItemIds;
    private String opinion;
    private String innerMsg;
    private Boolean isEmbed;
    private IFormView formView;

    public NsynTaskAuditProcess(
            String taskId,
            int batchCount,
            String opkey,
            List<Long> pkIds,
            List<Long> taskIds,
            List<Object> decisionItemIds,
            String opinion,
            String innerMsg,
            Boolean isEmbed,
            IFormView formView) {
        this.taskId = taskId;
        // Stored as given with no default; it is a divisor in doExecute and a slice width in
        // getCurrIds, so callers must pass a positive value.
        this.batchCount = batchCount;
        this.opkey = opkey;
        // The three lists are held as the results of ObjectCloneUtil.cloneObject rather than as
        // the caller's references.
        this.pkIds = (List<Long>)ObjectCloneUtil.cloneObject(pkIds);
        this.taskIds = (List<Long>)ObjectCloneUtil.cloneObject(taskIds);
        this.decisionItemIds = (List<Object>)ObjectCloneUtil.cloneObject(decisionItemIds);
        this.opinion = opinion;
        this.innerMsg = innerMsg;
        this.isEmbed = isEmbed;
        this.formView = formView;
    }

    @Override
    public void run() {
        try {
            doExecute();
        } catch (Exception e) {
            // Any Exception from a batch call marks the job interrupted, and later batches are not
            // run.
            setInterruption(taskId, true);
            log.error("BatchAllocateTaskException:" + e.getMessage(), e);
        } finally {
            // Set on every exit so pollers stop waiting; isCompleted and isInteruption tell the
            // outcome apart.
            setFinished(taskId, true);
        }
    }

    private void doExecute() {
        // Decides the whole run: with no decision items the batches come from pkIds, otherwise
        // from taskIds. getCurrIds gets the same flag, so counting and slicing use the same list.
        boolean decesionItemIsEmpty = decesionItemIsEmpty();
        int totalCount;
        if (decesionItemIsEmpty) {
            totalCount = pkIds.size();
        } else {
            totalCount = taskIds.size();
        }
        // One extra pass covers the remainder: 120 ids in batches of 50 give times 3 and slices of
        // 50, 50 and 20. An empty list stops at the first, empty slice and is marked completed.
        int times = totalCount / batchCount + 1;

        // Cached resume point, 0 when blank; batches before it are skipped and their ids counted
        // as finished.
        int seq = getBatchSeq(taskId);
        int finishCount = seq * batchCount;
        // One plugin instance serves every batch of this run.
        MytaskListPlugin taskListPlugin = new MytaskListPlugin();

        // 后台任务
        for (; seq < times; seq++) {

            // 每批次执行
            List<Long> ids = getCurrIds(seq, decesionItemIsEmpty);
            if (ids.isEmpty()) {
                break;
            }
            // Embedded with no decision items calls getTaskAndAppreval. Embedded with items calls
            // getTaskAndApprevalExt with the full decision item list. Otherwise
            // getTaskAndApprevalNew receives the list whatever its contents.
            if (isEmbed) {
                if (decesionItemIsEmpty) {
                    taskListPlugin.getTaskAndAppreval(opkey, ids, opinion, innerMsg, null, formView, true);
                } else {
                    taskListPlugin.getTaskAndApprevalExt(
                            opkey, opinion, innerMsg, ids, decisionItemIds, null, formView, true);
                }
            } else {
                taskListPlugin.getTaskAndApprevalNew(
                        opkey, ids, opinion, innerMsg, decisionItemIds, null, null, formView);
            }
            // Counted by batch size whatever the approval calls did with single ids, so completion
            // means every id was passed on, not that each one succeeded.
            finishCount += ids.size();
            // Truncated integer percent: after 100 of 120 ids this is 83.
            int percent = finishCount * 100 / totalCount;

            String tip =
                    String.format(
                    		ResManager.loadKDString( "操作分批处理中，每批%1$s张，已完成 %2$s张（共%3$s张）。","NsynTaskAuditProcess_0","ssc-task-formplugin", new Object[0]),
                            batchCount, finishCount, totalCount);
            setProgress(taskId, percent);
            setProgressTip(taskId, tip);
        }

        if (finishCount >= totalCount) {
            setCompleted(taskId, true);
        } else {
            setInterruption(taskId, true);
        }
    }

    /**
     * Slices whichever list decesionItemIsEmpty selected. The size check clips the last batch, and
     * a begin past the end gives an empty list that stops doExecute.
     */
    private List<Long> getCurrIds(int seq, boolean decesionItemIsEmpty) {
        List<Long> ids = new ArrayList<>();
        int begin = seq * batchCount;
        int end = begin + batchCount;

        if (decesionItemIsEmpty) {
            for (int i = begin; i < end && i < pkIds.size(); i++) {
                ids.add(pkIds.get(i));
            }
        } else {
            for (int i = begin; i < end && i < taskIds.size(); i++) {
                ids.add(taskIds.get(i));
            }
        }

        return ids;
    }

    private boolean decesionItemIsEmpty() {
        // Null and empty are treated alike, and both select the pkIds path.
        return decisionItemIds == null || decisionItemIds.size() == 0;
    }

    public static boolean isFinished(String taskId) {
        String finish = (String)CACHE.get(buildCacheType(taskId), "finish");
        // A blank or missing value reads as false; otherwise Boolean.parseBoolean decides.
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

    public static boolean isInteruption(String taskId) {
        String finish = (String)CACHE.get(buildCacheType(taskId), "interruption");
        return StringUtils.isBlank(finish) ? false : Boolean.parseBoolean(finish);
    }

    public static void setInterruption(String taskId, boolean interruption) {
        CACHE.put(buildCacheType(taskId), "interruption", String.valueOf(interruption));
    }

    public static int getBatchSeq(String taskId) {
        String seq = (String)CACHE.get(buildCacheType(taskId), "batchseq");
        // Blank means no resume point, so the run starts at the first batch.
        return StringUtils.isBlank(seq) ? 0 : Integer.parseInt(seq);
    }

    public static int getProgress(String taskId) {
        String progress = (String)CACHE.get(buildCacheType(taskId), "progress");
        return StringUtils.isBlank(progress) ? 0 : Integer.parseInt(progress);
    }

    public static void setProgress(String taskId, int progress) {
        CACHE.put(buildCacheType(taskId), "progress", String.valueOf(progress));
    }

    public static String getProgressTip(String taskId) {
        // Returns the cached tip with no default, unlike the other getters.
        return (String)CACHE.get(buildCacheType(taskId), "tip");
    }

    public static void setProgressTip(String taskId, String tip) {
        CACHE.put(buildCacheType(taskId), "tip", tip);
    }

    private static String buildCacheType(String taskId) {
        // The prefix differs from the allocation process's, so both jobs can use the same taskId
        // without sharing flags.
        return "NsynTaskAuditProcess_" + taskId;
    }
}
