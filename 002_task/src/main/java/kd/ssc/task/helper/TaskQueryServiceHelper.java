/*
 * Query helpers for shared-service tasks and their bill types. Most methods filter on a single id
 * and read either the live task entity or, when history is requested, the history entity, with a
 * fixed field list; the live and history variants differ in the extra fields they add. Other
 * methods count tasks per sample library in a DataSet, build a serialized filter string, follow a
 * task through its bill type to its priority settings, run raw SQL for list data, or call a remote
 * service to find a parent bill id.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.task.common.CommonFilterUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskQueryServiceHelper {

    private static final Log log = LogFactory.getLog(TaskQueryServiceHelper.class);


    /**
     * Returns the bound bill, bound form and external ERP numbers of the task bill type with the
     * given id.
     */
    public static DynamicObjectCollection getDataOperationNumberAndtype(long billid) {
        QFilter filterId = new QFilter("id", QCP.equals, billid);
        QFilter[] filters = new QFilter[]{filterId};
        return QueryServiceHelper.query("task_taskbill", "bindbill.number,bindform.number,externalerp.number", filters);
    }

    /**
     * 获取我创建的/我的任务的任务***
     *
     * @param isHistory 是否历史任务
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getDataTasklist(Object pkid, boolean isHistory) {
        String entityName = "task_task";
        String selector = "id,billtype,billtype.isembed,billtype.bindbill.number,oprt,billid,pooltype,state,subject,tasktypeid,personid,bizdata_tag,billnumber,apprevalmessage,innermsg,imagenumber,qualitysamplelibrary, qualitystate,orignalperson," +
                "reformperson,autoprocessforcheck,sourcetaskid,decisionitem,unpassreasondesc";
        // Only live tasks have the approval, pending, rescan and unpassed-reason data fields, so
        // these four are appended for the live entity alone.
        if (isHistory) {
            entityName = "task_taskhistory";
        } else {
            selector += ",approveop,pendingopinion,rescanopinion,unpassreasondata";
        }

        QFilter filter = new QFilter("id", QCP.equals, pkid);
        QFilter[] filters = new QFilter[]{filter};
        return QueryServiceHelper.query(entityName, selector, filters);
    }



    public static DynamicObject getDataTask(Object pkid, boolean isHistory) {

        String entityName = "task_task";
        String selector = "billtype,billtype.isembed,oprt,billid,pooltype,imagenumber,state,subject,tasktypeid,personid,bizdata_tag,billnumber,apprevalmessage,innermsg,qualitysamplelibrary, qualitystate,orignalperson,reformperson,"
                + "autoprocessforcheck,sourcetype";
        // sourcetaskid is selected only when loading from the history entity.
        if (isHistory) {
            entityName = "task_taskhistory";
            selector += ",sourcetaskid";
        }
        return BusinessDataServiceHelper.loadSingle(pkid, entityName, selector);
    }


    public static Map<Long,Integer> getQualitySampleLibraryId(List<Object> taskIds) {
        Map<Long,Integer> sampleLibNum = new HashMap<>(8);
        // 查询抽检库ID
        QFilter filterId = new QFilter("id", QCP.in, taskIds);
        // The algorithm key is the class's string form followed by the method signature; it labels
        // this query in the DataSet engine.
        String algoKey = TaskQueryServiceHelper.class+"getQualitySampleLibraryId(List<Object> taskIds)";
        try(DataSet taskAndSampleLib = QueryServiceHelper.queryDataSet(algoKey,"task_task",
                "id,qualitysamplelibrary",new QFilter[]{filterId}, null)){
            // Groups the selected tasks by sample library and counts each group. For example,
            // tasks 1 and 2 in library 10 plus task 3 in library 20 give {10=2, 20=1}. Both
            // datasets are closed by their try blocks.
            try(DataSet dSet = taskAndSampleLib.groupBy(new String[] {"qualitysamplelibrary"}).count("tasknum").finish()){
                for (Row row:dSet){
                    sampleLibNum.put(row.getLong("qualitysamplelibrary"),row.getInteger("tasknum"));
                }
            }
        }
        return sampleLibNum;
    }

    public static String getGeneralFiler(List<QFilter> filterList, boolean isAdmin) {
        // The always-true 1=1 seed lets each filter be appended with and, so an empty list still
        // yields a valid filter.
        QFilter generalFilter = new QFilter("1", QCP.equals,1);
        for(QFilter f: filterList){
            generalFilter = generalFilter.and(f);
        }

        // Non-admins are limited to tasks whose personid is their own user id; Long.valueOf throws
        // if that id is not numeric.
        if(!isAdmin){
            QFilter filter = new QFilter("personid", QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
            generalFilter = generalFilter.and(filter);
        }

        return generalFilter.toSerializedString();
    }

    /**
     * 根据task id 获取单据优先级和任务单优先级
     * @param taskId
     * @return 优先级的id
     */
    public static Set<Long> getBillTypeTaskLevelByTaskId(Long taskId) {
        Set<Long> refIds = new HashSet<>();
        QFilter taskIdFilter = new QFilter("id", QCP.equals, taskId);
        // Three lookups in a row. First, the task gives its bill type and task type. Next, the
        // bill type's entry row for that task type gives the child record id. Finally, the child's
        // priority rows that pass the extra filter give the result. A miss at any step returns the
        // empty set.
        DynamicObject taskInfoByTaskId = QueryServiceHelper.queryOne("task_task", "billtype,tasktypeid", new QFilter[]{taskIdFilter});
        if(taskInfoByTaskId == null){
            return refIds;
        }

        Long billTypeId = taskInfoByTaskId.getLong("billtype");
        Long taskTypeId = taskInfoByTaskId.getLong("tasktypeid");

        QFilter billTypeIdFilter = new QFilter("id", QCP.equals, billTypeId);
        QFilter taskTypeIdFilter = new QFilter("entryentity.tasktype", QCP.equals, taskTypeId);
        DynamicObjectCollection billTypeInfo = QueryServiceHelper.query("task_taskbill", "entryentity.childpkid", new QFilter[]{billTypeIdFilter, taskTypeIdFilter});
        // Only the first matching entry row is used.
        if(billTypeInfo == null || billTypeInfo.isEmpty() || billTypeInfo.get(0).get(0)== null){
            return refIds;
        }
        Long childPkId = (Long) billTypeInfo.get(0).get(0);

        QFilter childPkIdFilter = new QFilter("id", QCP.equals, childPkId);
        QFilter taskLevelEnable = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentitylevel.priority");
        DynamicObjectCollection taskPriorityColl = QueryServiceHelper.query("task_taskbill_child", "entryentitylevel.priority", new QFilter[]{childPkIdFilter, taskLevelEnable});
        for(DynamicObject dynamicObject : taskPriorityColl){
            Long taskLevelId = (Long) dynamicObject.get(0);
            refIds.add(taskLevelId);
        }
        return refIds;
    }

    /**
     * 获取我的任务***
     *
     * @param isHistory 是否历史任务
     * @return DynamicObjectCollection
     */
    @SdkDeprecated
    public static DynamicObjectCollection getDataMyTasklist(Long pkid, boolean isHistory) {
        String entityName = "task_task";
        String selector = "id,billtype,billtype.isembed,billtype.bindbill.number,billtype.isstoredindb,billtype.externalerp.number,billtype.isuseimage,oprt,billid,pooltype,state,subject,tasktypeid,tasktypeid.qualityjudge,bizdata_tag,qualitystate,apprevalmessage,qualitysamplelibrary,imagenumber,billnumber,innermsg,personid,decisionitem,unpassreasondesc,billlongid";
        // History reads add sourcetaskid, while live reads add the same four opinion and reason
        // fields as getDataTasklist.
        if (isHistory) {
            selector += ",sourcetaskid";
            entityName = "task_taskhistory";
        } else {
            selector += ",approveop,pendingopinion,rescanopinion,unpassreasondata";
        }

        // The dataset is converted while still open and is closed by the try block once the
        // collection is built.
        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", QCP.equals, pkid);
        QFilter[] filters = new QFilter[]{filter};
        try(DataSet dataset = orm.queryDataSet("tasklist", entityName,
                selector, filters)){
            return ORMUtil.toDynamicObjectCollection(dataset,entityName);
        }
    }

    public static List<Map<String,Object>> getMyTaskListInfoByPkIds(Set<Long> pkids){
        // The inner query joins each task to its task level to get fpriority. The outer joins go
        // through the rule bill row matching both bill type and task type, then fetch the level
        // entry's priority id and the child's fdownadjust value. A task that matches several level
        // entry rows appears once per row; a task with no match appears once, with a null
        // priority.
        String sql = "select a.*,c.fpriorityid, bc.fdownadjust from (select aa.fid,aa.ftasktypeid,aa.fbilltypeid,aa.fsubject,aa.ftasklevelid,bb.fpriority,aa.fqualitysamplelibraryid,aa.fstate from t_tk_task "
                + "aa left join t_tk_tasklevel "
                + "bb on aa.ftasklevelid = bb.fid where aa.fid in (%s))a left join t_tk_taskrulebill b on a.fbilltypeid = b.fid and a.ftasktypeid "
                + "= b.ftasktype left join t_tk_levelentry c on b.fchildpkid = c.fid  left join T_tk_taskbillchild bc on b.fchildpkid = bc.fid";

        // The ids are joined with commas and formatted into the IN list, for example {5, 9} gives
        // in (5,9). Because the values are Longs, only digits and commas enter the SQL.
        String params = StringUtils.join(pkids.toArray(), ",");
        try(DataSet ds = DB.queryDataSet("kd.ssc.getMyTaskListInfoByPkIds", DBRoute.of("ssc"), String.format(sql, params))){
            List<Map<String, Object>> resultList = new ArrayList<>(10);
            while(ds.hasNext()){
                Row row = ds.next();
                Map<String, Object> result = new HashMap<>(8);
                // id and taskId both hold fid. level is the task level's fpriority, while priority
                // is the level entry's priority id.
                result.put("qualitySampleLibrary",row.getLong("fqualitysamplelibraryid"));
                result.put("id",row.getLong("fid"));
                result.put("state",row.getString("fstate"));
                result.put("priority",row.getLong("fpriorityid"));
                result.put("taskId",row.getLong("fid"));
                result.put("subject",row.getString("fsubject"));
                result.put("taskLevelId",row.getLong("ftasklevelid"));
                result.put("level",row.getInteger("fpriority"));
                result.put("billTypeId",row.getLong("fbilltypeid"));
                result.put("taskTypeId",row.getLong("ftasktypeid"));
                result.put("downAdjust",row.getString("fdownadjust"));
                resultList.add(result);
            }
            return resultList;
        }
    }



    public static String getErpNumber(long billtypeid) {
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number", new QFilter[]{
                new QFilter("id", QCP.equals, billtypeid)
        });
        if(billType == null){
            return null;
        }
        String erpNumber = (String) billType.get("externalerp.number");
        // Null when the bill type is missing or has no external ERP number; otherwise the number
        // in lower case.
        return erpNumber == null ? null : erpNumber.toLowerCase();
    }

    public static boolean isTaskforcurrentperson(long id) {
        RequestContext requestContext = RequestContext.get();
        // NumberUtils.toLong yields 0 for a user id that cannot be parsed.
        long currentUserId = NumberUtils.toLong(requestContext.getUserId());

        ORM orm = ORM.create();
        QFilter filter = new QFilter("id", QCP.equals, id);

        DynamicObject obj = orm.queryOne("task_task", "id,personid", filter.toArray());
        // Returns false only when the task exists and belongs to the current user. For example,
        // user 100 with personid 100 gives false, personid 200 gives true, and a missing task also
        // gives true.
        if (obj != null) {
            long personid = (long) obj.get("personid");
            if (personid == currentUserId) {
                return false;
            }
        }
        return true;
    }


    public static DynamicObject getQualityCheckTask(long taskId, boolean isHistoryTask) {
        String entityName = "task_task";
        if (isHistoryTask) {
            entityName = "task_taskhistory";
        }
        QFilter filter = new QFilter("id", QCP.equals, taskId);
        // Reads through QueryServiceHelper rather than loadSingle, and selects sscid and
        // sourcetaskid from either entity.
        String selectFields = "billtype,billtype.isembed,sourcetaskid, oprt,billid,pooltype,state,subject,tasktypeid,bizdata_tag,personid, qualitysamplelibrary,qualitystate,orignalperson,reformperson,billnumber,apprevalmessage,innermsg,sscid";
        return QueryServiceHelper.queryOne(entityName, selectFields, filter.toArray());
    }


    public static String findParentBillId(long billid, boolean processingTask) {
        log.info(String.format("request queryTaskRealBillId,param is %1s and %2s", billid, processingTask));
        Object data = DispatchServiceHelper.invokeBizService("ssc", "hstc", "ITaskService", "queryTaskRealBillId", new Object[]{billid, processingTask});
        log.info(String.format("request queryTaskRealBillId,return is %s ", data.toString()));
        // The reply must be a map whose success value is the string "true" and whose data map
        // holds realBillId. Any other success value raises KDBizException carrying the reply's
        // msg, and a reply that is not a map raises the generic KDBizException below.
        if (data instanceof Map) {
            Map<String, Object> map = (Map) data;
            String success = (String) map.get("success");
            if ("true".equals(success)) {
                Map<String, String> realBillId = (Map) map.get("data");
                return realBillId.get("realBillId");
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("获取该任务的母单ID失败，失败原因：%1$s。",
                        "TaskQueryServiceHelper_1", "ssc-task-formplugin"), map.get("msg")));
            }
        }
        throw new KDBizException(ResManager.loadKDString("获取该任务的母单ID失败，请联系管理员。","TaskQueryServiceHelper_0",
                "ssc-task-formplugin"));

    }
}
