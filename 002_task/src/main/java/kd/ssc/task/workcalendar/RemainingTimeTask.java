/*
 * Recomputes remaining time for tasks in the processing pool, as a scheduled task. Two queries
 * read only ids from task_task, newest received first: one for tasks matching the
 * non-quality-check sample library filter, one for tasks whose task type is marked as quality
 * check. Each id stream goes in batches of 1000 to one shared CalRemainingTime, non-check tasks
 * first and then check tasks. The elapsed time of each pass is logged.
 */
package kd.ssc.task.workcalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.common.workcalendar.CalRemainingTime;

/**
 * 任务剩余时间计算及更新
 * 分两个队列
 * 1.抽检任务
 * 2.非抽检任务
 */
public class RemainingTimeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RemainingTimeTask.class);

    public RemainingTimeTask(){

    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The Class object's string form, suffixed with _1 and _2, gives each of the two queries
        // its own key.
        String algoKey = RemainingTimeTask.class + ".execute()";
        String entityName = "task_task";
        String selectFields = "id";
        String orderBy = "receivetime desc";
        //任务池筛选（处理中的任务）
        QFilter processFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        //非抽检任务筛选
        QFilter notQuaCheckTaskFil = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
        //任务类型筛选（任务类型属性=抽检任务）
        QFilter quaCheckTaskFil = new QFilter("tasktypeid.qualityjudge", "=", TaskPropertyEnum.QUACHECKTASK.getValue());
        //查询需要计算剩余时间的非抽检任务的id
        try (DataSet notQuaCheckTaskIDs = QueryServiceHelper.queryDataSet(algoKey+"_1", entityName, selectFields,
                new QFilter[]{processFilter, notQuaCheckTaskFil}, orderBy);
             //查询需要计算剩余时间的抽检任务的id
             DataSet quaCheckTaskIDs = QueryServiceHelper.queryDataSet(algoKey+"_2", entityName, selectFields,
                new QFilter[]{processFilter, quaCheckTaskFil}, orderBy)) {
            CalRemainingTime cal=new CalRemainingTime();
            /**
             * 按照每1000条进行剩余时间计算
             */
            long begin=System.currentTimeMillis();
            List<Long> idList=new ArrayList<>();
            for(Row row : notQuaCheckTaskIDs){
                idList.add(row.getLong("id"));
                // The list is cleared on every flush, so this is true exactly when it reaches 1000
                // ids; for example, 2500 ids give batches of 1000 and 1000, then 500 through the
                // remainder check below.
                if(idList.size()%1000==0){
                    cal.calRemainingTime(idList,"1");
                    idList.clear();
                }
            }
            // Sends the last partial batch; it is skipped when the query returned nothing or an
            // exact multiple of 1000.
            if(idList.size()>0)
                cal.calRemainingTime(idList,"1");
            long end=System.currentTimeMillis();
            log.info("计算非质检任务剩余时间结束，计算过程耗时："+(end-begin));
            // The list is reused for the second pass, so any leftover non-check ids must be
            // removed before quality-check ids are added.
            idList.clear();
            begin=System.currentTimeMillis();
            for(Row row : quaCheckTaskIDs){
                idList.add(row.getLong("id"));
                if(idList.size()%1000==0){
                    cal.calRemainTimeOfQuaCheckTask(idList);
                    idList.clear();
                }
            }
            if(idList.size()>0)
                cal.calRemainTimeOfQuaCheckTask(idList);
            end=System.currentTimeMillis();
            log.info("计算质检任务剩余时间结束，计算过程耗时："+(end-begin));
        }
    }
}
