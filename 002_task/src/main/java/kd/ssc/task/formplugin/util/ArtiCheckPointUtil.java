/*
 * Stores and checks the manual check points of shared-service tasks, kept as
 * task_articheckpointrecord rows. Configuration is found in steps: task_taskbill maps a bill type
 * plus task type to a child config id and a bound bill entity. task_taskbill_child then lists the
 * check points for that child config. A check point whose condition is set applies only when
 * meetCondition finds that its JSON filter matches the task's bill. saveArtiCheckPointInfo moves
 * existing records to a history task, or builds new records from the configuration or from the
 * form grid. The two check methods stop at the first unticked item and show an error notification
 * for it.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 人工检查项工具类
 *
 */
public class ArtiCheckPointUtil {


    /**
     * Used only to log how many applicable check-point rows the list check examined.
     */
    private static final Log logger = LogFactory.getLog(ArtiCheckPointUtil.class);

    /**
     * 保存人工检查项信息
     * @param key
     * @param taskid
     * @param model
     * @param historyId
     * @param isFromTaskList
     */
    @Deprecated
    @SdkDeprecated
    public static void saveArtiCheckPointInfo(String key, String taskid, IDataModel model, Long historyId, boolean isFromTaskList, Long billTypeId, String tasktypeid){
        // One timestamp is taken here so that every record written by this call gets the same
        // createtime.
        Date nowDate = new Date();
        // The task-list branch always returns before the model is touched, so the model may be
        // null on this path.
        if(isFromTaskList){
            /*从任务列表处理时，已有记录改挂到历史任务上；没有记录则按单据配置生成。*/
            QFilter filter = new QFilter("taskid", "=", taskid);
            // load is used rather than query because the objects are changed and saved back.
            DynamicObject[] articheckpointrecords = BusinessDataServiceHelper.load("task_articheckpointrecord", "id,taskid,createtime", new QFilter[]{filter});
            if(articheckpointrecords != null && articheckpointrecords.length > 0){
                for (DynamicObject articheckpointrecord : articheckpointrecords) {
                    // Existing records are moved from the live task to historyId rather than
                    // copied, and their createtime is refreshed.
                    articheckpointrecord.set("taskid",historyId);
                    articheckpointrecord.set("createtime", nowDate);
                }
                SaveServiceHelper.save(articheckpointrecords);
            }else{
                // The task's bill id is needed so that conditional check points can be tested
                // against that bill. If the task is not in task_task, the history row whose
                // sourcetaskid matches is read instead.
                DynamicObject taskDo = QueryServiceHelper.queryOne("task_task", "billid", new QFilter[]{new QFilter("id", "=", taskid)});
                if (null == taskDo) {
                    // task_task 中找不到时，按源任务从历史单据中再进行查找
                    taskDo = QueryServiceHelper.queryOne("task_taskhistory", "billid",
                            new QFilter[] { new QFilter("sourcetaskid", "=", taskid) });
                }
                // A null result means no check point applies to this bill, and then nothing is
                // saved.
                DynamicObjectCollection artiCheckPoints = getArtiCheckPointByBillTypeId(billTypeId, tasktypeid, taskDo.get("billid"));
                if(artiCheckPoints == null){
                    return;
                }
                List<DynamicObject> articheckpointlist = new ArrayList<>();
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType("task_articheckpointrecord");
                for (DynamicObject artiCheckPoint : artiCheckPoints) {
                    DynamicObject articheckpointitem = new DynamicObject(dt);
                    // historyId must be non-null on this path, since it is turned into the stored
                    // task id.
                    articheckpointitem.set("taskid",historyId.toString());
                    articheckpointitem.set("articheckpoint",artiCheckPoint.getString("articheckpointid"));
                    articheckpointitem.set("createtime", nowDate);
                    //点过检查通过，全部选中
                    if("bar_pass".equals(key)){
                        articheckpointitem.set("iscontented", Boolean.TRUE);
                    }else{
                        articheckpointitem.set("iscontented", artiCheckPoint.getBoolean("articheckpointselected"));
                    }
                    articheckpointlist.add(articheckpointitem);
                }
                SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
            }
            return;
        }

        // Outside the task list, the form grid is the source. Without a model nothing is deleted
        // or written.
        if(model == null){
            return;
        }
        QFilter filter = new QFilter("taskid", "=", taskid);
        // This query only decides whether there are old records to delete. Its result rows are not
        // used further.
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord", "id as articheckpointid,articheckpoint as articheckpointname,iscontented as articheckpointselected", new QFilter[]{filter});
        if(articheckpointrecords != null && articheckpointrecords.size() > 0){
            // Old records for taskid are deleted before the grid is read. A save therefore
            // replaces the records, and an empty grid leaves the task with none.
            DeleteServiceHelper.delete("task_articheckpointrecord", new QFilter[]{filter});
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("task_articheckpointrecord");
        List<DynamicObject> articheckpointlist = new ArrayList<>();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if(entryentity == null || entryentity.size() == 0 ){
            return;
        }
        for (DynamicObject entry : entryentity) {
            DynamicObject articheckpointitem = new DynamicObject(dt);
            // Records go to the history task when one is given, and otherwise stay on taskid.
            articheckpointitem.set("taskid",historyId == null ? taskid : historyId.toString());
            articheckpointitem.set("articheckpoint",entry.getString("articheckpointid"));
            articheckpointitem.set("createtime", nowDate);
            articheckpointitem.set("iscontented", entry.get("checkboxfield"));
            articheckpointlist.add(articheckpointitem);
        }
        SaveServiceHelper.save(articheckpointlist.toArray(new DynamicObject[0]));
    }

    /**
     * 校验人工检查项是否通过
     * @param view
     * @param model
     * @return
     */
    @SdkDeprecated
    public static boolean isArtiCheckPointSelected(IFormView view, IDataModel model){
        // An empty or missing grid counts as passed. Otherwise the first row with checkboxfield
        // unset names its articheckpointname in the notification and ends the check.
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        if(entryentity == null || entryentity.size() == 0 ){
            return true;
        }
        for (DynamicObject entry : entryentity) {
            if(!entry.getBoolean("checkboxfield")){
                view.showErrorNotification(
                        String.format(ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。",
                                        "ArtiCheckPointUtil_1", "ssc-task-formplugin", new Object[0]),
                                entry.get("articheckpointname")));
                return false;
            }
        }
        return true;
    }

