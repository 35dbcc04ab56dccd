/*
 * Runs as a scheduled job that synchronizes the applicable organizations of task bills marked for
 * automatic synchronization. It first purges synchronization log records older than about ninety
 * days. It then loads the effective auto-sync bills ordered by center and id, turns them into DTOs
 * and passes the list to OrganizationSynchronizeUtil. Any exception in these steps is caught,
 * logged and written as a failed synchronization log record, so the job itself never fails.
 */
package kd.ssc.task.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.dto.SynBailedOrgDTO;
import kd.ssc.task.util.OrganizationSynchronizeUtil;

/**
 * @Description 适用组织自动同步
 */
public class AutoSynOrgSchedule extends AbstractTask {
    private static final Log log =LogFactory.getLog(AutoSynOrgSchedule.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            autoSynOrg();
        } catch (Exception e) {
            // Catches every Exception so one failed run only leaves a log record instead of
            // failing the job.
            log.error("适用组织同步错误",e);
            String msg = e.getMessage();
            // Shortens the message to at most 251 characters; for example, a 300-character message
            // keeps its first 251. A null message is stored as null.
            if(msg != null && msg.length()>251){
                msg = msg.substring(0,251);
            }
            String stackInfo = Arrays.toString(e.getStackTrace());
            this.saveException2SynLog(msg,stackInfo);
        }
    }

    private void autoSynOrg() {
        // The purge runs before the synchronization, so the error record this run may write is
        // newer than the cut-off and is kept.
        this.deleteHisRecord();
        DynamicObjectCollection bizBills = this.getSynBill();
        List<SynBailedOrgDTO> dtos = this.transformDto(bizBills);
        OrganizationSynchronizeUtil util = new OrganizationSynchronizeUtil(dtos);
        util.synBailedOrganizationForList();
    }

    private void deleteHisRecord() {
        // 将同步时间小于当前时间的90天的数据删除
        Date startDate = getStartDate(new Date());
        // Deletes synchronization log records whose time is before the cut-off.
        QFilter[] qFilters = {new QFilter("syntime","<",startDate)};
        DeleteServiceHelper.delete("task_synorglog", qFilters);
    }

    /**
     * 获取90天前开始日期
     * @param date 当前时间
     *  如果时间为null 使用new Date()
     */
    private Date getStartDate(Date date){
        if(date == null){
            date = new Date();
        }
        Calendar cal =Calendar.getInstance();
        cal.setTime(date);
        // Moves back 90 calendar days and keeps the time of day for now.
        cal.add(Calendar.DATE,-90);
        // Calendar.HOUR is the 12-hour field, so the AM/PM half is kept. A run at 15:30:45 gives
        // 12:00:00 ninety days earlier, and milliseconds are not cleared.
        cal.set(Calendar.HOUR,00);
        cal.set(Calendar.MINUTE,00);
        cal.set(Calendar.SECOND,00);
        return cal.getTime();
    }

    /**
     * 获取需要自动同步的业务单据
     */
    private DynamicObjectCollection getSynBill(){
        String selectField = getSelectField();
        List<QFilter> filters = getQfilters();
        String orderBy = getOrderBy();
        return QueryServiceHelper.query("task_taskbill", selectField, filters.toArray(new QFilter[]{}),orderBy);
    }

    private String getSelectField(){
        return "id,ssccenter,bindbill_new,applycond";
    }

    private List<QFilter> getQfilters(){
        List<QFilter> filters = new ArrayList<>(2);
        // Only effective bills with automatic organization synchronization turned on are selected.
        filters.add(new QFilter("effective", "=", "1"));
        filters.add(new QFilter("autosynorg", "=", "1"));
        return filters;
    }

    private String getOrderBy(){
        // Ordering by center and then id fixes the order in which the DTOs reach the synchronizer.
        return "ssccenter,id";
    }



    /**
     * 将业务单据转化为 同步业务单据DTO
     */
    private List<SynBailedOrgDTO> transformDto(DynamicObjectCollection bizBills) {
        // A null query result is treated as an empty list, so the synchronizer still receives a
        // list.
        if(bizBills ==null){
            return new ArrayList<>(0);
        }
        int size = bizBills.size();
        List<SynBailedOrgDTO> dtos = new ArrayList<>(size);
        for(DynamicObject dyo:bizBills){
            SynBailedOrgDTO dto =
                    new SynBailedOrgDTO(dyo.getLong("id"),dyo.getLong("ssccenter"),dyo.getString("bindbill_new"),
                            dyo.getLong("applycond"));
            dtos.add(dto);
        }
        return dtos;
    }

    private void saveException2SynLog(String msg,String stackInfo){
        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("task_synorglog");
        saveDyo.set("syntime",new Date());
        // Status "2" marks a failed synchronization. The shortened message goes into stackinfo and
        // the full stack trace, as text, into stackinfo_tag.
        saveDyo.set("synstatus","2");
        saveDyo.set("stackinfo",msg);
        saveDyo.set("stackinfo_tag",stackInfo);
        SaveServiceHelper.save(new DynamicObject[]{saveDyo});
    }
}
