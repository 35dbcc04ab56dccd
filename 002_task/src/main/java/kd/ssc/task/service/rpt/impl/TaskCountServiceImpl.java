/*
 * Computes per-person task statistics for every DateRangeEnum constant and stores them as
 * task_counttask rows. For each range, countTask reads open tasks (pool type 1) from task_task and
 * unhandled rows (pool type 2) from task_taskhistory whose completetime falls inside the range.
 * Both reads are limited to non-auto-processed tasks of users from enabled, non-robot user groups
 * whose qualitysamplelibrary equals TaskFilterEnum.NOTQUACHECKTASK. The combined rows are grouped
 * by sscid, tasktypeid and personid into counts and coefficient sums. The range's old rows are
 * then deleted and the new ones saved in pages of 1000.
 */
package kd.ssc.task.service.rpt.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.DateRangeEnum;
import kd.ssc.task.common.DateRangeUtil;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.formplugin.pojo.DateRange;
import kd.ssc.task.service.rpt.TaskCountService;

public class TaskCountServiceImpl implements TaskCountService {
    private static final String PROCESSING = "processing";
    private static final String FINISH = "finish";
    /**
     * Both queries select this same column list, so the two DataSets have matching columns when
     * they are unioned.
     */
    private static final String FIELDS = "receivetime, sscid, tasktypeid, personid, pooltype, coefficient";
    private static final int PAGE_SIZE = 1000;