    /**
     * 根据配置的单据类型获取对应的人工检查项
     * @param billTypeId
     * @param tasktypeid
     * @return
     */
    @Deprecated
    public static DynamicObjectCollection getArtiCheckPointByBillTypeId(Long billTypeId, String tasktypeid){

        // Passes a null bill id into the blank-id check at the start of the three-argument
        // overload.
        return getArtiCheckPointByBillTypeId(billTypeId, tasktypeid, null);
    }

    /**
     * 根据配置的单据类型获取对应的人工检查项
     *
     * @param billTypeId
     * @param tasktypeid
     * @return
     */
    public static DynamicObjectCollection getArtiCheckPointByBillTypeId(Long billTypeId, String tasktypeid, Object billId){

        // Conditions cannot be tested without a bill, so a blank id gives null rather than the
        // unconditional check points.
        if (StringUtils.isBlank(billId)) {
            //当单据id为空的时候 直接返回 null
            return null;
        }

        String entityName = "task_taskbill";
        String selectFields = "id,entryentity.childpkid as childpkid,bindbill.number as bindbillnumber";

        QFilter billTypeFilter = new QFilter("id", "=", billTypeId);
        // tasktypeid must be numeric text, or Long.valueOf throws NumberFormatException.
        QFilter taskTypeFilter = new QFilter("entryentity.tasktype", "=", Long.valueOf(tasktypeid));
        // Only one config row is read for the bill-type and task-type pair. Its childpkid selects
        // the child config, and bindbillnumber names the entity that conditions are tested on.
        DynamicObject dynObjCol = QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[] {billTypeFilter, taskTypeFilter});

