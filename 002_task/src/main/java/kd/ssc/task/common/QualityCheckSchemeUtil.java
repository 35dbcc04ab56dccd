/*
 * Builds quality-inspection sample libraries, fills them with inspection tasks copied from source
 * tasks, and keeps library and task records consistent afterwards. qualityCheck is the main path:
 * it saves a new library and hands it to the smart or the ordinary extraction routine. A finally
 * block then either deletes the library when nothing was extracted, or marks the scheme and
 * library complete with the extracted count. Later calls derive each library's state, counts,
 * begin time, planned finish time and overdue flag from its tasks in task_task and
 * task_taskhistory. The remaining helpers read check points and their newest message records to
 * decide pass, fail or rectification, and rewrite stored results for rectified points.
 */
package kd.ssc.task.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.smartscheme.SmartQualitySchemeCheck;
import kd.ssc.task.common.workcalendar.CalWorkDateUtil;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.util.TaskDateUtil;
import kd.ssc.task.util.UserUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;
import kd.ssc.task.workcalendar.pojo.SimpleJob;

public class QualityCheckSchemeUtil {
    /**
     * Shared logger for every static method here; extraction, cleanup and save results are
     * reported through it.
     */
    private static Log log = LogFactory.getLog(QualityCheckSchemeUtil.class);
    /**
     * 初始化工作日历的时候的时间跨度,单位年
     * */
    private static final int INITCALENDARYEARRANGE = 1;

    /**
     * Columns loaded from task_qualitymessagerecord: the header's point, task and review outcome,
     * plus each message entry's text, time, type and user flags. getCheckPointRecordColOrderByTime
     * sorts on entryentity.datetime, so that column must stay in this list.
     */
    private static final String FIELD_QUALITYMESSAGERECORD = "point,qualitycheck,ischeckok,rebackcount,handlemethod,reviewmethod, "
            + "entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck, entryentity.isnewmessage";

    private final static String NUMBER_NEXT_BASEXTENDERP = "KDCC";




    /**
     * 执行质检方案抽检，返回抽检数量及错误信息
     */
    public static Map<String,Object> qualityCheckByImplement(DynamicObject scheme,boolean isSmart){
        // The map always carries "num" (the extracted task count, or -1 on failure) and carries
        // "error" only on failure, so the initial capacity of 2 covers every key.
        Map<String,Object> result = new HashMap<>(2);
        int sum = 0;
        try {
                int successCount = qualityCheck(scheme,isSmart);
                sum += successCount;
            result.put("num",sum);
        } catch (Exception e) {
            // Any exception from qualityCheck, including the one it logs and rethrows, is caught
            // here and turned into num = -1 plus the message. Callers read the outcome from the
            // map and do not need to catch anything.
            sum = -1;
            result.put("num",sum);
            result.put("error",e.getMessage());
            log.error(scheme.getPkValue()+"抽检执行失败",e);
        }
        return result;
    }

    /**
     * 质检方案抽检，根据参数判断普通方案抽检还是智能方案抽检
     * @param checkScheme
     */
    public static int qualityCheck(DynamicObject checkScheme,boolean isSmart) {
        int retCount = 0;
        // The library is saved before extraction starts, so both extraction routines can link
        // tasks to an existing library id. If they produce nothing, afterExcuteOperation removes
        // the library again.
        DynamicObject[] entities = QualityCheckSchemeUtil.createQualitySampleLibrary(checkScheme,isSmart);
        try {
            // Smart schemes go to SmartQualitySchemeCheck and every other scheme goes to
            // MultQualityCheckSchemeUtil. Both receive the same freshly saved library array and
            // return the number of tasks they generated.
            if(isSmart){
                retCount = SmartQualitySchemeCheck.executeQualityCheckTask(checkScheme, entities);
            }
            else{
                retCount = MultQualityCheckSchemeUtil.excuteQualityCheckTask(checkScheme, entities);
            }
        }
        catch(Exception e) {
            // The error is logged here and then rethrown, so the finally block still runs its
            // cleanup and qualityCheckByImplement still sees the failure.
            log.error("质检方案多选单据,QualityCheckSchemeUtil.class.qualityCheck():", e);
            throw e;
        } finally {
            // Runs on success and on failure alike. When an exception leaves retCount at 0, the
            // new library and any tasks already pointing at it are deleted, so a failed run does
            // not leave an empty library behind.
            afterExcuteOperation(checkScheme, entities, retCount);
        }
        return retCount;
    }

    /**
     * 生成质检样本库
     * @param checkScheme 质检方案
     */
    public static DynamicObject[] createQualitySampleLibrary(DynamicObject checkScheme,boolean isSmart) {
        // Creates a sample library record for the scheme, saves it, and returns the stored copy as
        // a one-element array. Callers treat entities[0] as the library.
        DynamicObject sampleLibInfo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
        //样本库number
        String qslNumber = getQualitySampleLibraryNumber(checkScheme.getString("number"));

        // Display name is the localized "%s-样本库" template filled with the scheme number. The
        // number and name fields instead hold the timestamped code from
        // getQualitySampleLibraryNumber.
        String simplename = String.format(ResManager.loadKDString("%s-样本库", "QualityCheckSchemeUtil_0", "ssc-task-formplugin",new Object[0]), checkScheme.getString("number"));
        Object userId = UserUtil.getUserID();
        // createtime is the current moment passed through TaskDateUtil.formatDate with a
        // minute-level pattern.
        Date startDate = new Date(System.currentTimeMillis());
        Date startTime = TaskDateUtil.formatDate(startDate, "yyyy-MM-dd HH:mm");
        sampleLibInfo.set("number", qslNumber);
        sampleLibInfo.set("name", qslNumber);
        sampleLibInfo.set("simplename", simplename);
        // A new library starts with status C, enabled, in the to-be-distributed state, with
        // expirestate 1. afterExcuteOperation and the state helpers further down move these values
        // forward.
        sampleLibInfo.set("status", "C");
        sampleLibInfo.set("creator", userId);
        sampleLibInfo.set("createtime", startTime);
        sampleLibInfo.set("enable", 1);
        sampleLibInfo.set("checkscheme", checkScheme.get("id"));
        sampleLibInfo.set("description", checkScheme.get("description"));
        sampleLibInfo.set("state",TaskPoolTypeEnum.TO_BE_DIS.getValue());
        sampleLibInfo.set("expirestate", "1");
        // For smart runs the scheme id is also stored as smartcheckscheme and issmart is set.
        // getQualityCheckScheme and getUnqualifiedCheckPoint read these two fields to choose which
        // scheme entity to load.
        if(isSmart){
            sampleLibInfo.set("smartcheckscheme",checkScheme.get("id"));
            sampleLibInfo.set("issmart","1");
        }

        // The id is generated before saving so the library can be reloaded by that exact id right
        // after the save. The array returned to callers is this reloaded copy, not the object that
        // was saved.
        long id = DB.genLongId("t_tk_checksamplelibrary");
        sampleLibInfo.set("id",id);
        DynamicObject[] entities = SaveServiceHelper.save(new DynamicObject[]{sampleLibInfo});
        entities =  BusinessDataServiceHelper.load(new Object[]{id},sampleLibInfo.getDynamicObjectType());
    	log.info(String.format("编码：%s 的样本库生成成功!", qslNumber));

        return entities;
    }