    @Override
    public void countTask(){
        // Each constant is handled on its own: its rows are built, then only the rows tagged with
        // that constant's value are replaced, so other ranges keep their rows until their own turn
        // in the loop.
        DateRangeEnum[] dateRangeEnums = DateRangeEnum.values();
        for(int i=0; i<dateRangeEnums.length; i++){
            DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnums[i]);
            DataSet taskData = query(dateRangeEnums[i]);
            taskData = process(taskData, dateRange.getStartDate(),dateRange.getEndDate());
            delete(dateRangeEnums[i]);
            save(taskData,dateRangeEnums[i]);
        }

    }

    /**
     * Open tasks are taken whatever their dates, while history tasks must have a completetime
     * inside the range; the two results are returned as one DataSet.
     */
    private DataSet query(DateRangeEnum dateRangeEnum){
        String fields = FIELDS ;
        QFilter[] processingFilters = getFilters(PROCESSING,dateRangeEnum);
        QFilter[] finishFilters = getFilters(FINISH,dateRangeEnum);
        DataSet processingData =  QueryServiceHelper.queryDataSet("TaskCountServiceImpl.query","task_task",fields, processingFilters,null);
        DataSet finishedData =  QueryServiceHelper.queryDataSet("TaskCountServiceImpl.query","task_taskhistory",fields, finishFilters,null);
        return processingData.union(finishedData);
    }

    /**
     * Grouping key for process: each output row stands for one sscid, tasktypeid and personid
     * combination.
     */
    private static String[] groupBy = new String[]{"sscid","tasktypeid","personid"};

    /**
     * Each sum counts or adds up rows of one group. For example, two open tasks with coefficient
     * 1.5 and one history task with coefficient 2.0 give processing 2, taskcount 1,
     * processingrankcoefficient 3.0 and rankcoefficient 2.0. allocated counts rows of either pool
     * whose receivetime day lies in the half-open range.
     */
    private DataSet process(DataSet taskData, Date startDate, Date endDate){
        String recvTimeCaseFilter = getRecvTimeCaseFilter(startDate,endDate);
        return taskData.groupBy(groupBy)
            .sum("cast(case when pooltype = '1' then 1 else 0 end as integer)", PROCESSING)
        .sum("cast(case when "+recvTimeCaseFilter+" then 1 else 0 end as integer)", "allocated")
        .sum("cast(case when pooltype = '2' then 1 else 0 end as integer)", "taskcount")
        .sum("cast(case when pooltype = '2' then coefficient else 0 end as double)", "rankcoefficient")
        .sum("cast(case when pooltype = '1' then coefficient else 0 end as double)", "processingrankcoefficient")
        .finish();
    }

    /**
     * Deletes every task_counttask row with this range's value, whatever its sscid or person.
     */
    private void delete(DateRangeEnum dateRangeEnum){
        QFilter filter = new QFilter("daterange","=",dateRangeEnum.getValue());
        DeleteServiceHelper.delete("task_counttask", new QFilter[]{filter});
    }

    private void save(DataSet dataSet,DateRangeEnum dateRangeEnum) {
        // The rows are counted on a copy, leaving dataSet itself for the range calls in the loop.
        int totalCount = dataSet.copy().count("sscid", false);
        int pageCount = totalCount /PAGE_SIZE;
        int remiCount= totalCount;
        // Example with 2500 rows: pageCount is 2, pages start at 0, 1000 and 2000 with lengths
        // 1000, 1000 and 500, and the remainder reaches -500 and stops the loop. With exactly 2000
        // rows the remainder hits 0 after the second page, so no empty third page is saved.
        for(int i=0; i<=pageCount; i++){
            int fromIndex = i*PAGE_SIZE;
            int pageSizeAcu = Math.min(remiCount,PAGE_SIZE);
            DataSet subDataSet = dataSet.range(fromIndex,pageSizeAcu);
            // With zero rows, this still runs once, with length 0, and saves an empty array.
            savePage(subDataSet,dateRangeEnum,pageSizeAcu);
            remiCount -= PAGE_SIZE;
            if(remiCount<=0){
                break;
            }
        }
        dataSet.close();
   }

    /**
     * size sets the array length; each row becomes a new task_counttask object tagged with the
     * range value and the current time. The whole page is then saved in one call.
     */
    private void savePage(DataSet subDataSet,DateRangeEnum dateRangeEnum,int size) {
        DynamicObject[] dataArr = new DynamicObject[size];
        int i=0;
        for (Row row : subDataSet) {
            DynamicObject obj = BusinessDataServiceHelper
                .newDynamicObject("task_counttask");
            obj.set("sscid", row.get("sscid"));
            obj.set("tasktypeid", row.get("tasktypeid"));
            obj.set("daterange", dateRangeEnum.getValue());
            obj.set("personid", row.get("personid"));
            obj.set("rankcoefficient", row.get("rankcoefficient"));
            obj.set("processingrankcoefficient", row.get("processingrankcoefficient"));
            obj.set("taskcount", row.get("taskcount"));
            obj.set(PROCESSING, row.get(PROCESSING));
            obj.set("allocated", row.get("allocated"));
            obj.set("createtime", new Date());
            dataArr[i++]=obj;
        }
        SaveServiceHelper.save(dataArr);
    }

    /**
     * Reads the user ids from the entries of task_usergroup records that are enabled, have status
     * C and are not robot groups. The HashSet keeps a user who belongs to several groups only
     * once.
     */
    private HashSet<Long> getUsers() {
        HashSet<Long> users = new HashSet<>();
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter robotsFilter = new QFilter("isrobots", "=", "0");
        DynamicObjectCollection dync = QueryServiceHelper.query(getClass().getName() + ".users",
                "task_usergroup", "id,entryentity.userfield userid",
                new QFilter[]{enable, status, robotsFilter}, null);
        for (DynamicObject dyn : dync) {
            users.add(dyn.getLong("userid"));
        }
        return users;
    }


    /**
     * getUsers runs again on each call, so both queries of a range read the current group
     * membership. type chooses which pool type and which extra conditions are added.
     */
    private QFilter[] getFilters(String type, DateRangeEnum dateRangeEnum) {
        List<QFilter> filters = new ArrayList<>();
        HashSet<Long> users = getUsers();
        filters.add(new QFilter("personid","in",users));
        filters.add(new QFilter("qualitysamplelibrary","=", TaskFilterEnum.NOTQUACHECKTASK));
        filters.add(new QFilter("autoprocess","=","0"));

        // Open tasks get no date condition, so every range counts the same current open tasks.
        if (PROCESSING.equalsIgnoreCase(type)) {
            filters.add(new QFilter("pooltype", "=", "1"));
        }
        if (FINISH.equalsIgnoreCase(type)) {
            filters.add(new QFilter("pooltype", "=", "2"));
            filters.add(new QFilter("ishandled", "=", "0"));
            // The range is computed again here; completetime must be at or after its start and
            // strictly before its end.
            DateRange dateRange = DateRangeUtil.getDateRange(dateRangeEnum);
            filters.add(new QFilter("completetime",">=",dateRange.getStartDate()));
            filters.add(new QFilter("completetime","<",dateRange.getEndDate()));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Each date becomes year*10000 + (month+1)*100 + day, adding one because Calendar months count
     * from zero. This drops the time of day, so ordering the integers orders the days. The
     * returned SQL fragment applies the same formula to receivetime and keeps the start day while
     * excluding the end day.
     */
    private String getRecvTimeCaseFilter(Date startDate,Date endDate){
        //将起止日期转换为yyyyMMdd格式的整数
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int receiveTime1 = calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(endDate);
        int receiveTime2 = calendar.get(Calendar.YEAR) * 10000 +
            (calendar.get(Calendar.MONTH) + 1) * 100 +
            calendar.get(Calendar.DAY_OF_MONTH);
        return "cast(year(receivetime) as integer)*10000+cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) >= "+receiveTime1+" and " +
            "cast(year(receivetime) as integer)*10000+" +
            "cast( month(receivetime) as integer)*100+cast(day(receivetime) as integer) < "+receiveTime2;
    }


}