        if (dynObjCol == null) {
            return null;
        }

        Long childpkid = dynObjCol.getLong("childpkid");
        QFilter filter = new QFilter("id", "=", childpkid);
        // Rows whose check-point reference is null or 0 are left out.
        QFilter filter1 = QFilter.isNotNull("entryentityarticheck.articheck.id").and("entryentityarticheck.articheck.id", "!=", 0L);

        DynamicObjectCollection articheckpointCollection = QueryServiceHelper.query("task_taskbill_child",
                "entryentityarticheck.articheck.id as articheckpointid,entryentityarticheck.articheck.name as articheckpointname,entryentityarticheck.articheck.isselected as articheckpointselected,entryentityarticheck.checkconditionjson_tag as checkconditionjson,entryentityarticheck.checkcondition as checkcondition", new QFilter[] {filter, filter1});

        DynamicObjectCollection result = new DynamicObjectCollection();

        // When no check point is configured, null is returned, the same result as when none apply.
        if (articheckpointCollection == null || articheckpointCollection.isEmpty()) {
            return null;
        }

        for (DynamicObject dyo : articheckpointCollection) {
            // A row is kept if checkcondition is blank or its JSON filter matches the bill. For
            // example, with one unconditional item and one whose filter misses the bill, only the
            // first is kept.
            if (StringUtils.isBlank(dyo.getString("checkcondition")) || meetCondition(dynObjCol.getString("bindbillnumber"), dyo.getString("checkconditionjson"), billId)) {
                result.add(dyo);
            }
        }

