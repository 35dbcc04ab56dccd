/*
 * Picks audited task-history rows for one quality-check scheme and turns them into quality-check
 * tasks. executeQualityCheckTask reads the scheme and builds one shared filter with
 * getPreTaskFilter. It then works out how many rows to take: either a fixed sample size, or a
 * percentage of each bill-type and task-type group. createQualityCheckTask reads those rows in
 * pages ordered by predictvalue and hands each page to QualityCheckSchemeUtil. Rows that earlier
 * sample libraries already hold are excluded through getExtractedTaskByOtherSchemes.
 */
package kd.ssc.task.common.smartscheme;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.util.TaskDateUtil;

/**
 * @Title: 智能质检
 * @Description: 确定总抽检量、分单据类型抽检
 */
public class SmartQualitySchemeCheck {

    private static Log log = LogFactory.getLog(SmartQualitySchemeCheck.class);

    /**
     * 任务历史实体
     */
    private static final String msgEntity = "task_taskhistory";

    /**
     * 查询字段信息
     */
    private static final String selectEntityFields = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid," +
        "tasktypeid,innermsg,apprevalmessage,tasklevelid,imageok,flagmsg,imageuploadtime,coefficient,multistate,resttime,level,extenderp," +
        "source,auditor,assignid,procinstid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid,waittime,pausewaittime,"
        +
        "rescanwaittime,costwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,"
        +
        "unpassreasondesc,iscalculated,qualityresult,creator,personid,autoprocess,sourcetaskid,predictvalue,predictlevel,billlongid";

    /**
     * 单次运行数量
     */
    private static final int RUNPAGESIZE = 5000;

    private static Random rand;

    static {
        // If the named non-blocking PRNG is not available on this JVM, a default SecureRandom is
        // used, so class loading never fails on NoSuchAlgorithmException.
        try {
            rand = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            rand = new SecureRandom();
        }
    }