    /**
     * Copies each selected source task into a new task_task record that belongs to the first
     * library in entities. All copies are saved in one batch, and the method returns how many were
     * saved.
     */
    public static int createQualityCheckTask(DynamicObject[] entities, DynamicObject checkScheme, List<DynamicObject> qualityCheckSet) {
        int ret = 0;
        // Returns 0 without saving anything when the library array is empty or the source-task
        // list is empty.
        if (entities == null || entities.length == 0) {
            log.info("质检样本库不能为空!");
            return ret;
        }
        if (qualityCheckSet == null || qualityCheckSet.size() == 0) {
            log.info("未获取到任务质检任务!");
            return ret;
        }

        // Only the first library is used. Every generated task is linked to it through
        // qualitysamplelibrary.
        DynamicObject sampleLibrary = entities[0];
        Object sampleLibraryId = sampleLibrary.getPkValue();

        // Scheme-level values are read once, before the loop. The scheme must have
        // qualitychecktasktype set, because getPkValue is called on it directly.
        DynamicObject qualitychecktasktype = (DynamicObject) checkScheme.get("qualitychecktasktype");
        String dismethod = checkScheme.getString("dismethod");
        Object tasktypeid = qualitychecktasktype.getPkValue();
        String autoprocessforcheck = checkScheme.getString("isautoprocess");

        // Each billno is "ZJRW-" followed by the current date and time down to milliseconds. The
        // timestamp is taken again on every iteration.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmssSSS");
        Iterator iter = qualityCheckSet.iterator();

        List<DynamicObject> needSaveTasks = new ArrayList<>(10);
        while (iter.hasNext()) {
            // Each source task is copied field by field into a fresh task_task object.
            // sourcetaskid keeps the original task id, and getExtractedTaskByOtherSchemes later
            // reads it to find tasks that were already sampled.
            DynamicObject task = (DynamicObject)iter.next();
            DynamicObject qualityCheckTask = BusinessDataServiceHelper.newDynamicObject("task_task");
            String date = sdf.format(new Date());
            qualityCheckTask.set("billno", String.format("ZJRW-%s",date));
            qualityCheckTask.set("sourcetaskid", task.get("id"));
            qualityCheckTask.set("subject", task.get("subject"));
            qualityCheckTask.set("billtype", Long.valueOf(task.getLong("billtype")));
            String billId = task.getString("billid");
            qualityCheckTask.set("billid", billId);
            // billlongid is filled only when billid is all digits. For example "123" gives 123L,
            // while any non-numeric id leaves billlongid unset.
            if (StringUtils.isNumeric(billId)) {
                qualityCheckTask.set("billlongid", Long.valueOf(Long.parseLong(billId)));
            }
            qualityCheckTask.set("tasktypeid", tasktypeid);
            qualityCheckTask.set("billnumber", task.get("billnumber"));
            qualityCheckTask.set("bizdata_tag", task.get("bizdata_tag"));
            qualityCheckTask.set("orgid", task.get("orgid"));
            qualityCheckTask.set("sscid", task.get("sscid"));
            // The copy starts with billstatus A, and both pooltype and qualitystate are
            // to-be-distributed. That keeps the task visible to isExistUndispatcheredTask and
            // deleteUnassignedTask until it is distributed.
            qualityCheckTask.set("billstatus", "A");
            qualityCheckTask.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
            qualityCheckTask.set("qualitystate",TaskPoolTypeEnum.TO_BE_DIS.getValue());
            qualityCheckTask.set("taskcreatetime", new Date());
            qualityCheckTask.set("creator", task.get("creator"));
            qualityCheckTask.set("source", task.get("source"));
            qualityCheckTask.set("qualitysamplelibrary", sampleLibraryId);
            qualityCheckTask.set("innermsg", task.get("innermsg"));
            qualityCheckTask.set("apprevalmessage", task.get("apprevalmessage"));
            // dismethod "1" marks the task for automatic distribution. Any other value, including
            // null, marks it for manual distribution, and handleDispatcherTask later skips tasks
            // marked that way.
            if("1".equals(dismethod)){
                qualityCheckTask.set("state", TaskStateEnum.TO_BE_DIS.getValue());
            }else{
                qualityCheckTask.set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            }
            qualityCheckTask.set("tasklevelid", task.get("tasklevelid"));
            qualityCheckTask.set("createruleid", task.get("createruleid"));
            qualityCheckTask.set("imageok",task.get("imageok"));
            qualityCheckTask.set("flagmsg", task.get("flagmsg"));
            qualityCheckTask.set("createtime", new Date());
            qualityCheckTask.set("imageuploadtime", task.get("imageuploadtime"));
            qualityCheckTask.set("coefficient", task.get("coefficient"));
            qualityCheckTask.set("multistate", task.get("multistate"));
            // resttime comes from the scheme's taskduration, not from the source task, so every
            // task in one run gets the same duration.
            qualityCheckTask.set("resttime", checkScheme.get("taskduration"));
            qualityCheckTask.set("level", task.get("level"));
            qualityCheckTask.set("expirestate", "1");
            qualityCheckTask.set("extenderp", task.get("extenderp"));
            qualityCheckTask.set("autoprocess", task.get("autoprocess"));
            qualityCheckTask.set("auditor", task.get("auditor"));
            qualityCheckTask.set("assignid", task.get("assignid"));
            qualityCheckTask.set("procinstid", task.get("procinstid"));
            //  任务暂存溯源字段
            qualityCheckTask.set("oldtaskstate",task.get("oldtaskstate"));

            // 回收任务
            qualityCheckTask.set("recyclestate",task.get("recyclestate"));
            qualityCheckTask.set("unpassreasonid",task.get("unpassreasonid"));

            qualityCheckTask.set("info", task.get("info"));
            qualityCheckTask.set("consignerid", task.get("consignerid"));
            qualityCheckTask.set("flowbackstgid",task.get("flowbackstgid"));
            qualityCheckTask.set("waittime", task.get("waittime"));
            qualityCheckTask.set("pausewaittime", task.get("pausewaittime"));
            qualityCheckTask.set("rescanwaittime", task.get("rescanwaittime"));
            qualityCheckTask.set("costwaittime", task.get("costwaittime"));
            qualityCheckTask.set("allocatecount", task.get("allocatecount"));
            qualityCheckTask.set("islastaudit",task.get("islastaudit"));
            qualityCheckTask.set("hasallocated",task.get("hasallocated"));
            qualityCheckTask.set("imagenumber", task.get("imagenumber"));
            qualityCheckTask.set("reverseoprt", task.get("reverseoprt"));
            qualityCheckTask.set("oprt", task.get("oprt"));
            qualityCheckTask.set("sysbillid",task.get("sysbillid"));
            qualityCheckTask.set("orglongnumber",task.get("orglongnumber"));
            qualityCheckTask.set("unpassreasondesc", task.get("unpassreasondesc"));
            //非自动处理的任务，将处理人设置为整改人
            Boolean isAutoprocess = task.getBoolean("autoprocess");
            if(!isAutoprocess ){
                qualityCheckTask.set("reformperson", task.get("personid"));
            }
            // qualityresult starts empty. autoprocessforcheck takes the scheme's isautoprocess
            // value, not the source task's flag.
            qualityCheckTask.set("qualityresult","");
            qualityCheckTask.set("autoprocessforcheck",autoprocessforcheck);
            needSaveTasks.add(qualityCheckTask);
        }

        DynamicObject[] qualityCheckTaskArray = new DynamicObject[needSaveTasks.size()];
        needSaveTasks.toArray(qualityCheckTaskArray);

        //执行批量保存
        Object[] saveRet = SaveServiceHelper.save(qualityCheckTaskArray);
        // The returned count is the length of the array that the batch save returns. It stays 0
        // when the save returns null or an empty array.
        if(null != saveRet && saveRet.length > 0) {
            ret = saveRet.length;
            log.info(String.format("质检任务生成成功，共生成%s条质检任务", ret));
        }

        return ret;
    }

    //处理质检样本库类型为自动指定的分配逻辑 自动分配给执行人
    public static void handleDispatcherTask(DynamicObject checkScheme,DynamicObject[] entities) {
        // Runs automatic distribution only when the scheme's dismethod is "1". Any other method
        // leaves the tasks for manual distribution.
        String dismethod = checkScheme.getString("dismethod");
        //根据分配方式 自动分配人员
        if("1".equals(dismethod)){
            List<Object> libIds = new ArrayList<>(10);
            for (DynamicObject item : entities) {
                libIds.add(item.get("id"));
            }
            TaskAutoDisTaskPro taskAutoDisTaskPro = new TaskAutoDisTaskPro();
            // Limits distribution to tasks of the given libraries whose state is not manual
            // distribution, so tasks created with TO_BE_MANUAL_DIS are never picked up. The source
            // AUTO_DIS_2 and the false flag are passed to TaskAutoDisTaskPro as they are.
            QFilter filterSampleLibId = new QFilter("qualitysamplelibrary", "in", libIds);
            //排除待手工分配的任务
            QFilter stateFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            //自动分配
            taskAutoDisTaskPro.autdoDis(filterSampleLibId.and(stateFil),DisTaskSourceEnum.AUTO_DIS_2,false);
        }
    }