        // An empty result is turned into null, so callers test for one case only.
        return result.isEmpty() ? null : result;
    }

    /**
     * Turns a serialized FilterCondition into a QFilter against the metadata of entityNumber.
     * Field names in the JSON must exist on that entity.
     */
    public static QFilter analysisFilter(String entityNumber, String conditionJson) {
        FilterCondition filterCondition =
                SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);

        // 解析器创建过滤器
        FilterBuilder filterBuilder =
                new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition, true);

        // 解析过滤条件，序列化参数不需要解析
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();

        return qFilter;
    }

    /**
     * 判断人工检查项是否通过
     * @param view
     * @param taskIdList
     * @return
     */
    public static boolean isArtiCheckPointSelectedOfList(IFormView view, List<Long> taskIdList){

        // The record filter is given the task ids as strings.
        List<String> taskIds = taskIdList.stream().map(id -> {return id + "";}).collect(Collectors.toList());
        QFilter taskFilter = new QFilter("taskid", "in", taskIds);

        QFilter taskbillchildFilter = QFilter.isNotNull("entryentityarticheck.articheck.id").and("entryentityarticheck.articheck.id", "!=", 0L);

        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord", "iscontented,taskid", new QFilter[]{taskFilter});
        if(articheckpointrecords != null && articheckpointrecords.size() > 0){
            for (DynamicObject articheckpointrecord : articheckpointrecords) {
                // This removes the task from the caller's own list. Tasks that already have
                // records are judged by those records, and only the tasks left over go on to the
                // configuration check.
                taskIdList.remove(articheckpointrecord.getLong("taskid"));
                // The first unsatisfied record ends the check. The message shows that task's
                // subject, read separately.
                if(!articheckpointrecord.getBoolean("iscontented")){
                    String subject  = getSubjectFromTask(articheckpointrecord.getString("taskid"));
                    view.showErrorNotification(
                            String.format(ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。",
                                            "ArtiCheckPointUtil_1", "ssc-task-formplugin", new Object[0]), subject));
                    return false;

                }
            }
            // When every task had records and all were satisfied, the configuration is not
            // consulted.
            if (taskIdList.size() == 0) {
                return true;
            }
        }

        ORM orm = ORM.create();
        long count = 0L;
        // Tasks are inner-joined to the task-bill config on bill type and task type, and then to
        // child check-point rows on childid. The task-bill query has no filter, so all configs are
        // read. Because the joins are inner joins, a task with no matching config or check points
        // produces no rows and therefore passes.
        try (DataSet taskRows = orm.queryDataSet("task_task", "task_task", "id as taskid,billtype,tasktypeid,subject,billid", new QFilter[]{new QFilter("id", "in", taskIdList)});
             DataSet billtypeRows = orm.queryDataSet("task_taskbill", "task_taskbill", "id as taskbillid,entryentity.tasktype as tasktype,entryentity.childpkid as childid,bindbill.number as bindbillnumber", null);
             DataSet childBilltypeRows = orm.queryDataSet("task_taskbill_child", "task_taskbill_child", "id as taskbillchildid,entryentityarticheck.articheck.isselected as articheckpointselected,entryentityarticheck.checkconditionjson_tag as checkconditionjson,entryentityarticheck.checkcondition as checkcondition", taskbillchildFilter.toArray());
             DataSet resultRows = taskRows.join(billtypeRows, JoinType.INNER).on("billtype", "taskbillid").on("tasktypeid", "tasktype").select(new String[] {"taskid", "subject", "childid", "billid", "bindbillnumber"}).finish().join(childBilltypeRows, JoinType.INNER).on("childid", "taskbillchildid").select(new String[] {"taskid", "subject", "billid", "bindbillnumber", "articheckpointselected", "checkconditionjson", "checkcondition"}).finish();) {

            // The inner loop skips rows whose condition is set but does not match the task's bill.
            // The outer loop counts each applicable row and goes on while it is selected. For
            // example, rows (no condition, selected) then (matching condition, unselected) give
            // count 2 and a false result.
            Iterator iterator = resultRows.iterator();
            Row row;
            do {
                do {
                    if (!iterator.hasNext()) {
                        // Running out of rows means every applicable check point was selected.
                        logger.info("count:" + count);
                        return true;
                    }
                    row = (Row) iterator.next();
                } while (StringUtils.isNotBlank(row.getString("checkcondition")) && !meetCondition(row.getString("bindbillnumber"), row.getString("checkconditionjson"), row.get("billid")));

                ++count;
            } while (row.getBoolean("articheckpointselected"));

            // Here row is the first applicable unselected check point. Its task subject goes into
            // the message.
            view.showErrorNotification(String.format(ResManager.loadKDString("“%s”人工检查项没有检查通过，请先检查通过后并勾选。",
                    "ArtiCheckPointUtil_1", "ssc-task-formplugin", new Object[0]),row.getString("subject")));
            logger.info("count:" + count);
            return false;
        }
    }

    private static String getSubjectFromTask(String taskid) {
        // The task id text must parse as a long. Only subject is loaded from the task.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(taskid), "task_task", "subject");
        return dynamicObject.getString("subject");
    }

    /**
     * Builds the check point's filter against the bound bill entity and adds id = billId. The
     * condition is met when that bill exists under the combined filter.
     */
    private static boolean meetCondition(String bindEntityNumber, String conditionJson, Object billId) {
        QFilter qFilter = ArtiCheckPointUtil.analysisFilter(bindEntityNumber, conditionJson);
        try {
            // A bill id whose text parses becomes a Long so that it compares as a numeric id.
            // Otherwise the exception is ignored and the original value is used in the filter.
            billId = Long.parseLong(String.valueOf(billId));
        } catch (Exception e) {
        }

        qFilter.and("id", "=", billId);
        return QueryServiceHelper.exists(bindEntityNumber, qFilter.toArray());
    }
}