    /**
     * @description: 执行质检方案抽检（确定总抽检量）
     */
    public static int executeQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities) {
        // The execution time is logged as epoch milliseconds, not as a formatted date.
        log.info(String.format("智能质检抽检开始，质检方案【%s】，执行时间：%s", checkScheme.getPkValue(), new Date().getTime()));
        int executeSum = 0;
        Object taskBill = checkScheme.get("taskbill");
        Object taskType = checkScheme.get("tasktype");
        Object selectedOrg = checkScheme.get("selectedorg");
        // All three collections are needed to build the filter, which casts them to
        // DynamicObjectCollection, so a scheme missing any of them samples nothing and returns 0.
        if (taskBill == null || taskType == null || selectedOrg == null) {
            return executeSum;
        }
        QFilter filterPreTask = getPreTaskFilter(checkScheme); //查询任务历史前置的Filter
        // Only 1 (fixed count) and 0 (percentage per group) are handled; any other value leaves
        // executeSum at 0.
        int samplingMethod = checkScheme.getInt("samplingmethod");
        ORM orm = ORM.create();
        if (1 == samplingMethod) {
            //1.确定抽检量
            int sampleSize = checkScheme.getInt("samplesize");
            //2.与实际可抽检的任务历史总量对比
            int taskCount = orm.queryDataSet("executeQualityCheckTask.getCount", msgEntity,
                "id", filterPreTask.toArray()).count("id", false);
            // The requested size is capped by the rows that match, e.g. samplesize 200 with only
            // 150 matching rows gives 150.
            sampleSize = (sampleSize > taskCount) ? taskCount : sampleSize;
            //3.根据抽检量获取任务历史数据进行抽检
            executeSum = createQualityCheckTask(checkScheme, entities, filterPreTask, orm, sampleSize);
        } else if (0 == samplingMethod) {
            //1.获取每一种单据类型的总量
            DataSet groupDS = orm.queryDataSet("executeQualityCheckTask.getCount", msgEntity,
                "billtype,tasktypeid", filterPreTask.toArray(), null).
                groupBy(new String[]{"billtype", "tasktypeid"}).count("num").
                finish();
            //2.根据抽检比例分单据类型抽检
            Iterator<Row> it = groupDS.iterator();
            while (it.hasNext()) {
                Row groupRow = it.next();
                Object billTypeId = groupRow.get("billtype");
                Object taskTypeId = groupRow.get("tasktypeid");
                // Each group narrows the shared pre-filter to its own bill type and task type, so
                // every group is paged and sampled on its own.
                QFilter filter = new QFilter("billtype", QCP.equals, billTypeId)
                    .and(new QFilter("tasktypeid", QCP.equals, taskTypeId));
                filter.and(filterPreTask);
                int percentage = checkScheme.getInt("percentage");
                // Integer division truncates, e.g. 37 rows at 10 percent gives 3, and a small
                // group can round down to 0, which createQualityCheckTask skips.
                int count = groupRow.getInteger("num") * percentage / 100;
                executeSum += createQualityCheckTask(checkScheme, entities, filter, orm, count);
            }
        }
        return executeSum;
    }

    /**
     * @description: 从任务历史表中查询待质检数据并创建质检任务（根据sampleSize数量查询）
     */
    private static int createQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities,
        QFilter filterPreTask, ORM orm, int needCount) {
        // Zero or negative counts, such as a truncated percentage, make no query at all.
        if (needCount <= 0) {
            return 0;
        }
        int pageNum = 0, start = 0, executeSum = 0;
        // Rows are ordered by predictvalue descending, so the highest predicted values are sampled
        // first, and the first page holds at most RUNPAGESIZE rows.
        DataSet taskDs = orm.queryDataSet("excuteQualityCheckTask", msgEntity, selectEntityFields,
            new QFilter[]{filterPreTask}, "predictvalue desc", start,
            needCount <= RUNPAGESIZE ? needCount : RUNPAGESIZE);
        while (taskDs != null && taskDs.hasNext()) {
            executeSum += QualityCheckSchemeUtil.createQualityCheckTask(entities,
                checkScheme, ORMUtil.toDynamicObjectCollection(taskDs, msgEntity));
            // Dispatch runs after every page, not once at the end, so tasks from each page are
            // handled before the next page is read.
            QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
            // needCount drops by a full page even when the page was shorter. For example, 12000
            // gives pages of 5000 at offset 0, 5000 at offset 5000 and 2000 at offset 10000, and
            // then the loop stops.
            needCount -= RUNPAGESIZE;
            if (needCount > 0) {
                pageNum++;
                start = RUNPAGESIZE * pageNum;
                // The last page asks only for the remainder, so the total read never goes past the
                // requested count.
                int temp = needCount <= RUNPAGESIZE ? needCount : RUNPAGESIZE;
                taskDs = orm.queryDataSet("excuteQualityCheckTask", msgEntity, selectEntityFields,
                    filterPreTask.toArray(), "predictvalue desc", start, temp);
            } else {
                taskDs.close();
            }
        }
        return executeSum;
    }

    /**
     * @description: 获取查询待质检的前置Filter
     */
    private static QFilter getPreTaskFilter(DynamicObject checkScheme) {
        Object sscId = checkScheme.getDynamicObject("ssccenter").getPkValue();
        Object taskBill = checkScheme.get("taskbill");
        Object taskType = checkScheme.get("tasktype");
        List<Object> selectedOrgs = ((DynamicObjectCollection) checkScheme.get("selectedorg")).stream().
            map(org -> org.get("fbasedataid_id")).collect(Collectors.toList());
        String timeRangeType = checkScheme.getString("timeframe");
        Date startDate = checkScheme.getDate("startdate");
        Date endDate = checkScheme.getDate("enddate");
        Map times = TaskDateUtil.getQueryTimeParams(timeRangeType, startDate, endDate);
        String isAutoProcess = checkScheme.getString("isautoprocess");
        boolean isRepeatSample = checkScheme.getBoolean("isrepeatsample");
        // The base filter keeps only rows with pooltype "2" that are not yet in any sample library
        // (qualitysamplelibrary 0) and whose state is audit-passed. The rows must also belong to
        // the scheme's sharing center and selected orgs.
        QFilter filter = new QFilter("pooltype", QCP.equals, "2");
        filter.and(new QFilter("qualitysamplelibrary", QCP.equals, 0));
        filter.and(new QFilter("state", QCP.equals, TaskStateEnum.AUDIT_PASSED.getValue()));
        filter.and(new QFilter("orgid", QCP.in, selectedOrgs));
        filter.and(new QFilter("sscid", QCP.equals, sscId));
        DynamicObjectCollection taskBills = (DynamicObjectCollection) taskBill;
        DynamicObjectCollection taskTypes = (DynamicObjectCollection) taskType;
        List<Object> taskBillIds = taskBills.stream().map(item -> item.get("fbasedataid_id"))
            .collect(Collectors.toList());
        List<Object> taskTypeIds = taskTypes.stream().map(item -> item.get("fbasedataid_id"))
            .collect(Collectors.toList());
        filter.and(new QFilter("billtype", QCP.in, taskBillIds));
        filter.and(new QFilter("tasktypeid", QCP.in, taskTypeIds));
        // Any value other than "0" or "1" adds no autoprocess condition, so both automatic and
        // manual rows qualify.
        if ("0".equals(isAutoProcess) || "1".equals(isAutoProcess)) {
            filter.and(new QFilter("autoprocess", QCP.equals, isAutoProcess));
        }
        Object pkValue = checkScheme.getPkValue();
        // If repeat sampling is allowed, only rows already sampled by this scheme are excluded.
        // Otherwise rows sampled by any scheme are excluded.
        Set<Object> extractedTaskIds = getExtractedTaskByOtherSchemes(isRepeatSample ? pkValue : null, sscId);
        if (extractedTaskIds != null && extractedTaskIds.size() > 0) {
            QFilter filterExistHistoryTaskId = new QFilter("id", QCP.not_in, extractedTaskIds);
            filter.and(filterExistHistoryTaskId);
        }
        // The completion-time range is applied only when TaskDateUtil returns start and end
        // bounds; an empty or null map leaves time unrestricted.
        if (times != null && !times.isEmpty()) {
            QFilter filterCompleteTimeBegin = QFilter
                .of("completetime >= ? AND completetime <= ?", times.get("startdate"),
                    times.get("enddate"));
            filter.and(filterCompleteTimeBegin);
        }
        return filter;
    }

    /**
     * @param checkSchemeId 允许重复抽检时为当前质检方案ID，为null时查全部方案
     * 获取已抽检的历史任务（用于排除已抽检的任务）
     */
    private static Set<Object> getExtractedTaskByOtherSchemes(Object checkSchemeId, Object sscId) {
        // An empty set, not null, is returned when no sample library matches, so the caller adds
        // no not_in condition.
        Set<Object> extractedTaskIds = new HashSet<>(16);
        // A null filter array makes queryPrimaryKeys cover every sample library; the -1 limit
        // returns all keys.
        QFilter[] filters =
            checkSchemeId != null ? new QFilter("checkscheme", QCP.equals, checkSchemeId).toArray()
                : null;
        List<Object> sampleLibraries = QueryServiceHelper
            .queryPrimaryKeys("task_qualitysamplelibrary", filters, null, -1);
        if (sampleLibraries != null && !sampleLibraries.isEmpty()) {
            QFilter filter = new QFilter("qualitysamplelibrary", QCP.in, sampleLibraries);
            // Both live tasks and history rows linked to those libraries are read, and their
            // sourcetaskid values are merged. The caller then compares these values with the
            // history id, so a task is excluded whichever table holds its sampled copy.
            DynamicObjectCollection tasks = QueryServiceHelper
                .query("task_task", "id,sourcetaskid", new QFilter[]{filter});
            extractedTaskIds = tasks.stream().map(task -> task.get("sourcetaskid"))
                .collect(Collectors.toSet());
            DynamicObjectCollection historyTasks = QueryServiceHelper
                .query(msgEntity, "id,sourcetaskid", new QFilter[]{filter});
            extractedTaskIds.addAll(historyTasks.stream().map(task -> task.get("sourcetaskid"))
                .collect(Collectors.toSet()));
        }
        return extractedTaskIds;
    }
}