    /**
     * Cleanup and bookkeeping that runs after extraction. A count of zero deletes what was
     * created; a positive count completes the scheme and libraries.
     */
    private static void afterExcuteOperation(DynamicObject checkScheme, DynamicObject[] libEntities, int retCount) {
        // Nothing to clean up or update when no library was created.
        if(null == libEntities || libEntities.length == 0) {
            return;
        }
        // A count of zero counts as an empty run, whether nothing matched or an exception
        // occurred. The library ids collected here drive both deletes.
        if(retCount == 0) {
            List ids = new ArrayList<>(10);
            for(DynamicObject dy : libEntities) {
                ids.add(dy.getPkValue());
            }
            QFilter filter = new QFilter("id", "in", ids);
            QFilter quaSamplFilter=new QFilter("qualitysamplelibrary", "in", ids);

            // Tasks that reference the libraries are deleted before the libraries themselves, so
            // no task is left pointing at a missing library.
            DeleteServiceHelper.delete("task_task", new QFilter[]{quaSamplFilter});
            DeleteServiceHelper.delete("task_qualitysamplelibrary", new QFilter[]{filter});
            log.info(String.format("质检任务生成0条，清除已生成的质检样板库：%s", ids));

        }
        else {
            // A successful run saves the scheme with status C.
            checkScheme.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[]{checkScheme});
            //选择任务自动分配给执行人
            String dismethod = checkScheme.getString("dismethod");
            // With automatic distribution, a library moves to state "1" only when no
            // to-be-distributed task remains in it. Otherwise its state stays as set at creation.
            if("1".equals(dismethod)){
                for(DynamicObject dy : libEntities) {
                    Object id = dy.get("id");
                    if(!isExistUndispatcheredTask(id)) {
                        dy.set("state", "1");
                    }
                    // Every library receives the same totalnum, which is the count for the whole
                    // run. batchChangeQualitySampleLib later decreases it through delnum.
                    dy.set("totalnum", retCount);
                    dy.set("status", "C");
                }
            }else {
                for(DynamicObject dy : libEntities) {
                    dy.set("totalnum", retCount);
                    dy.set("status", "C");
                }
            }

            // Libraries are saved in one call after both branches, so totalnum and status are
            // written together with any state change.
            SaveServiceHelper.save(libEntities);

        }

    }


    /**
     * 比较所有的任务的单据表id,是否为有效单据(单据表中存在且满足过滤条件)
     * @param nextDys
     * @return
     */
    public static List<DynamicObject> getNextValidTaskSet(DynamicObjectCollection nextDys, FilterObject filterObject, String formNumber){
        // Returns the tasks whose bill still exists in the form table named by formNumber and,
        // when a filter is given, also matches it. A null or empty input gives an empty list.
        List<DynamicObject> ret = new ArrayList<>();
        if(null == nextDys || nextDys.size() == 0){
            return ret;
        }
        QFilter filter = (filterObject == null) ? null : filterObject.getQFilter();
        // Groups tasks by billid, because one bill can have several tasks, and all of them must be
        // kept or dropped together.
        Map<Long,List<DynamicObject>> taskMap = new HashMap<>(16);
        Set<Long> voucherIds = new HashSet<>();
        for(DynamicObject task : nextDys){
            long billId = task.getLong("billid");
            voucherIds.add(billId);
            List<DynamicObject> taskIdsForBill = taskMap.computeIfAbsent(billId, k -> new ArrayList<>(128));
            taskIdsForBill.add(task);
        }
        // One query checks every bill id at once. The optional filter from filterObject is
        // combined with the id condition.
        QFilter filterBillId = new QFilter("id","in",voucherIds);
        if(filter != null) {
            filterBillId.and(filter);
        }
        // Only the id column is needed, because the result is used just to tell which bills
        // survived.
        DynamicObjectCollection dyVoucherCol = QueryServiceHelper.query(formNumber,"id",filterBillId.toArray());
        if(null == dyVoucherCol || dyVoucherCol.size() == 0){
            return ret;
        }

        Long voucherId = 0L;
        List<DynamicObject> dyTask = null;
        for(DynamicObject item : dyVoucherCol){
            voucherId = item.getLong("id");
            // Removing the bill's entry from the map means each bill's tasks are added only once,
            // even if an id comes back twice. Tasks whose bill is not returned are dropped.
            // Example: tasks T1 and T2 on bill 5 and T3 on bill 9, query returns only 5, result is
            // [T1, T2].
            dyTask = taskMap.remove(voucherId);
            if(dyTask != null){
                ret.addAll(dyTask);
            }
        }
        return ret;
    }

    /**
     * 获取eas中存在的任务
     * @param easDyCols
     * @param filterObject
     * @param formNumber
     * @return
     */
    public static List<DynamicObject> getEasValidTaskSet(DynamicObjectCollection easDyCols,FilterObject filterObject, String formNumber){
        // Keeps only the tasks whose stored business data satisfies filterObject. The data is
        // rebuilt from each task's bizdata_tag JSON rather than queried from a table.
        List<DynamicObject> ret = new ArrayList<>();
        //空值
        if(easDyCols == null || easDyCols.size() == 0){
            return ret;
        }

        for(DynamicObject easTask : easDyCols){
            String bizdata = easTask.getString("bizdata_tag");
            boolean isExist = false;
            try{
                // A new binder and serializer are built for every task, using the dynamic type of
                // a blank formNumber object. The JSON is deserialized into that type.
                DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(BusinessDataServiceHelper.newDynamicObject(formNumber).getDynamicObjectType());
                DcJsonSerializer jser = new DcJsonSerializer(binder);
                //形成业务数据,判断过滤条件是否满足
                DynamicObject dataEntity = (DynamicObject)jser.deserializeFromString(bizdata,null);
                //任务过滤
                isExist = isExistFilterToEas(filterObject,dataEntity);
                if(isExist){
                    ret.add(easTask);
                }
            }
            catch(Exception e){
                // A failure on one task is only logged. That task is left out and the loop goes on
                // with the next one.
                log.error(String.format("获取EAS存在单据的任务出错，错误信息：%s", e));
            }
        }
        return ret;
    }

    /**
     * Evaluates filterObject against an in-memory object. A null filter lets every object pass.
     */
    private static boolean isExistFilterToEas(FilterObject filterObject, DynamicObject dataEntity) {
        if(null == filterObject){
           return true;
        }
        List<FilterRow> filterRow = filterObject.getFilterRows();
        // The QFilter's string form is used as an Excel-style formula, and the map built below
        // supplies its variables.
        String filterStr = filterObject.getQFilter().toString();
        HashMap<String, Object> map = new HashMap<>();
        FilterField filterField = null;
        String entityKey = null;
        String fieldname = null;
        String key = null;
        Object value = null;
        // Each filter row adds one variable, keyed by the field's full name.
        for (int i = 0; i < filterRow.size(); i++ ) {
           filterField = filterRow.get(i).getFilterField();
            entityKey = filterField.getEntityKey();
            fieldname = filterField.getFieldName();
            //组合字段
            key = filterField.getFullFieldName();
            // For an entry field, every row of that entry is read in turn and the last row's value
            // is the one kept. For example, with three rows the third row's value is used.
            if(StringUtils.isNotBlank(entityKey)){
                DynamicObjectCollection entities = dataEntity.getDynamicObjectCollection(entityKey);
                for(DynamicObject item : entities){
                    value = item.get(fieldname);
                }
            }
            else{
                // 如果是普通字段
                value = dataEntity.get(key);
            }
            map.put(key, value);
        }
        //公式对象
        Object result = FormulaEngine.execExcelFormula(filterStr, map);
        // The formula result is cast straight to Boolean, so the filter string has to evaluate to
        // a true or false value.
        return (Boolean)result;
    }


    /**
     * 获取表单id对应的单据number
     * @return
     */
    public static String getBillIDNumber(String formId){
        // Looks up form metadata by id and returns its number. Returns null when no metadata row
        // matches.
        QFilter filterbindbill = new QFilter("id","=", formId);
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta",
                "id,number",
                new QFilter[]{filterbindbill});
        if(null == formMeta){
           return null;
        }
        return formMeta.getString("number");
    }

    /**
     * 通过billType的id来获取billType对象
     * @param billTypeId
     * @return
     */
    public static DynamicObject getTaskBill(Object billTypeId) {
        // Loads the task bill record with only its id and the ids of its external system and bound
        // bill. A null id returns null without querying.
        if(null == billTypeId){
           return null;
        }
        QFilter filterId = new QFilter("id","=",billTypeId);
        //应用id
        String selectFields = "id, externalerp.id, bindbill.id";
        return BusinessDataServiceHelper.loadSingle("task_taskbill", selectFields, new QFilter[]{filterId});
    }

    /**
     * 获取extenderp的对象
     * @param erpId
     * @return
     */
    public static DynamicObject getExtendErp(Object erpId) {
        // Loads only the id and number of the external system record. A null id returns null.
        if(null == erpId){
            return null;
        }
        QFilter filterErpId = new QFilter("id","=",erpId);
        return BusinessDataServiceHelper.loadSingle("bas_extenderp", "id, number",new QFilter[]{filterErpId});
    }

    /**
     * 质检样本库编码生成规则:质检方案编码-当前日期时间戳
     * @param number
     * @return
     */
    private static String getQualitySampleLibraryNumber(String number){
        // The library code is the scheme number, a hyphen, and the current time formatted as
        // yyyy-MM-dd-HHmmss, so it is precise to the second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        String cruDate = sdf.format(new Date());
        return String.format("%s-%s", number,cruDate);
    }

    /**
     * 计划完成时间
     * @param checkScheme
     * @param startDate
     * @return
     */
    public static Date getPlanFinishTime(DynamicObject checkScheme, Date startDate) {
        // Without a scheme or a taskduration, the start date itself is returned as the planned
        // finish time.
        if((null == checkScheme) || (null == checkScheme.get("taskduration"))) {
            return startDate;
        }
        //方案中的质检时效为小时单位
        int plantTime = checkScheme.getInt("taskduration");
        // Fallback result: the start plus taskduration hours of wall-clock time. For 8 hours that
        // is 8 × 3600 × 1000 = 28,800,000 ms later; the 3600L forces long arithmetic.
        Date planFinishDate = new Date(startDate.getTime() + plantTime * 3600L * 1000);
        try {
            DynamicObject dySSCCenter = checkScheme.getDynamicObject("ssccenter");
            Long sscCenterId = dySSCCenter.getLong("id");
            // The work calendar is loaded for the scheme's SSC center, covering a window from the
            // start date to INITCALENDARYEARRANGE years later.
            Calendar initCalendar = Calendar.getInstance();
            initCalendar.setTime(startDate);
            initCalendar.add(Calendar.YEAR, INITCALENDARYEARRANGE);
            Date initEndDate = initCalendar.getTime();
            CalWorkDateUtil workDateUtil = CalWorkDateUtil.getInstance(sscCenterId, startDate, initEndDate, "ssc");
            // Counts taskduration hours as minutes of working time (8 h becomes 480 minutes)
            // through the center's daily work periods. Non-working hours do not count towards the
            // duration.
            planFinishDate = workDateUtil.getNextWorkTime(workDateUtil.getDailyWorkPeriods(new SimpleJob(sscCenterId)),
                    startDate, plantTime * 60);
        }
        catch(Exception e) {
            // Any failure while reading the calendar, such as a scheme without ssccenter, is
            // logged. The wall-clock fallback is then returned.
            log.error("kd.ssc.task.common.QualityCheckSchemeUtil.getPlanFinishTime:获取计划完成时间失败", e);
        }
        return planFinishDate;
    }

    /**
     * 设置实际开始时间
     * @param disTask
     */
    public static void setStartTime(DynamicObject disTask, Date date) {
        // Records the library's check begin time only when none is set yet. The first distributed
        // task therefore fixes it, and later calls change nothing.
        QFilter qFilter = new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary","checkscheme,checkbegintime,planFinishTime",new QFilter[]{qFilter});
        if(dynamicObject != null) {
            if(dynamicObject.get("checkbegintime") == null) {
                // The update uses a new object holding only the id and checkbegintime, so only
                // that column of the stored library is written.
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
                dyo.set("id",disTask.getLong("qualitysamplelibrary.id"));
                dyo.set("checkbegintime", date);
                SaveServiceHelper.update(new DynamicObject[]{dyo});
            }
        } else{
            return;
        }
    }

    /**
     * 设置实际开始时间 批量
     * @param setStartTimeMap
     */
    public static void setStartTimeBatch(Map<DynamicObject,Date> setStartTimeMap) {
        // One lookup per map entry, but all qualifying libraries are written in a single update
        // call at the end.
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        for(Map.Entry<DynamicObject,Date> entry : setStartTimeMap.entrySet()) {
            DynamicObject disTask = entry.getKey();
            Date date = entry.getValue();
            QFilter qFilter = new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_qualitysamplelibrary","checkscheme,checkbegintime,planFinishTime",new QFilter[]{qFilter});
            if(dynamicObject != null && dynamicObject.get("checkbegintime") == null) {
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
                dyo.set("id",disTask.getLong("qualitysamplelibrary.id"));
                dyo.set("checkbegintime", date);
                dynamicObjectList.add(dyo);
            } else{
                // Libraries that are missing or already started are skipped; the rest are still saved.
                continue;
            }
        }
        // The update is issued even when no library qualified. In that case the array is empty.
        SaveServiceHelper.update(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * 最后一张任务分配后按照最后一张任务的接收时间设置计划完成时间
     * @param unDisTaskcol
     */
    public static void setPlanEndTime(DynamicObject[] unDisTaskcol) {
        //本次分配的质检任务ID集合
        Set<Object> unDisTaskDynaObjIdSet = new HashSet<>();
        //key为sampleLibraryId value为任务接收时间中最大的一个值,取最后一张任务时间
        HashMap<Object,Date> receivetimeMap = new HashMap<>();
        // Tasks that have no library (id 0 or less) are ignored completely.
        for(DynamicObject unDisTaskDynaObj : unDisTaskcol) {
            if(unDisTaskDynaObj.getLong("qualitysamplelibrary.id") <= 0L) {
                continue;
            }
            // Every task of the batch is recorded, even one without a receive time, so it does not
            // block the plan-time write later.
            unDisTaskDynaObjIdSet.add(unDisTaskDynaObj.getPkValue());
            // Keeps the latest receive time per library. Example: receive times 09:00 and 11:30 in
            // one library leave 11:30.
            Date receiveTime = unDisTaskDynaObj.getDate("receivetime");
            if(receiveTime != null) {
                if(receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id")) == null ) {
                    receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"),unDisTaskDynaObj.getDate("receivetime"));
                }
                else {
                    Date curDate = receivetimeMap.get(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"));
                    if(unDisTaskDynaObj.get("receivetime") != null && curDate.compareTo(unDisTaskDynaObj.getDate("receivetime")) < 0) {
                        receivetimeMap.put(unDisTaskDynaObj.getLong("qualitysamplelibrary.id"),unDisTaskDynaObj.getDate("receivetime"));
                    }
                }
            }
        }
        // For each library, a planned finish time is written only when every task that is still to
        // be distributed belongs to this batch. A to-be-distributed task outside the batch blocks
        // the write.
        for(Map.Entry<Object, Date> entry : receivetimeMap.entrySet()) {
            boolean planFinishTimeWriteFlag = true;
            QFilter idQFil = new QFilter("qualitysamplelibrary","=",entry.getKey());
            DynamicObject[] libEntities = BusinessDataServiceHelper.load("task_task","id,pooltype" , new QFilter[]{idQFil});
            for(DynamicObject dy : libEntities) {
                Object qualitystate = dy.get("pooltype");
                //如果还有未分配的任务则不能写入计划完成时间
                if(qualitystate != null &&
                        StringUtils.equals(qualitystate.toString(), TaskPoolTypeEnum.TO_BE_DIS.getValue())
                        && !unDisTaskDynaObjIdSet.contains(dy.getPkValue())) {
                    planFinishTimeWriteFlag = false;
                }
            }
            if(planFinishTimeWriteFlag) {
                // The scheme is resolved from the library id, and the planned finish time is
                // counted from the latest receive time in the batch.
                DynamicObject checkScheme = QualityCheckSchemeUtil.getQualityCheckScheme(Long.parseLong(entry.getKey()+""));
                Date planFinishTime = getPlanFinishTime(checkScheme,entry.getValue());
                DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
                dyo.set("id", entry.getKey());
                dyo.set("planFinishTime", planFinishTime);
                SaveServiceHelper.update(new DynamicObject[]{dyo});
            }
        }
    }

    /**
     * 获取质检任务的质检状态
     * @param sampleLibState  数据库查询出的样本库的状态值
     * @return list
     */
    public static List<String> getQualityState(List<String> sampleLibState){
        // Turns library state values into the task quality states used for querying. "1" expands
        // to 1, 2 and 3; "0", "4" and "5" map to themselves; anything else adds nothing. Example:
        // ["1","4"] gives ["1","2","3","4"].
        List<String> ret = new ArrayList<>();
        if(sampleLibState == null || sampleLibState.size() == 0){
           return ret;
        }
        for(String state : sampleLibState){
            if("0".equals(state)){
                ret.add("0");
            }else if("1".equals(state)){
                ret.add("1");
                ret.add("2");
                ret.add("3");
            }else if("5".equals(state)){
                ret.add("5");
            }
            else if("4".equals(state)){
                ret.add("4");
            }
        }
        return ret;
    }

    /**
     * 样本库状态与质检处理人待办池对应关系
     */
    public static String stateTransfer(String qualitySampLibState){
        // Maps a library state to a handler pool type: "1" gives processing, "4" or "5" give
        // complete, and empty, null or any other value gives to-be-distributed.
        String poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        if(StringUtils.isEmpty(qualitySampLibState)){
            return poolType;
        }
        switch (qualitySampLibState){
            case "1":
                poolType = TaskPoolTypeEnum.PROCESSING.getValue();
                break;
            case "4":
            case "5":
                poolType = TaskPoolTypeEnum.COMPLETE.getValue();
                break;
            default:
                break;
        }
        return poolType;
    }

    /**
     * 获取质检未完成的任务数
     * @param sampleLibId 样本库id
     * @return int
     */
    public static int getUnCompleteQualityCheckTask(long sampleLibId){
        // Counts every task_task row linked to the library. The query has no condition on
        // qualitystate. Returns 0 when no dataset comes back.
        ORM orm = ORM.create();
        QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
        String selectFields = "id,qualitysamplelibrary,qualitystate";
        DataSet unCompleteDataSet = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeUtil.getUnCompleteQualityCheckTask"
                , "task_task",selectFields,new QFilter[]{
                        filterLibId
                });
        if(unCompleteDataSet == null){
           return 0;
        }
        return unCompleteDataSet.count("id",false);
    }

    /**
     * 是否已完成质检样本库
     * @param sampleLibId 样本库id
     * @return boolean
     */
    public static boolean isCompleteQualityCheckLibrary(long sampleLibId){
        // A library counts as complete when no task_task row references it. The history table is
        // not checked.
        QFilter filterLibId = new QFilter("qualitysamplelibrary","=",sampleLibId);
        if(QueryServiceHelper.exists("task_task",new QFilter[]{filterLibId})){
            return false;
        }
        return true;
    }

    /**
     * 样本库是否存在待处理的任务
     * @param sampleLibId 样本库ID
     * @return boolean
     */
    public static boolean isExistToDoQualityCheckTask(long sampleLibId){
        // True when the library still has at least one task in the to-be-distributed pool.
        QFilter filterLibId = new QFilter("qualitysamplelibrary","=",sampleLibId);
        QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        if(QueryServiceHelper.exists("task_task",new QFilter[]{filterLibId,poolTypeFil})){
           return true;
        }
        return false;
    }

    /**
     * 查看当前质检样本库下是否存在在处理中的任务
     * @param sampleLibId 样本库Id
     * @return  boolean
     */
    public static boolean isExistProcessQualityCheckTask(long sampleLibId){
        // True when a task of the library is in the processing pool, or when any history row
        // references the library, whatever that row's state.
        QFilter filterLibId = new QFilter("qualitysamplelibrary","=",sampleLibId);
        QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        if(QueryServiceHelper.exists("task_task",new QFilter[]{filterLibId,poolTypeFil})){
           return true;
        }
        //再查事务型表
        if(QueryServiceHelper.exists("task_taskhistory",new QFilter[]{
                filterLibId
        })){
            return true;
        }
        return false;
    }

    /**
     * 更改样本库的状态为处理中
     * @param sampleLibraryId
     */
    public static void changeQualitySampleLib4DisTask(Long sampleLibraryId){
        // A null id is ignored. Otherwise the id is wrapped in a one-element set and handled by
        // the batch version.
        if(sampleLibraryId != null){
            Set<Long> sampleLibraryIdSet = new HashSet<>();
            sampleLibraryIdSet.add(sampleLibraryId);
            changeQualitySampleLib4DisTask(sampleLibraryIdSet);
        }
    }

    /**
     * 批量更改样本库的状态为处理中并保存
     * @param successSampleLibIds
     */
    public static void changeQualitySampleLib4DisTask(Set<Long> successSampleLibIds){
        // No task is excluded here, so any to-be-distributed task keeps its library from changing.
        // The changed libraries are saved.
        DynamicObject[] sampleLibs = changeQualitySampleLib4DisTask_(successSampleLibIds, new HashSet<>(0));
        if(sampleLibs != null && sampleLibs.length > 0){
            SaveServiceHelper.save(sampleLibs);
        }
    }

    /**
     * 设置质检样本库的状态为处理中
     * @param successSampleLibIds
     */
    public static DynamicObject[] changeQualitySampleLib4DisTask_(Set<Long> successSampleLibIds, Set<Long> excludeTaskIds){
        if(CollectionUtils.isEmpty(successSampleLibIds)){
            //条件中sampleLibIds为空,会被认为查询所有含有质检样本库id的任务,导致需要修改所有样本库的状态
           return new DynamicObject[0];
        }
        // Name used to label the dataset query.
        String algoKey = new StringBuilder().append(QualityCheckSchemeUtil.class).append(".changeQualitySampleLib()").toString();
        QFilter libIdFil = new QFilter("qualitysamplelibrary", "in", successSampleLibIds);
        QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // Finds the to-be-distributed tasks of the given libraries. Their libraries are the ones
        // that must keep their current state.
        DataSet resultData = QueryServiceHelper.queryDataSet(algoKey,
                "task_task", "id,qualitysamplelibrary"
                , new QFilter[]{libIdFil, poolTypeFil}, null);
        Set<Long> libIds = new HashSet<>(8);
        for(Row row : resultData) {
            //排除指定任务后仍有待分配任务的样本库，不修改其状态
            if(!excludeTaskIds.contains(row.getLong(0))) {
                libIds.add(row.getLong("qualitysamplelibrary"));
            }
        }
        if(!libIds.isEmpty()){
            // The caller's set is modified: libraries that still have undistributed tasks are
            // removed from it. Example: ids {1,2} with an unexcluded waiting task in library 2
            // leaves {1}, and only library 1 moves to state "1".
            successSampleLibIds.removeAll(libIds);
        }

        Map<Long, Map<String, Object>> changeInfo = new HashMap<>(8);
        // One change map is shared by every library id, because batchChangeQualitySampleLib only
        // reads from it.
        Map<String, Object> changeData = new HashMap<>(1);
        changeData.put("state", "1");
        successSampleLibIds.forEach(p->{
            changeInfo.put(p, changeData);
        });
        return batchChangeQualitySampleLib(changeInfo);
    }

    /**
     * 更新质检样本库数据：质检开始记录，实际完成时间，质检状态，已完成数量等
     * @param sampleLibId
     * @param changeData
     */
    public static boolean changeQualitySampleLib(long sampleLibId, Map<String, Object> changeData){
        // A zero id or a null change map returns false without any query.
        if(sampleLibId == 0L || changeData == null){
           return false;
        }
        Map<Long, Map<String, Object>> changeInfo = new HashMap<>(1);
        changeInfo.put(sampleLibId, changeData);
        DynamicObject[] sampleLibs = batchChangeQualitySampleLib(changeInfo);
        if(sampleLibs != null && sampleLibs.length > 0){
            // Returns true only when the save returns at least one object. An unknown library id
            // or an empty save both end in the log line and false.
            Object[] ret = SaveServiceHelper.save(sampleLibs);
            if(ret != null && ret.length > 0){
               return true;
            }
        }
        log.info("批量更新质检样本库状态失败");
        return false;
    }

    /**
     * Loads every library named in changeInfo and applies that library's changes in memory. The
     * loaded objects are returned without saving, so the caller must save them.
     */
    private static DynamicObject[] batchChangeQualitySampleLib(Map<Long, Map<String, Object>> changeInfo){
        if(changeInfo == null || CollectionUtils.isEmpty(changeInfo)){
            return new DynamicObject[0];
        }
        Set<Long> sampleLibIds = changeInfo.keySet();
        QFilter fiterSampleLibId = new QFilter("id", "in", sampleLibIds);
        String selectFields = "id,number,planfinishtime,checkbegintime,checkcompletetime,state,totalnum,completednum,expirestate";
        DynamicObject[] sampleLibs = BusinessDataServiceHelper.load("task_qualitysamplelibrary"
                , selectFields, new QFilter[]{fiterSampleLibId});
        // A loaded library whose change map is missing or empty only triggers a warning and is
        // left unchanged.
        for(DynamicObject sampleLib : sampleLibs){
            Long sampleLibId = sampleLib.getLong("id");
            Map<String, Object> changeData = changeInfo.get(sampleLibId);
            if(changeData == null || CollectionUtils.isEmpty(changeData)){
                log.warn(String.format(".batchChangeQualitySampleLib().changeData = %s, sampleLibId = %s", changeData, sampleLibId));
                continue;
            }
            Object checkbegintime = changeData.get("checkbegintime");
            Object checkcompletetime = changeData.get("checkcompletetime");
            Object state = changeData.get("state");
            Object addnum = changeData.get("addnum");
            Object delnum = changeData.get("delnum");

            // checkbegintime is only ever written once: a value already stored is never
            // overwritten.
            if(null != checkbegintime){
                //仅在尚未记录时设置质检开始时间
                Object begintime = sampleLib.get("checkbegintime");
                if(begintime == null){
                    sampleLib.set("checkbegintime", checkbegintime);
                }
            }
            if(null != checkcompletetime){
                sampleLib.set("checkcompletetime", checkcompletetime);
            }
            if(null != state){
                sampleLib.set("state", state);
            }
            // addnum and delnum must be Integer values because of the casts. Example: completednum
            // 3 with addnum 2 becomes 5, and totalnum 10 with delnum 1 becomes 9.
            if(null != addnum){
                sampleLib.set("completednum", sampleLib.getInt("completednum") + (Integer)addnum);
            }
            if(null != delnum){
                sampleLib.set("totalnum", sampleLib.getInt("totalnum") - (Integer)delnum);
            }
            // expirestate is only written when the change map holds it.
            Object expirestate = changeData.get("expirestate");
            if(null != expirestate){
                sampleLib.set("expirestate", expirestate);
            }

        }
        return sampleLibs;

    }

    /**
     * 调整质检样本库相关数据：总数、超期状态、样本库状态
     * @param libId 质检样本库id
     * @param delNum 总数递减数量
     * @return boolean
     */
    public static boolean changeQualitySampleLib(Long libId, int delNum){
        // Lowers totalnum by delNum and recomputes the library state and overdue flag from its
        // tasks, then saves through the map-based overload.
        Map<String, Object> changeData = new HashMap<>(2);
        changeData.put("delnum", delNum);
        String newLibState = getLibState(libId);
        // getLibState returns an empty string when none of its cases applies, and in that case the
        // stored state is left as it is.
        if(StringUtils.isNotEmpty(newLibState)){
            changeData.put("state", newLibState);
        }
        changeData.put("expirestate", getLibExpireState(libId));
        return changeQualitySampleLib(libId, changeData);
    }

    /**
     * 根据样本库下任务的状态计算样本库状态
     * @param libId 质检样本库id
     * @return String
     */
    public static String getLibState(Long libId){
        // Derives the library state from its tasks. The checks run in a fixed order and the first
        // one that matches wins, so undistributed work outranks processing, which outranks
        // complete and closed.
        QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
        // Processing covers the PROCESSING pool value plus the pool values "2", "3" and "6".
        QFilter filterProcess = new QFilter("pooltype", "in", Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue(),"2","3","6"));
        String newLibState = "";
        QFilter filterComplete = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        QFilter filterClose = new QFilter("qualitystate", "=", "5");
        QFilter filterUndistributed = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        //1）当样本库下存在未分配的任务时：状态为“未处理”；
        if(QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, filterUndistributed})){
            // Example: a library with one undistributed task and one task in processing gets "0",
            // because this check comes first.
            newLibState = "0";
        }
        //2）当样本库下存在处理中的任务时：状态为“处理中”；
        else if(QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, filterProcess})){
            newLibState = "1";
        }
        //3）当样本库下所有任务都已完成时：状态为“已完成”；
        else if(QueryServiceHelper.exists("task_taskhistory", new QFilter[]{filterLibId, filterComplete})){
            newLibState = "4";
        }
        //4）当样本库下所有任务都已关闭时：状态为“已关闭”；
        else if(QueryServiceHelper.exists("task_taskhistory", new QFilter[]{filterLibId, filterClose})){
            newLibState = "5";
        }
        // Returns "" when no case matched. The caller then leaves the stored state unchanged.
        return newLibState;
    }

    /**
     * Returns "2" when a task in the processing or complete pool with expirestate "2" exists in
     * either the active or the history table, and "1" otherwise. Overdue tasks still waiting for
     * distribution are not counted.
     */
    public static String getLibExpireState(Long libId){
        //1）当该样本库下的所有任务都未超期时：状态为“未超期”；
        //2）当该样本库下的存在超期的任务时（不管其他任务是否超期或已处理或待处理）：状态为“已超期”；
        QFilter filterPoolType = new QFilter("pooltype", "in", Arrays.asList(TaskPoolTypeEnum.PROCESSING.getValue()
                , TaskPoolTypeEnum.COMPLETE.getValue()));
        QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
        QFilter filterExpireState = new QFilter("expirestate", "=", "2");
        String expireStateEnum = "";
        //任务表或事务型表中存在处理中、已完成的超期任务时为已超期
        if(QueryServiceHelper.exists("task_task",
                new QFilter[]{filterLibId, filterPoolType, filterExpireState})
                ||QueryServiceHelper.exists("task_taskhistory",
                new QFilter[]{filterLibId, filterPoolType, filterExpireState})){
            expireStateEnum = "2";
        }else{
            expireStateEnum = "1";
        }
        return expireStateEnum;
    }

    /**
     * 更新样本库的超期状态
     * @param remainingTimeInfo
     * @return
     */
    public static boolean changeQualitySampleLib(Map<Long, RemainingTimeInfo> remainingTimeInfo){
        // The map keys are task ids. Only entries whose RemainingTimeInfo reports expire state "2"
        // are considered.
        if(remainingTimeInfo == null || remainingTimeInfo.size() == 0) {
           return false;
        }
        Set<Long> taskIds = new HashSet<>(8);
        remainingTimeInfo.forEach((key, value) -> {
            String expireState = value.getExpireState();
            //已超期
            if("2".equals(expireState)) {
                taskIds.add(key);
            }
        });
        if(taskIds.size() == 0) {
           return false;
        }
        QFilter idFil = new QFilter("id", "in", taskIds);
        // The library ids come from task_task rows only, so overdue tasks that exist only in the
        // history table do not affect any library.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "qualitysamplelibrary", new QFilter[]{idFil});
        Set<Long> sampleLibIds = new HashSet<>(8);
        tasks.forEach(p->sampleLibIds.add(p.getLong("qualitysamplelibrary")));
        QFilter sampleLibIdFil = new QFilter("id", "in", sampleLibIds);
        // Every affected library is set to "2"; this method never sets a library back to not
        // overdue.
        DynamicObject[] sampleLibs = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id,expirestate", new QFilter[]{sampleLibIdFil});
        for(DynamicObject sampleLib : sampleLibs) {
            sampleLib.set("expirestate", "2");
        }
        Object[] ret = SaveServiceHelper.save(sampleLibs);
        if(ret != null && ret.length > 0){
            log.info(String.format("成功更新样本库ID为%s的超期状态", sampleLibIds));
            return true;
        }
        return false;
    }

    /**
     * 更新质检任务在事务型表的状态
     * @param sampleLibId
     * @param changeData
     */
    public static boolean changeQualityCheckHistoryTaskState(long sampleLibId, Map<String, Object> changeData){
        // Writes the state value from changeData into qualitystate of every history task in the
        // library. When the map has no "state" key, null is written.
        if(sampleLibId == 0L || changeData == null){
            return false;
        }
        Object state = changeData.get("state");
        QFilter fiterSampleLibId = new QFilter("qualitysamplelibrary", "=", sampleLibId);
        String selectFields = "id,qualitysamplelibrary,qualitystate";
        DynamicObject[] historyTasks = BusinessDataServiceHelper.load("task_taskhistory"
                , selectFields, new QFilter[]{fiterSampleLibId});
        for(DynamicObject item : historyTasks){
            item.set("qualitystate", state);
        }

        Object[] ret = SaveServiceHelper.save(historyTasks);
        if(ret != null && ret.length > 0){
            log.info(String.format("成功更质检任务样本库ID为%s状态,变更信息为：%s", sampleLibId, changeData));
            return true;
        }
        return false;
    }

    /**
     * 判断该质检样本库下是否存在待分配的任务
     * @param libraryIds 质检样本库ID集合
     * @return boolean
     */
    public static boolean isExistUndispatcheredTask(List<Object> libraryIds){
        // True when any library in the list has a task in the to-be-distributed pool.
        QFilter filderId = new QFilter("qualitysamplelibrary", "in", libraryIds);
        QFilter filterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        ORM orm = ORM.create();
        if(orm.exists("task_task",new QFilter[]{filderId, filterPoolType})){
           return true;
        }
        return false;
    }


    /**
     * Single-id form of the check above.
     */
    public static boolean isExistUndispatcheredTask(Object libId){
        return isExistUndispatcheredTask(Collections.singletonList(libId));
    }

    /**
     * 获取是否全部分配了任务给指定的人：0 未分配，1 部分分配，2 全部分配
     * @param selectedRowIds
     * @return
     */
    public static int getDispatcherResult(Object[] selectedRowIds) {
       // Counts the selected tasks that already have a person assigned. Example: 5 selected with 3
       // assigned gives 1, 5 assigned gives 2, and none assigned or an empty selection gives 0.
       if(selectedRowIds == null || selectedRowIds.length == 0){
           return 0;
       }
        QFilter filterId = new QFilter("id","in",selectedRowIds);
        QFilter filterPerson = new QFilter("personid",">",0);
        ORM orm = ORM.create();
        int count = orm.queryDataSet("kd.ssc.task.common.QualityCheckSchemeUtil.getDispatcherResult"
                ,"task_task","id",new QFilter[]{
                        filterId,
                        filterPerson
                }).count("id",false);
        if(count > 0 && count == selectedRowIds.length){
            return 2;
        }
        if(count > 0 && count < selectedRowIds.length){
            return 1;
        }
        return 0;

    }

    /**
     *
     * @param checkSchemeId
     * @return 已抽取过的任务ID集合
     */
    public static Set<Long> getExtractedTaskByOtherSchemes(Long checkSchemeId) {
        //第一步：根据质检方案，查询其下样本库
        Set<Long> extractedTaskIds = new HashSet<>();
        // With a null scheme id, no checkscheme filter is built and the libraries are loaded
        // without that condition.
        QFilter[] filters = null;
        DynamicObject[] sampleLibraries = null;
        if(checkSchemeId != null) {
            filters = new QFilter("checkscheme", "=", checkSchemeId).toArray();
        }
        sampleLibraries = BusinessDataServiceHelper.load("task_qualitysamplelibrary", "id", filters);
        if(sampleLibraries != null && sampleLibraries.length > 0) {
            //第二步：根据样本库查询其下已抽检任务
            List<Long> libIds = new ArrayList<>(10);
            for(DynamicObject object : sampleLibraries){
                libIds.add(object.getLong("id"));
            }
            QFilter filterLibId = new QFilter("qualitysamplelibrary","in",libIds);
            //获取质检任务的源数据
            DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task","id,sourcetaskid", new QFilter[]{filterLibId});
            if(tasks != null && tasks.length > 0){
                for(DynamicObject task : tasks){
                    extractedTaskIds.add(task.getLong("sourcetaskid"));
                }
            }
            //事务型表
            DynamicObject[] historyTasks = BusinessDataServiceHelper.load("task_taskhistory","id,sourcetaskid", new QFilter[]{filterLibId});
            if(historyTasks != null && historyTasks.length > 0){
                for(DynamicObject task : historyTasks){
                    extractedTaskIds.add(task.getLong("sourcetaskid"));
                }
            }
        }
        return extractedTaskIds;
    }

    /**
     * 是否含质检抽检任务
     * @param selectedRowIds
     * @return
     */
    public static boolean isQualityCheckTask(Object[] selectedRowIds, String entityName) {
        // A selected row in entityName counts as an inspection task when its library id is greater
        // than 0.
        QFilter filterId = new QFilter("id","in",selectedRowIds);
        QFilter filterLibId = new QFilter("qualitysamplelibrary",">",0);
        ORM orm = ORM.create();
        if(orm.exists(entityName,new QFilter[]{filterId,filterLibId})){
            return true;
        }
        return false;
    }

    public static DynamicObject[] getSampleLibrarysBySchemeId(Object[] schemeIds) {
        // Returns null, not an empty array, for a null or empty id array.
        if(schemeIds == null || schemeIds.length == 0){
           return null;
        }
        QFilter filterId = new QFilter("checkscheme","in",schemeIds);
        String selectFields = "id,number,checkscheme,state";
        DynamicObject[] sampleLibraryArray = BusinessDataServiceHelper.load("task_qualitysamplelibrary", selectFields, new QFilter[]{
                filterId
        });
        return sampleLibraryArray;
    }

    /**
     * 删除未分配的任务
     * @param libIds 质检样本库ID集合
     * @return boolean
     */
    public static boolean deleteUnassignedTask(Object[] libIds){
        if(libIds == null || libIds.length == 0){
           return false;
        }

        // Deletes only the tasks of these libraries that are still in the to-be-distributed pool.
        // Returns true when at least one row was deleted.
        QFilter filterLibId = new QFilter("qualitysamplelibrary","in",libIds);
        QFilter filterUnassignedState = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        int ret = DeleteServiceHelper.delete("task_task", new QFilter[]{filterLibId,filterUnassignedState});
        if(ret > 0){
           return true;
        }
        return false;
    }

    /**
     * 获取不合格的质检点
     * @param quaCheckTaskID
     * @param sampleLibraryId
     * @return
     */
    public static List<DynamicObject> getUnqualifiedCheckPoint(Long quaCheckTaskID, Long sampleLibraryId) {
        //失败的质检点
        List<DynamicObject> failPoints = new ArrayList<>(8);
        //智能方案是否开启
        QFilter filterLibId = new QFilter("id", "=", sampleLibraryId);
        // Finds the scheme's check points that the task did not pass. A missing library yields an
        // empty list.
        DynamicObject sampleLibrary = QueryServiceHelper.queryOne("task_qualitysamplelibrary"
                , "checkscheme,issmart,smartcheckscheme", new QFilter[]{filterLibId});
        if(sampleLibrary == null){
            return failPoints;
        }

        // The issmart flag decides whether the smart scheme's check points or the ordinary
        // scheme's check points apply.
        boolean isSmart = sampleLibrary.getBoolean("issmart");
        Long schemeId = sampleLibrary.getLong("checkscheme");
        Long smartSchemeId = sampleLibrary.getLong("smartcheckscheme");
        Map<Long, DynamicObject> checkPoints = getQuaCheckPointByScheme(isSmart, schemeId, smartSchemeId);
        if(checkPoints.isEmpty()){
            return failPoints;
        }
        //获取质检点记录
        Map<Long, DynamicObject> messageMap = getCheckPointRecordColOrderByTime(checkPoints.keySet(), quaCheckTaskID,Collections.singletonList("0"));
        //质检点是否失败
        for(Map.Entry<Long,DynamicObject> entry : checkPoints.entrySet()){
            // Only message records of type "0" are read. A check point without any such record
            // counts as failed.
            Long pointId = entry.getKey();
            if(!isCheckSuccessPoints(messageMap.get(pointId))){
                failPoints.add(entry.getValue());
            }
        }
        return failPoints;
    }




    /**
     * 根据质检方案/智能质检方案获取质检点
     * @param isSmart
     * @param schemeId
     * @param smartSchemeId
     * @return
     */
    private static Map<Long, DynamicObject> getQuaCheckPointByScheme(boolean isSmart, Long schemeId, Long smartSchemeId){
        //质检点信息集合
        Map<Long, DynamicObject> checkPoints = new HashMap<>(8);
        // Collects the check points referenced by a scheme's cpentry rows, keyed by check-point
        // id. An unknown scheme id yields an empty map.
        DynamicObjectCollection entries = null;
        if(isSmart){
            QFilter filterSchemeId = new QFilter("id", "=", smartSchemeId);
            DynamicObject smartScheme = BusinessDataServiceHelper.loadSingle("task_smartcheckscheme"
                    , "cpentry.cpname,cpentry.cpdescription",new QFilter[]{filterSchemeId});
            if(smartScheme == null){
                return checkPoints;
            }
            entries = smartScheme.getDynamicObjectCollection("cpentry");
        }else{
            QFilter filterSchemeId = new QFilter("id", "=", schemeId);
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme"
                    , "cpentry.cpname,cpentry.cpdescription",new QFilter[]{filterSchemeId});
            if(scheme == null){
                return checkPoints;
            }
            entries = scheme.getDynamicObjectCollection("cpentry");
        }
        for(DynamicObject item : entries){
            // Rows whose property at index 1 is null are skipped. Keying by id merges rows that
            // reference the same check point.
            DynamicObject cp = item.getDynamicObject(1);
            if(cp == null){
                continue;
            }
            checkPoints.put(cp.getLong("id"), cp);
        }
        return checkPoints;
    }

    /**
     * 根据任务id和质检点id获取质检点沟通记录
     * @param pointIds
     * @param taskid
     * @return
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid, List<String> messageTypes){
        // Same lookup without any extra filter.
        return getCheckPointRecordColOrderByTime(pointIds, taskid, messageTypes, null);
    }

    /**
     * 获取各质检点最新的沟通记录
     * @param pointIds 质检点集合
     * @param taskid 质检业务任务
     * @param messageTypes 消息类型集合
     * @param otherFilter 其他过滤条件
     * @return 按质检点分组的质检点沟通记录
     */
    public static Map<Long, DynamicObject> getCheckPointRecordColOrderByTime(Set<Long> pointIds, long taskid, List<String> messageTypes, QFilter otherFilter){
        // The optional extra filter is joined to the point condition, and the message type
        // condition is applied alongside.
        QFilter filterPoint = new QFilter("point","in", pointIds);
        QFilter filterCheck = new QFilter("qualitycheck","=",taskid);
        QFilter filterMessageType = new QFilter("entryentity.messagetype", "in", messageTypes);
        if(otherFilter != null){
            filterPoint.and(otherFilter);
        }
        // Records are loaded newest entry first, by entryentity.datetime.
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load("task_qualitymessagerecord"
                ,FIELD_QUALITYMESSAGERECORD
                , new QFilter[]{filterPoint, filterCheck, filterMessageType}
                , "entryentity.datetime desc");

        if(checkRecords == null || checkRecords.length == 0){
            //未沟通任务任务记录
            return new HashMap<>();
        }
        Map<Long, DynamicObject> retMap = new HashMap<>();
        for(DynamicObject item : checkRecords){
            // Because of the descending order, the first record seen for each point is kept and
            // later ones are skipped. Example: records for point 7 at 10:00 and 09:00 leave the
            // 10:00 one.
            if(retMap.containsKey(item.getLong("point"))){
                continue;
            }
            retMap.put(item.getLong("point"), item);
        }
        return retMap;
    }

    /**
     * 是否质检成功
     * @param checkPoint
     * @return
     */
    public static boolean isCheckSuccessPoints(DynamicObject checkPoint) {
        // Decides pass from the newest record. Traced cases: review 4 with reback 0 passes even
        // when ischeckok is false; otherwise ischeckok false fails; an empty review method passes;
        // review 2 with reback 1 passes; anything else, such as review 1 with ischeckok true,
        // fails. A null record fails.
        if(checkPoint == null ){
            return false;
        }
        boolean ischeckok = checkPoint.getBoolean("ischeckok");
        String reviewmethod = checkPoint.getString("reviewmethod");
        String rebackcount = checkPoint.getString("rebackcount");
        if(("4".equals(reviewmethod) && "0".equalsIgnoreCase(rebackcount))){
            return true;
        }
        //是否通过抽检
        if(!ischeckok){
            return false;
        }
        //如果无复核方式
        if( StringUtils.isEmpty(reviewmethod)){
            return true;
        }
        if(("2".equals(reviewmethod) && "1".equalsIgnoreCase(rebackcount))){
           return true;
        }
        return false;
    }

    /**
     * 是否整改通过
     * @param checkPoint
     * @return
     */
    public static boolean isRectifyPassPoints(DynamicObject checkPoint) {
        // Rectification passes only when rebackcount is "1". Review method "1" then passes at
        // once, while "2" also needs a submitted rectification record from hasRectifyCompleted.
        // Any other combination, or a null record, fails.
        if(checkPoint == null ){
            return false;
        }
        String reviewmethod = checkPoint.getString("reviewmethod");
        String rebackcount = checkPoint.getString("rebackcount");
        if("1".equals(rebackcount))
        {
            if("1".equals(reviewmethod)){
                return true;
            }
            //判断是否有整改
            if("2".equals(reviewmethod)){
               //判断是否有整改提交
               Long point = checkPoint.getLong("point");
               Long taskId = checkPoint.getLong("qualitycheck");
               return hasRectifyCompleted(taskId, point);
            }
        }
        return false;
    }

    public static boolean hasRectifyCompleted(Long taskId, Long pointId){
        // A rectification counts as submitted when a message record for this task and point has
        // handlemethod "1" and rebackcount 1.
        QFilter filterCheck = new QFilter("qualitycheck", "=", taskId);
        QFilter filterPoint = new QFilter("point", "=", pointId);
        QFilter filterRectify = new QFilter("handlemethod", "=", "1");
        QFilter filterSubmit = new QFilter("rebackcount", "=", 1);
        return QueryServiceHelper.exists("task_qualitymessagerecord",
                new QFilter[]{filterPoint, filterCheck, filterRectify, filterSubmit});
    }

    public static DynamicObject getQualityCheckScheme(long libId) {
        // Loads the library by id and then its scheme, taking the smart scheme entity when issmart
        // is true and the ordinary scheme otherwise. The library must exist, because its fields
        // are read without a null check.
        DynamicObject result = null;
        DynamicObject library = BusinessDataServiceHelper.loadSingle(libId,"task_qualitysamplelibrary");

        if(StringUtils.isBlank(library.getBoolean("issmart")+"") || !library.getBoolean("issmart")) {
            result = BusinessDataServiceHelper.loadSingle(library.getLong("checkscheme.id"),"task_qualitycheckscheme");
        }
        else {
        	result = BusinessDataServiceHelper.loadSingle(library.getLong("smartcheckscheme.id"),"task_smartcheckscheme");
        }
        return result;
    }

    /**
     * Maps each library id to its full scheme object. Libraries are grouped by scheme id so that
     * each scheme is loaded only once.
     */
    public static Map<Long, DynamicObject> getLibMapSchemeObject(Collection<Long> libIds){
        DynamicObject[] libraryList = BusinessDataServiceHelper.load("task_qualitysamplelibrary",
                "id,issmart,checkscheme,smartcheckscheme",new QFilter[]{new QFilter("id","in",libIds)});
        //智能质检方案id-质检样本库id
        Map<Long, Long> smartMapLibIds = new HashMap<>(libIds.size() / 2);
        //质检方案-质检样本库id
        Map<Long, Long> noSmartMapIds = new HashMap<>(libIds.size() / 2);
        for(DynamicObject library : libraryList){
            if(!StringUtils.isBlank(library.getBoolean("issmart")+"") && library.getBoolean("issmart")) {
                // Keyed by scheme id, so two libraries on the same scheme keep only the last
                // library id here; the others are matched to the scheme after loading.
                smartMapLibIds.put(library.getLong("smartcheckscheme.id"),library.getLong("id"));
            }
            else {
                noSmartMapIds.put(library.getLong("checkscheme.id"),library.getLong("id"));
            }
        }
        //返回结果：样本库-质检方案信息
        Map<Long, DynamicObject> libMapScheme = new HashMap<>(libIds.size());

        // The first pass stores each loaded scheme under the one representative library id
        // recorded for that scheme.
        querySchemaIds(smartMapLibIds, libMapScheme, "task_smartcheckscheme");
        querySchemaIds(noSmartMapIds,libMapScheme,"task_qualitycheckscheme");
        // The second pass finds each library's representative id and copies that scheme to the
        // library's own id, so libraries sharing a scheme all get an entry.
        for(DynamicObject library : libraryList){
            boolean isSmart = !StringUtils.isBlank(library.getBoolean("issmart")+"") && library.getBoolean("issmart");
            Long firstLibId = isSmart ? smartMapLibIds.get(library.getLong("smartcheckscheme.id"))
                    : noSmartMapIds.get(library.getLong("checkscheme.id"));
            DynamicObject scheme = libMapScheme.get(firstLibId);
            if(scheme != null){
                libMapScheme.put(library.getLong("id"), scheme);
            }
        }
        return libMapScheme;
    }

    private static void querySchemaIds(Map<Long, Long> schemeMapLibIds,
                                       Map<Long, DynamicObject> libMapScheme,
                                       String entityName){
        // Loads all schemes of one entity type in a single call and maps each to the library id
        // recorded for it. Does nothing when the map is empty.
        if(schemeMapLibIds.isEmpty()){
            return;
        }
        DynamicObject[] newSchemeIds = BusinessDataServiceHelper.load(schemeMapLibIds.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        for(DynamicObject scheme : newSchemeIds){
            long schemeId = scheme.getLong("id");
            Long libId = schemeMapLibIds.get(schemeId);
            libMapScheme.put(libId, scheme);
        }
    }

    /**
     * Returns the ordinary scheme of a library, loaded with only isautoprocess and disrule.
     * Returns null when the library does not exist.
     */
    public static DynamicObject getQualityCheckSchemeByLibId(Long libid) {
        QFilter idFilter = new QFilter("id", "=", libid);
        DynamicObject dyLibrary = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary", "checkscheme", new QFilter[]{idFilter});
        if(dyLibrary == null){
            return null;
        }
        Object schemeId = dyLibrary.get("checkscheme.id");
        QFilter schemeIdFilter = new QFilter("id", "=", schemeId);
        //获取质检方案
        return BusinessDataServiceHelper.loadSingle("task_qualitycheckscheme", "isautoprocess,disrule", new QFilter[]{schemeIdFilter});
    }

    /**
     * Loads the listed check points with their number, name, description and default-correct flag,
     * keyed by id. Unknown ids are left out.
     */
    public static Map<Long, DynamicObject> getCheckPointMap(Set<Long> pointIds) {
        Map<Long, DynamicObject> retMap = new HashMap<>();
        QFilter filter = new QFilter("id", "in", pointIds);
        DynamicObjectCollection ckPointCols = QueryServiceHelper.query("task_checkingpoint", "id,number,name,description,defcorrect", new QFilter[]{filter});
        if(null == ckPointCols || ckPointCols.size() == 0) {
            return retMap;
        }
        for(DynamicObject item : ckPointCols)
        {
            retMap.put(item.getLong("id"), item);
        }
        return retMap;
    }

    /**
     * Returns the scheme's SSC center id, or 0 when the scheme is not found.
     */
    public static Long getSSCIDByQualityScheme(Object qualitySchemeId) {
        QFilter idFilter = new QFilter("id", "=", qualitySchemeId);
        //获取质检方案
        DynamicObject dyScheme = QueryServiceHelper.queryOne("task_qualitycheckscheme", "ssccenter", idFilter.toArray());
        if(dyScheme != null) {
            return dyScheme.getLong("ssccenter");
        }
        return 0L;
    }

    /**
     * 检查点是否被引用
     * @param sscId
     * @param number
     * @return
     */
    public static boolean isUsedByCheckScheme(Long sscId, String number) {
        // An empty number counts as not used. Otherwise the check is whether any scheme of this
        // SSC center lists the number in a cpentry row.
        if(StringUtils.isEmpty(number)){
            return false;
        }
        QFilter sscFilter = new QFilter("ssccenter", "=", sscId);
        QFilter numberFilter = new QFilter("cpentry.cpnumber", "=", number);
        if(QueryServiceHelper.exists("task_qualitycheckscheme", new QFilter[]{sscFilter, numberFilter})){
           return true;
        }
        return false;
    }

    /**
     * When latest is false, or the list is null or empty, the same list is returned unchanged.
     * Otherwise one task per bill is kept, and the result order follows the map, not the input.
     */
    public static List<DynamicObject> getLatestTask(List<DynamicObject> tasks, boolean latest){
        if(!latest || tasks == null || tasks.isEmpty()){
            return tasks;
        }
        HashMap<Long, DynamicObject> billMap = new HashMap<Long, DynamicObject>(tasks.size());
        //同一单据只保留完成时间最晚的任务
        for(DynamicObject task : tasks){
            long billId = task.getLong("billid");
            DynamicObject object = billMap.get(billId);
            if(object != null){
                Date t1 = object.getDate("completetime");
                Date t2 = task.getDate("completetime");
                // The later completetime wins. On equal times the larger id wins. Example: ids 10
                // and 12 with the same completetime keep task 12.
                if(t2.after(t1)){
                    billMap.put(billId, task);
                }else if(t2.equals(t1)){
                    task = object.getLong("id") > task.getLong("id") ? object : task;
                    billMap.put(billId, task);
                }
            }else{
                billMap.put(billId, task);
            }
        }
        return new ArrayList<>(billMap.values());
    }

    /**
     * 质检结果升级
     * 对整改已提交且复核方式为2的质检点，将对应历史质检任务的质检结果及复核记录的ischeckok回写为否
     * @param libIdList
     */
    public static Integer qualityResultUpgrade(List<Long> libIdList){
        // Reworks results for check points whose rectification was submitted and whose review
        // method is 2. It returns the number of history tasks whose qualityresult is set to "0";
        // an empty id list returns 0.
        if(CollectionUtils.isEmpty(libIdList)){
            log.info("qualityResultUpgrade end , libIdList is empty");
            return 0;
        }
        QFilter libIdFilter = new QFilter("qualitysamplelibrary", "in", libIdList);
        Set<Long> qualityResultSet = new HashSet<>();
        Set<Long> isCheckOkSet = new HashSet<>();
        QFilter rectifyFilter = new QFilter("handlemethod", "=", "1");
        QFilter submitFilter = new QFilter("rebackcount", "=", 1);
        Set<Long> rectifySubmitSet = new HashSet<>();
        Map<String, Boolean> isRectifyMap = new HashMap<>();
        //步骤一，获取需要整改并且整改提交的质检任务ID和质检点ID
        try(DataSet rectifyMsgDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_rectifyMsgDs", "task_qualitymessagerecord",
                "id,point,qualitycheck",  new QFilter[]{rectifyFilter, submitFilter}, null)){
            // Step one reads submitted rectification records of all libraries, with no library
            // filter. Each is keyed as "taskId-pointId", for example task 100 and point 7 give
            // "100-7".
            for(Row row : rectifyMsgDs){
               Long taskId = row.getLong("qualitycheck");
               rectifySubmitSet.add(taskId);
               Long pointId = row.getLong("point");
               String point = taskId.toString()+ '-' +pointId.toString();
               isRectifyMap.put(point,true);
            };
        }
        // Without any submitted rectification there is nothing to rework.
        if(isRectifyMap == null || isRectifyMap.size() == 0){
            log.info("qualityResultUpgrade end , isRectifyMap is empty");
            return 0;
        }
        //步骤二，查询步骤一中质检任务复核方式为2的记录，并关联历史质检任务的质检结果
        QFilter reviewFilter = new QFilter("reviewmethod", "=", "2");
        QFilter rectifySubmitFilter = new QFilter("qualitycheck", "in", rectifySubmitSet);
        // Review records with method 2 and reback 1 for those tasks are joined to the library's
        // history tasks on qualitycheck = id, so each row carries the history task's
        // qualityresult.
        try(DataSet reviewMsgDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_reviewMsgDs", "task_qualitymessagerecord",
                "id,point,qualitycheck,ischeckok",  new QFilter[]{reviewFilter, submitFilter, rectifySubmitFilter}, null);
             DataSet historyTaskDs = QueryServiceHelper.queryDataSet("qualityResultUpgrade_historyTaskDs", "task_taskhistory",
                     "id,qualityresult",  new QFilter[]{libIdFilter}, null);
             DataSet updateDs = reviewMsgDs.join(historyTaskDs).on("qualitycheck","id").
                     select(new String[]{"id","point","qualitycheck","ischeckok"},
                             new String[]{"qualityresult"}).finish()){
            for(Row row : updateDs){
                Long taskId = row.getLong("qualitycheck");
                Long pointId = row.getLong("point");
                String point = taskId.toString()+ '-' +pointId.toString();
                // Only rows whose task and point pair also had a submitted rectification in step
                // one are used.
                if(!isRectifyMap.containsKey(point)){
                    continue;
                }
                //质检结果
                Boolean qualityResult = row.getBoolean("qualityresult");
                // A passed history result is queued to be set to "0". A review record marked ok is
                // queued to have ischeckok set to "0".
                if(qualityResult){
                    qualityResultSet.add(row.getLong("qualitycheck"));
                }
                //复核结果升级
                Boolean isCheckOk = row.getBoolean("ischeckok");
                if(isCheckOk){
                    isCheckOkSet.add(row.getLong("id"));
                }
            }
        };

        // History tasks collected above are loaded and updated in one batch, with qualityresult
        // set to "0".
        if(!CollectionUtils.isEmpty(qualityResultSet)){
            QFilter taskIdFilter = new QFilter("id", "in", qualityResultSet);
            DynamicObject[] updateTaskDos = BusinessDataServiceHelper.load("task_taskhistory","id, qualityresult", new QFilter[]{taskIdFilter});
            if(updateTaskDos != null){
                for(DynamicObject taskDo : updateTaskDos){
                    taskDo.set("qualityresult","0");
                }
                SaveServiceHelper.update(updateTaskDos);
                log.info("qualityResultUpgrade updateTaskDos, size = {}", updateTaskDos.length);
            }
        }
        //回写ischeckok为否
        if(!CollectionUtils.isEmpty(isCheckOkSet)){
            QFilter reviewMsgIdFilter = new QFilter("id", "in", isCheckOkSet);
            DynamicObject[] updateReviewMsgDos = BusinessDataServiceHelper.load("task_qualitymessagerecord","id, ischeckok", new QFilter[]{reviewMsgIdFilter});
            if(updateReviewMsgDos != null){
                for(DynamicObject reviewMsgDo : updateReviewMsgDos){
                    reviewMsgDo.set("ischeckok","0");
                }
                SaveServiceHelper.update(updateReviewMsgDos);
                log.info("qualityResultUpgrade updateReviewMsgDos, size = {}", updateReviewMsgDos.length);
            }
        }
        log.info("qualityResultUpgrade end , libIdList = {}, isCheckOkSet = {}, qualityResultSet = {}", libIdList.size(), isCheckOkSet.size(), qualityResultSet.size());
        // Only the number of reset history tasks is returned. The count of review records changed
        // is only logged.
        return qualityResultSet.size();
    }

    /**
     * 设置实际开始时间
     * @param disTask
     */
    public static void setStartTimeBatch(DynamicObject disTask) {
        // Uses the task's own receive time as the library's check begin time, and writes it only
        // when no begin time is stored yet.
        Date receiveTime = disTask.getDate("receivetime");
        QFilter qFilter = new QFilter("id", "=", disTask.getLong("qualitysamplelibrary.id"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_qualitysamplelibrary","checkscheme,checkbegintime,planFinishTime",new QFilter[]{qFilter});
        if (dynamicObject == null) {
            return;
        }
        if (dynamicObject.get("checkbegintime") == null) {
            dynamicObject.set("checkbegintime", receiveTime);
            SaveServiceHelper.update(dynamicObject);
        }
    }

    /**
     * 设置计划结束时间
     * @param disTask 任务
     */
    public static void setPlanEndTime(DynamicObject disTask) {
        // Writes the planned finish time only when this task was the last one to be distributed,
        // meaning no to-be-distributed task remains in its library. The time is counted from this
        // task's receive time.
        long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
        QFilter idFilter = new QFilter("qualitysamplelibrary","=", sampleLibraryId);
        QFilter poolTypeFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        boolean notLastDis = QueryServiceHelper.exists("task_task", new QFilter[]{idFilter, poolTypeFilter});
        if (!notLastDis) {
            DynamicObject checkScheme = QualityCheckSchemeUtil.getQualityCheckScheme(sampleLibraryId);
            Date receiveTime = disTask.getDate("receivetime");
            Date planFinishTime = getPlanFinishTime(checkScheme,receiveTime);
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", sampleLibraryId);
            dyo.set("planFinishTime", planFinishTime);
            SaveServiceHelper.update(new DynamicObject[]{dyo});
        }
    }
}
