/*
 * Scheduled job that finds review tasks whose approval step has not produced a follow-up task and
 * hands each affected history task id to FixCheckTask.fixNextCheckTask. detectRecord takes task
 * history from the last month whose (bill, assignment) pair appears exactly once. It joins those
 * pairs to SSCApprove workflow items last modified at least two days ago, matching on both bill
 * and workflow id. It then drops bills that still have a row in task_task and returns every
 * history id of the bills that remain. A query error yields an empty list, so that run does
 * nothing.
 */
package kd.ssc.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.partask.util.FixCheckTask;
import kd.ssc.task.util.DateUtil;

/**
 * 审核发起下一个复核任务补偿
 */
public class NextTaskCompensateSchedule extends AbstractTask {
	private static final Log log = LogFactory.getLog("NextTaskCompensateSchedule");
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		List<Long> hisTaskIdList = detectRecord();
		for (Long taskid : hisTaskIdList) {
	        // Each id gets its own try block, so a failing fix is logged and the loop continues
	        // with the next id.
	        try {
	        	FixCheckTask.fixNextCheckTask(taskid);
	        	log.info("");
			} catch (Exception e) {
				log.error("复核任务补偿异常：" + e.getMessage(), e);
			}
        }

	}

	/**
	 * 补偿记录检测
	 * @return
	 */
	private List<Long> detectRecord() {
		// These are declared outside the try so the finally block can close whichever datasets
		// were opened, even if a later query throws.
		DataSet wf_dataset = null, task_dataset = null, joinDataSet = null, process_task_dataset = null, rtnDataSet = null;
		try {
	        /**
	         * 获取时间为指定日期前的SSCApprove代办任务
	         */
	        String wf_select = "id,businesskey,modifydate";
	        List<QFilter> wf_filters = new ArrayList<>(2);
	        wf_filters.add(new QFilter("category", "=", "SSCApprove"));
	        // Only workflow items last modified at or before two days ago qualify, which leaves
	        // recent approvals time to create their next task themselves.
	        wf_filters.add(new QFilter("modifydate", "<=", getFilterDate()));
	        String wf_orderBy = "modifydate";

	        /**
	         * 获取首次完结的复核任务
	         * SSCApprove任务用FixCheckTask.fixNextCheckTask(Long)
	         */
	        String task_select = "billid,assignid";
	        // Casts assignid to long and renames it wfid so it can be matched against wf_task.id
	        // in the join.
	        String ready_task_select = "billid,cast(assignid as long) wfid";
	        String[] task_group = {"billid", "assignid"};
	        List<QFilter> task_filters = new ArrayList<QFilter>(1);
	        task_filters.add(new QFilter("completetime", ">=", DateUtil.addMonth(new Date(), -1)));
	        task_filters.add(new QFilter("assignid", ">", "0"));
	        task_filters.add(new QFilter("qualitysamplelibrary", "=", 0L));
	        // The history rows are grouped by bill and assignment, and only pairs seen exactly
	        // once are kept. For example, a bill with two history rows for the same assignid is
	        // dropped, while one row is kept.
	        task_dataset = QueryServiceHelper.queryDataSet("NextTaskCompensateSchedule.task", "task_taskhistory", task_select, task_filters.toArray(new QFilter[0]), null)
	        		.groupBy(task_group).count("count").finish().filter("count = 1");
	        task_dataset = task_dataset.select(ready_task_select);
	        wf_dataset = QueryServiceHelper.queryDataSet("NextTaskCompensateSchedule.wf", "wf_task", wf_select, wf_filters.toArray(new QFilter[0]), wf_orderBy);

	        /**
	         * 关联结果
	         */
	        joinDataSet = task_dataset.join(wf_dataset, JoinType.INNER).on("billid", "businesskey").on("wfid", "id")
	        		.select(new String[] {"billid", "wfid", "modifydate"}).finish().orderBy(new String[]{"modifydate"});

	        /**
	         * 去重
	         */
	        Set<Object> billIdList = new HashSet<>(64);
	        for(Row row : joinDataSet){
	        	billIdList.add(row.get("billid"));
	        }

	        /**
	         * 去除已有下一个任务的复核任务
	         */
	        QFilter billIdFil = new QFilter("billid", "in", billIdList);
	        QFilter QuaSplFil = new QFilter("qualitysamplelibrary", "=", 0L);
	        process_task_dataset = QueryServiceHelper.queryDataSet("NextTaskCompensateSchedule.process_task", "task_task", "billid", new QFilter[] {billIdFil, QuaSplFil}, null);
	        Set<Object> processBillIdList = new HashSet<>(64);
	        for(Row row : process_task_dataset){
	        	processBillIdList.add(row.get("billid"));
	        }

	        // Only bills with no current task row remain. For example, matched bills {A, B}, where
	        // A still has a row in task_task, leave {B}.
	        billIdList.removeAll(processBillIdList);

	        // Fetches every task_taskhistory id for the remaining bills with no time or assignment
	        // filter, so one bill can yield several ids.
	        rtnDataSet = QueryServiceHelper.queryDataSet("NextTaskCompensateSchedule.finish", "task_taskhistory", "id",
	        		new QFilter("billid", "in", billIdList).toArray(), null);
	        Set<Long> taskIdList = new HashSet<>(billIdList.size());
	        for(Row row : rtnDataSet){
	        	taskIdList.add(row.getLong("id"));
	        }
	        return new ArrayList<>(taskIdList);
        } catch (Exception e) {
			log.error("复核补偿，数据查询报错", e);
			return new ArrayList<>(0);
        } finally {
        	if (wf_dataset != null) wf_dataset.close();
        	if (task_dataset != null) task_dataset.close();
        	if (joinDataSet != null) joinDataSet.close();
        	if (process_task_dataset != null) process_task_dataset.close();
        	if (rtnDataSet != null) rtnDataSet.close();
        }
	}

	/**
     * 获取过滤日期
     * @return
     */
    private Date getFilterDate() {
        //日期过滤为任务任务审核发起一段时间后提交的数据如果发起两日后，不能创建复核任务，则认为是可以补偿的数据
        Integer filterDate = 2;
        // Subtracts two calendar days from the current moment and keeps the time of day. For
        // example, a run at 10:00 on the 10th gives 10:00 on the 8th.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -filterDate);
        return calendar.getTime();
    }
}
