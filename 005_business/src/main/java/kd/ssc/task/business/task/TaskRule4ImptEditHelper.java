/*
 * Validates and fills in each row of a task rule import before it is saved. Each public check
 * reads the row's JSON from a BeforeImportDataEventArgs and looks up the records it refers to. It
 * then either cancels the event with a localized message or writes resolved ids back into the
 * JSON. Several checks cache their lookup tables as custom parameters on the view's
 * FormShowParameter, so the first imported row pays for the query and later rows reuse it.
 * checkTaskType resolves each task type's id and name and then calls checkPreTask, which depends
 * on those values. checkFieldEntity resolves source fields through createPropertyMap and
 * putSubPropertyIntoMap, which flatten a bill's metadata into one lookup keyed by field key and
 * display name.
 */
package kd.ssc.task.business.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;
import kd.ssc.task.business.helper.TaskQueryListPoolHelper;
import kd.ssc.task.util.BizBillValidateUtil;

/**
 * 任务规则导入的一些辅助校验方法
 */
public class TaskRule4ImptEditHelper {

    /**
     * Records metadata parsing failures in createPropertyMap and putSubPropertyIntoMap; their
     * callers then see a null map or missing keys, not an exception.
     */
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditHelper.class);

    /**
     * 检查 适用组织范围的组织是否存在、是否委托、是否已被其它规则引用。
     *
     * @param sscId 共享中心ID
     * @param e     事件
     * @param view  视图
     */
    public static void checkOrg4Ssc(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // 从视图取出共享中心的组织委托列表
        FormShowParameter formShowParameter = view.getFormShowParameter();
        List<Long> orgList;
        // The delegated org ids are cached under the custom parameter orgList, so the relation
        // query runs once per view and every later row of the same import reuses the list; the
        // cast in the else branch relies on the stored value being the List<Long> written here.
        Object orgListObj = formShowParameter.getCustomParam("orgList");
        if (orgListObj == null) {
            orgList = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId, true);
            formShowParameter.setCustomParam("orgList", orgList);
        } else {
            orgList = (List<Long>) orgListObj;
        }
        // 取单据数据
        JSONObject row = (JSONObject) e.getSourceData();
        // sscbillorgpar carries a comma-separated list of org numbers in its number field, e.g.
        // "101,102"; an empty value cancels the row before any query runs.
        JSONObject sscbillorgpar = row.getJSONObject("sscbillorgpar");
        String orgNumbers = sscbillorgpar.getString("number");
        if (StringUtils.isEmpty(orgNumbers)) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写适用组织", "TaskRule4ImptEditHelper_0", "ssc-task-business"));
            return;
        }
        String[] orgNumberArr = orgNumbers.split(",");
        // One query fetches every listed org at once; a number with no matching record simply
        // produces no row and is caught in the loop below.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("number", "in", orgNumberArr).toArray());
        // Keyed by org number for the per-number lookup; Collectors.toMap throws
        // IllegalStateException if two returned records share a number.
        Map<String, DynamicObject> number2Org = orgs.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));
        ArrayList<Long> collection = new ArrayList<>();

        // Read before the loop but used only after it, to decide whether the usage check against
        // other rules runs.
        String bindBillId = row.getJSONObject("bindbill_new").getString("number");
        // Numbers are checked in typed order and the first failure returns, so for "101,999,102"
        // with 999 unknown only 999 is reported and orgCollection is never written.
        for (String orgNumber : orgNumberArr) {
            DynamicObject org = number2Org.get(orgNumber);
            if (org == null) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编号为“%1$s”的组织不存在。", "TaskRule4ImptEditHelper_32", "ssc-task-business"), orgNumber));
                return;
            }

            // Existing is not enough: the org id must also be in the cached delegation list of
            // this sharing center.
            if (!orgList.contains(org.getLong("id"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("组织范围中编号为“%1$s”的组织未委托该共享中心或委托状态异常，请检查共享职责管理委托关系。", "TaskRule4ImptEditHelper_1", "ssc-task-business"), org.getString("number")));
                return;
            }
            // collection keeps the ids in the order the numbers were typed, and the row carries it
            // forward as orgCollection.
            collection.add(org.getLong("id"));
        }
        JSONObject applyCondJson = row.getJSONObject("applycond");
        // Defaults to 0L when the row has no apply condition or the condition JSON has no id yet;
        // checkApplyCond writes that id, so whether it ran before this method changes the value
        // passed on.
        Long applyCondId = 0L;
        if(applyCondJson != null && applyCondJson.getLong("id") != null) {
            applyCondId = applyCondJson.getLong("id");
        }

        // orgIds follows the query result order, not the typed order.
        List<Long> orgIds = orgs.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        // The usage check runs only when a source bill number is present; it returns a pair whose
        // key false means failure and whose value is the message shown.
        if (StringUtils.isNotEmpty(bindBillId)) {
            Map.Entry<Boolean, String> validateResult = BizBillValidateUtil.validateOrgUsed(orgIds, 0L, bindBillId, applyCondId);
            if (!validateResult.getKey()) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, validateResult.getValue());
            }
        }
        // Written even when the usage check above cancelled the row, because that branch does not
        // return.
        row.put("orgCollection", collection);
    }


    /**
     * 单据编码、名称是否存在，来源单据是否填写且存在
     *
     * @param sscId 共享中心id
     * @param e event
     * @param view 视图
     * @return false 不可执行后续的verify，否则true
     */
    public static boolean checkTaskBill(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // 单据编码是否存在
        boolean res = true;
        FormShowParameter formShowParameter = view.getFormShowParameter();
        DynamicObjectCollection taskBills;
        // Existing task bills of this sharing center are cached under taskBillList, so the query
        // by ssccenter runs once per view.
        Object taskBillListObj = formShowParameter.getCustomParam("taskBillList");
        if (taskBillListObj == null) {
            taskBills = QueryServiceHelper.query("task_taskbill", "id,number,name,effective", new QFilter("ssccenter", "=", sscId).toArray());
            formShowParameter.setCustomParam("taskBillList", taskBills);
        } else {
            taskBills = (DynamicObjectCollection) taskBillListObj;
        }
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject nameObj = row.getJSONObject("name");
        // The name field is a localized JSON object; only its value for the current request
        // language is compared, and a missing name object gives null, which matches no stored
        // name.
        String name = nameObj == null ? null : nameObj.getString(RequestContext.get().getLang().toString());
        // Unlike most checks this loop does not stop early: a row whose number and name both clash
        // with existing bills gets two messages, and res turns false for either.
        for (DynamicObject taskBill : taskBills) {
            if (taskBill.getString("number").equals(row.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该编号已存在", "TaskRule4ImptEditHelper_3", "ssc-task-business"), row.getString("number")));
                res = false;
            }
            if (taskBill.getString("name").equals(name)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：该名称已存在", "TaskRule4ImptEditHelper_4", "ssc-task-business"), name));
                res = false;
            }
        }

        JSONObject bindbillOld = row.getJSONObject("bindbill");
        JSONObject bindbillNew = row.getJSONObject("bindbill_new");
        // A bindbill_new object without a number counts as empty, the same as a missing object.
        boolean isEmpty4BindbillNew = bindbillNew == null || StringUtils.isEmpty(bindbillNew.getString("number"));
        // Three exclusive cases: only the retired bindbill column is filled, no source bill is
        // given at all, or the given number has no record in bos_entityobject.
        if (bindbillOld != null && isEmpty4BindbillNew) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("标识为“bindbill”的字段已废弃，请使用新的导入模板并填写来源单据字段“bindbill_new”。", "TaskRule4ImptEditHelper_44", "ssc-task-business"));
            res = false;
        } else if (isEmpty4BindbillNew) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写来源单据字段“bindbill_new”。", "TaskRule4ImptEditHelper_45", "ssc-task-business"));
            res = false;
        } else if (!QueryServiceHelper.exists("bos_entityobject", new QFilter("number", "=", bindbillNew.getString("number")).toArray())) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：来源单据不存在", "TaskRule4ImptEditHelper_2", "ssc-task-business"), bindbillNew.getString("number")));
            res = false;
        }
        // False also results from a duplicate number or name, not only from a bad source bill.
        return res;
    }

    /**
     * 任务类型的正确性检查
     *
     * @param sscId 共享中心ID
     * @param e     事件
     */
    public static void checkTaskType(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // 通过共享中心的ID 加载任务类型数据
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Task types of this center are loaded once, filtered by orgfield equal to sscId, and
        // cached as a number-to-object map under taskTypeMap.
        Map<String, DynamicObject> number2TaskType = (Map<String, DynamicObject>) formShowParameter.getCustomParam("taskTypeMap");
        if (number2TaskType == null) {
            DynamicObject[] taskTypes = BusinessDataServiceHelper.load(
                    "task_tasktype", "id,number,enable,name,qualityjudge,tasklevel", new QFilter("orgfield", "=", sscId).toArray()
            );
            number2TaskType = Arrays.stream(taskTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("taskTypeMap", number2TaskType);
        }
        JSONObject row = (JSONObject) e.getSourceData();
        // 是否为多级任务
        String createTaskModel = row.getString("createtaskmodel");
        // createtaskmodel "1" selects workflow creation of multi-level tasks; any other value,
        // including a missing one, is handled as sharing-center creation.
        boolean WFCreateTaskModel = "1".equals(createTaskModel);
        // 1. 任务类型是否存在、是否已禁用。
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        // Maps task type number to its entry JSON, used here for duplicate detection and in
        // checkPreTask to find predecessor entries.
        HashMap<String, JSONObject> taskNumber2Entry = new HashMap<>();
        boolean oneFromWorkFlow = false;
        // Entries are checked in order and the first failure cancels the row and returns, so
        // checkPreTask runs only when every entry passed.
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");
            if (taskType == null || StringUtils.isEmpty(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("请填写任务类型", "TaskRule4ImptEditHelper_6", "ssc-task-business"));
                return;
            }
            // A number absent from the cached map is reported as missing even if it exists under
            // another sharing center, since the map holds only this center's types.
            DynamicObject taskTypeObj = number2TaskType.get(taskType.getString("number"));
            if (taskTypeObj == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型不存在", "TaskRule4ImptEditHelper_7", "ssc-task-business"), taskType.getString("number")));
                return;
            } else if (!taskTypeObj.getBoolean("enable")) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：任务类型已禁用", "TaskRule4ImptEditHelper_8", "ssc-task-business"), taskType.getString("number")));
                return;
            } else if (1 == (taskTypeObj.getInt("qualityjudge"))) {
                // 4、需要检查任务类型属性不能是1(质检任务), 否则报错
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%1$s：“任务属性”不能是质检任务。", "TaskRule4ImptEditHelper_30", "ssc-task-business"), taskType.getString("number")));
                return;
            }
            // The resolved id and display name go into the tasktype JSON; checkPreTask reads both
            // from current and predecessor entries, so these writes must happen before it is
            // called.
            taskType.put("id", taskTypeObj.getLong("id"));
            taskType.put("taskName", taskTypeObj.getString("name"));
            // 2. 是否存在重复的任务类型。
            if (taskNumber2Entry.containsKey(taskType.getString("number"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：不允许填写重复的任务类型。", "TaskRule4ImptEditHelper_9", "ssc-task-business"), taskType.getString("number")));
                return;
            }
            // 3. 当任务来源为『工作流』时，不应该存在前置任务。
            if ("0".equals(taskEntry.getString("taskoriginal")) && !StringUtils.isEmpty(taskEntry.getString("pretasks"))) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, ResManager.loadKDString("任务来源为“工作流”的单据任务分录不能存在前置任务。", "TaskRule4ImptEditHelper_10", "ssc-task-business"));
                return;
            }

            // Since the method returns on any failure, this map holds every entry by the time
            // checkPreTask runs, so a predecessor may be an entry listed later in the row.
            taskNumber2Entry.put(taskType.getString("number"), taskEntry);

            // oneFromWorkFlow records whether at least one entry has workflow origin, needed for
            // the mode rule after the loop.
            if ("0".equals(taskEntry.getString("taskoriginal"))) {
                oneFromWorkFlow = true;
            }

            // 如果任务创建类型为流程，那么要检查下
            if (WFCreateTaskModel) {
                // 任务级次为空
                String taskLevel = taskTypeObj.getString("tasklevel");
                if (StringUtils.isEmpty(taskLevel)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%1$s：“多级任务创建模式”为工作流创建任务时，需要填写有任务级次的任务类型。", "TaskRule4ImptEditHelper_33", "ssc-task-business"), taskType.getString("number")));
                    return;
                }

                String taskOriginal = taskEntry.getString("taskoriginal");
                if (!"0".equals(taskOriginal) && !"3".equals(taskOriginal)) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("多级任务创建模式为工作流创建任务时，任务来源只能是工作流或微服务。", "TaskRule4ImptEditHelper_34", "ssc-task-business"), taskOriginal));
                    return;
                }
            }
        }
        // 共享中心创建任务模式下不能无“工作流”来源
        if (!WFCreateTaskModel && !oneFromWorkFlow) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("多级任务创建模式为共享中心创建任务时，至少填写一个任务来源为工作流的单据任务。", "TaskRule4ImptEditHelper_11", "ssc-task-business"));
            return;
        }
        // 6.	所有前置任务是否存在，且当前单据未使用待前置任务。
        checkPreTask(row, taskNumber2Entry, e);
    }

    /**
     * 检查前置任务的正确性
     *
     * @param row             单据对象
     * @param taskNumber2Entry 任务编码-任务行map(用于加速检查)
     * @param e               事件对象(错误结果将放置在此事件对象中)
     */
    public static void checkPreTask(JSONObject row, HashMap<String, JSONObject> taskNumber2Entry, BeforeImportDataEventArgs e) {
        // Only entries with taskoriginal "2" (multi-level) are processed; any such entry also sets
        // isParTaskBill on the whole row, even if its predecessor check then fails.
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject taskEntry = childBillEntity.getJSONObject(i);
            JSONObject taskType = taskEntry.getJSONObject("tasktype");
            // 多级任务才能存在前置任务
            if ("2".equals(taskEntry.getString("taskoriginal"))) {
                row.put("isParTaskBill", true);
                JSONObject preTasks = taskEntry.getJSONObject("pretasks");
                // pretasks.number is a comma-separated list of task type numbers from the same
                // row, e.g. "T01,T02"; each must be a key of taskNumber2Entry and must differ from
                // the entry's own type.
                if (preTasks == null || StringUtils.isEmpty(preTasks.getString("number"))) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, ResManager.loadKDString("当前分录的任务来源为“多级任务”，请填写前置任务。", "TaskRule4ImptEditHelper_12", "ssc-task-business"));
                    return;
                }
                ArrayList<Long> collection = new ArrayList<>();
                StringBuilder idString = new StringBuilder();
                for (String number : preTasks.getString("number").split(",")) {
                    JSONObject preTaskEntry = taskNumber2Entry.get(number);
                    if (preTaskEntry == null) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%1$s：当前单据的分录中不存在此前置任务。", "TaskRule4ImptEditHelper_13", "ssc-task-business"), number));
                        return;
                    }
                    if (number.equals(taskType.getString("number"))) {
                        e.setCancel(true);
                        e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%1$s：前置任务不允许填写为当前任务。", "TaskRule4ImptEditHelper_14", "ssc-task-business"), number));
                        return;
                    }
                    // 7. 检查前置任务中是否存在当前任务的情况（回环情况，注意：不考虑全图循环（A->B->C->A））
                    JSONObject prePreTasks = preTaskEntry.getJSONObject("pretasks");
                    // Example of a rejected case: entry T03 lists T01 while T01's own pretasks
                    // text contains T03; longer chains are not followed.
                    if ("2".equals(taskEntry.getString("taskoriginal")) && prePreTasks != null && !StringUtils.isEmpty(prePreTasks.getString("number"))) {
                        for (String num : prePreTasks.getString("number").split(",")) {
                            if (num.equals(taskType.getString("number"))) {
                                e.setCancel(true);
                                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%1$s：前置任务存在循环依赖。", "TaskRule4ImptEditHelper_15", "ssc-task-business"), number));
                                return;
                            }
                        }
                    }
                    // The successor list on the predecessor entry is built from task names, not
                    // numbers: if T02 and T03 both list T01, T01 ends with nexttasks "Name2,Name3"
                    // in entry order. The predecessor JSON is changed as each number is handled,
                    // so it stays changed even if a later number in the same list fails.
                    String nextTasks = preTaskEntry.getString("nexttasks");
                    if (StringUtils.isEmpty(nextTasks)) {
                        nextTasks = taskEntry.getJSONObject("tasktype").getString("taskName");
                    } else {
                        nextTasks += "," + taskEntry.getJSONObject("tasktype").getString("taskName");
                    }
                    preTaskEntry.put("nexttasks", nextTasks);
                    // Predecessor ids come from the id that checkTaskType wrote into the tasktype
                    // JSON; they are gathered both as a comma string and as a list.
                    Long preTaskId = preTaskEntry.getJSONObject("tasktype").getLong("id");
                    idString.append(preTaskId).append(",");
                    collection.add(preTaskId);
                }
                //放入预任务
                preTasks.put("importprop", "id");
                // The trailing comma is removed, e.g. ids 11 and 12 give "11,12", and importprop
                // is set to "id" next to the joined ids.
                preTasks.put("id", idString.deleteCharAt(idString.length() - 1).toString());
                // preTaskCollection holds the same ids as a list on the entry.
                taskEntry.put("preTaskCollection", collection);
            }
        }
    }

    /**
     * 检查数据洞察方案的正确性
     *
     * @param e           事件
     * @param number2DataInsightMap 数据洞察编号->数据洞察对象
     */
    public static void checkDataInsight(BeforeImportDataEventArgs e,
                                        Map<String, DynamicObject> number2DataInsightMap) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        // The lookup map comes from the caller; entries without a data insight schema number are
        // skipped.
        for (int i = 0; i < childBillEntity.size(); i++) {
            JSONObject dataInsight = childBillEntity.getJSONObject(i).getJSONObject("datainsightschema");
            if (dataInsight == null || StringUtils.isEmpty(dataInsight.getString("number"))) {
                continue;
            }
            ArrayList<Long> collection = new ArrayList<>();
            // Unlike the other list checks, every bad number is reported and the loop goes on: for
            // "D1,D2" with D2 disabled, one message is added and insightSchemaCollection holds
            // only D1's id.
            for (String number : dataInsight.getString("number").split(",")) {
                DynamicObject dataInsightObj = number2DataInsightMap.get(number);
                if (dataInsightObj == null) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案不存在。", "TaskRule4ImptEditHelper_16", "ssc-task-business"), number));
                } else if (!dataInsightObj.getBoolean("enable")) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：数据洞察方案已禁用。", "TaskRule4ImptEditHelper_17", "ssc-task-business"), number));
                } else {
                    collection.add(dataInsightObj.getLong("id"));
                }
            }
            //放入结果
            childBillEntity.getJSONObject(i).put("insightSchemaCollection", collection);
        }
    }

    /**
     * 检查字段分录是否正确的方法
     *
     * @param e 事件
     */
    public static void checkFieldEntity(BeforeImportDataEventArgs e) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray fieldEntity = row.getJSONArray("entryentityfield");
        // A missing field mapping list cancels at once; an empty list passes the loop and then
        // fails the organization requirement.
        if (fieldEntity == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("请填写字段映射分录", "TaskRule4ImptEditHelper_23", "ssc-task-business"));
            return;
        }
        // 是否检查组织，申请人存在
        boolean org = false, applier = false;
        HashSet<String> set = new HashSet<>();
        // One pass finds the required organization and applicant mappings and rejects any
        // fieldconfiguration value seen twice; two entries with no value also count as duplicates,
        // since null is stored in the set.
        for (int i = 0; i < fieldEntity.size(); i++) {
            String fieldConfiguration = fieldEntity.getJSONObject(i).getString("fieldconfiguration");
            if (TaskFieldConfigEnum.ORG.getFieldKey().equals(fieldConfiguration)) {
                org = true;
            } else if (TaskFieldConfigEnum.APPLIER.getFieldKey().equals(fieldConfiguration)) {
                applier = true;
            }
            // 是否存在重复分录
            if (set.contains(fieldConfiguration)) {
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%1$s：字段映射分录存在重复字段。", "TaskRule4ImptEditHelper_24", "ssc-task-business"), fieldConfiguration));
                return;
            } else {
                set.add(fieldConfiguration);
            }
        }
        // Organization is checked before applicant, so a list missing both reports only the
        // organization message.
        if (!org) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为“组织”的分录。", "TaskRule4ImptEditHelper_25", "ssc-task-business"));
            return;
        }
        if (!applier) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, ResManager.loadKDString("缺少字段映射分录，即任务池显示字段为“申请人”的分录。", "TaskRule4ImptEditHelper_26", "ssc-task-business"));
            return;
        }

        // Without a source bill number the mappings cannot be resolved, so only the structural
        // checks above apply.
        if (row.getJSONObject("bindbill_new").getString("number") == null) {
            return;
        }
        String bindBill = row.getJSONObject("bindbill_new").getString("number");
        // createPropertyMap returns null only when reading the bill metadata throws; the map's
        // keys are both field keys and display names.
        HashMap<String, Property> proName2Property = createPropertyMap(bindBill);
        if (proName2Property == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：解析来源单据属性时报错，请校验单据页面是否正常。", "TaskRule4ImptEditHelper_27", "ssc-task-business"), bindBill));
            return;
        }

        // Each mapping is resolved by source field number when one is given, otherwise by display
        // name; the first unresolved mapping cancels the row.
        for (int i = 0; i < fieldEntity.size(); i++) {
            JSONObject entry = fieldEntity.getJSONObject(i);
            String sourceFieldName = entry.getString("sourcefieldname");
            String sourceFieldNumber = entry.getString("sourcefieldnumber");
            Property property;
            if (StringUtils.isNotBlank(sourceFieldNumber)) {
                property = proName2Property.get(sourceFieldNumber);
            } else {
                property = proName2Property.get(sourceFieldName);
            }

            if (property == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称或编码“%s”不存在于源单据中。", "TaskRule4ImptEditHelper_28", "ssc-task-business"), StringUtils.isNotBlank(sourceFieldNumber) ? sourceFieldNumber : sourceFieldName));
                return;
            }
            // fieldconfiguration "80" is the task volume coefficient and must map to a basedata
            // field itself; dotted sub properties are flagged as non-basedata and are rejected.
            if ("80".equals(entry.getString("fieldconfiguration")) && !property.isBaseData()) {
                // 任务量系数字段不是基础资料
                e.setCancel(true);
                e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("单据字段名称“%1$s”不符合任务量系数的要求。", "TaskRule4ImptEditHelper_29", "ssc-task-business"), sourceFieldName));
                return;
            }

            // The entry is rewritten with the property's key and display name, so an entry given
            // only a display name leaves with both filled; for a dotted sub property the name is
            // the sub property's own display name without the prefix.
            entry.put("sourcefieldnumber", property.getNumber());
            entry.put("sourcefieldname", property.getName());
        }
    }

    /**
     * 检查人工检查项的正确性
     *
     * @param sscId 共享中心ID
     * @param e     事件
     * @param view  视图
     */
    public static void checkCheckPoint(long sscId, BeforeImportDataEventArgs e, IFormView view) {
        // 通过共享中心的ID 加载人工检查项数据
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Check points are cached under checkPointMap, loaded with createorg equal to the sharing
        // center id.
        Map<String, DynamicObject> number2CheckPoint = (Map<String, DynamicObject>) formShowParameter.getCustomParam("checkPointMap");
        if (number2CheckPoint == null) {
            // 通过创建组织的ID 加载人工检查项数据
            DynamicObject[] checkPoints = BusinessDataServiceHelper.load(
                    "task_checkpoint",
                    "id,number,enable",
                    new QFilter("createorg", "=", sscId).toArray()
            );
            number2CheckPoint = Arrays.stream(checkPoints).
                    collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("checkPointMap", number2CheckPoint);
        }

        JSONObject row = (JSONObject) e.getSourceData();
        JSONArray childBillEntity = row.getJSONArray("childbillentryentity");
        // 检查人工检查项是否存在，是否已禁用
        for (int i = 0; i < childBillEntity.size(); i++) {
            // articheckpointconfig is optional per entry; a blank number skips that entry.
            JSONObject checkPoint = childBillEntity.getJSONObject(i).getJSONObject("articheckpointconfig");
            if (checkPoint == null || StringUtils.isEmpty(checkPoint.getString("number"))) {
                continue;
            }
            ArrayList<Long> collection = new ArrayList<>();
            StringBuilder idString = new StringBuilder();
            // The first unknown or disabled number cancels and returns, so later entries of the
            // row are never resolved.
            for (String number : checkPoint.getString("number").split(",")) {
                DynamicObject checkPointObj = number2CheckPoint.get(number);
                if (checkPointObj == null) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项不存在。", "TaskRule4ImptEditHelper_18", "ssc-task-business"), number));
                    return;
                } else if (!checkPointObj.getBoolean("enable")) {
                    e.setCancel(true);
                    e.addCancelMessage(i, -1, String.format(ResManager.loadKDString("%s：人工检查项已禁用。", "TaskRule4ImptEditHelper_19", "ssc-task-business"), number));
                    return;
                }
                idString.append(checkPointObj.getLong("id")).append(",");
                collection.add(checkPointObj.getLong("id"));
            }
            //放入结果
            checkPoint.put("importprop", "id");
            checkPoint.put("id", idString.deleteCharAt(idString.length() - 1).toString());
            childBillEntity.getJSONObject(i).put("checkPointCollection", collection);
        }
    }

    /**
     * 检查业务系统的正确性
     *
     * @param e    事件
     * @param view 视图
     */
    public static void checkBizSystem(BeforeImportDataEventArgs e, IFormView view) {
        // 加载业务系统数据
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // All external systems are loaded without a filter and cached under extSystemMap.
        Map<String, DynamicObject> number2ExtSystem = (Map<String, DynamicObject>) formShowParameter.getCustomParam("extSystemMap");
        if (number2ExtSystem == null) {
            DynamicObjectCollection extSystems = QueryServiceHelper.query(
                    "bas_extenderp",
                    "id,number,enable",
                    null
            );
            number2ExtSystem = extSystems.stream().
                    collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            formShowParameter.setCustomParam("extSystemMap", number2ExtSystem);
        }
        // 检查业务系统是否存在，是否已禁用
        String extSystemNumber = null;
        JSONObject extSystem = ((JSONObject) e.getSourceData()).getJSONObject("externalerp");
        // A missing or blank externalerp falls back to the fixed number KDCC, so a row that omits
        // the system still needs that record to exist and be enabled.
        if (extSystem != null && !StringUtils.isEmpty(extSystem.getString("number"))) {
            extSystemNumber = extSystem.getString("number");
        } else {
            extSystemNumber = "KDCC"; //默认系统编码
        }
        DynamicObject extSystemObj = number2ExtSystem.get(extSystemNumber);
        if (extSystemObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统不存在", "TaskRule4ImptEditHelper_21", "ssc-task-business"), extSystemNumber));
        } else if (!extSystemObj.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("%s：所属系统已禁用", "TaskRule4ImptEditHelper_22", "ssc-task-business"), extSystemNumber));
        } else {
            // On success a missing externalerp object is created, so the resolved id and number
            // can be stored back on the row.
            if (extSystem == null) {
                extSystem = new JSONObject();
            }
            extSystem.put("id", extSystemObj.getLong("id"));
            extSystem.put("number", extSystemNumber);
            ((JSONObject) e.getSourceData()).put("externalerp", extSystem);
        }
    }

    /**
     * 检查是否内嵌，“是否内嵌”字段为空时默认为否
     * @param e 事件
     */
    public static void checkIsEmbed(BeforeImportDataEventArgs e) {
        Boolean isembed = ((JSONObject) e.getSourceData()).getBoolean("isembed");
        // Only a missing value is filled in; an explicit true or false is left unchanged.
        if (isembed == null) {
            e.getSourceData().put("isembed", false);
        }
    }


    /**
     * 从源单据，获取该单据的所有字段HashMap
     * ！！！调用此方法前应校验billNumber是否合法！！！
     *
     * @param billNumber 源单据编码(！！！前端应进行校验！！！)
     * @return billNumber的所有字段HashMap，解析出错时为null
     */
    public static HashMap<String, Property> createPropertyMap(String billNumber) {
        try {
            // 构建EntityType
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billNumber);
            // Each property is stored twice, under its display name and under its key, so callers
            // can look up either; a name equal to another field's key or display name overwrites
            // the earlier entry.
            HashMap<String, Property> proName2Property = new HashMap<>();
            // 放入属性名的map
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    // 排除掉这几类属性
                    if (prop instanceof DynamicLocaleProperty || prop instanceof PKFieldProp ||
                            prop instanceof EntryProp || prop instanceof FlexProp) {
                        continue;
                    }
                    // 基础资料字段，同时放入其子属性
                    if (prop instanceof BasedataProp) {
                        // Basedata fields are the only entries flagged true, which the task volume
                        // coefficient check requires, and their referenced type's fields are then
                        // added with dotted keys.
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(),
                                prop.getDisplayName().toString(), true));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(),
                                true));
                        putSubPropertyIntoMap(proName2Property, prop);
                    } else { // 简单属性
                        proName2Property.put(prop.getDisplayName().toString(), new Property(prop.getName(),
                                prop.getDisplayName().toString(), false));
                        proName2Property.put(prop.getName(), new Property(prop.getName(), prop.getDisplayName().toString(),
                                false));
                    }
                }
            }
            return proName2Property;
        } catch (Exception e) {
            // The exception is logged with the bill number and the method returns null, which
            // checkFieldEntity reports as a metadata parsing error.
            log.error("Error on parsing property of metadata " + billNumber, e);
        }
        return null;
    }

    /**
     * 将基础资料字段的所有子属性放入map中，
     * Key为 字段名.子属性名 或 字段显示名.子属性显示名
     *
     * @param proName2Property map对象
     * @param property         属性对象
     */

    public static void putSubPropertyIntoMap(HashMap<String, Property> proName2Property, IDataEntityProperty property) {
        try {
            // Example: a field with key org and display name Unit gives keys such as "Unit.Name"
            // and "org.name", both mapping to number "org.name".
            String namePrefix = property.getDisplayName().toString() + '.', numberPrefix = property.getName() + '.';
            // Called only with BasedataProp here; its complex type name names the referenced
            // entity, whose metadata is loaded the same way as the bill's.
            String name = ((DynamicComplexProperty) property).getComplexType().getName();
            // 构建EntityType
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
            for (Map.Entry<String, EntityType> type : entityType.getAllEntities().entrySet()) {
                // Sub properties are always flagged as non-basedata and are not expanded further,
                // so nesting stops at one level; locale and primary key properties of the
                // referenced entity are skipped.
                for (IDataEntityProperty prop : type.getValue().getProperties()) {
                    // 排除掉这几类属性
                    if (!(prop instanceof DynamicLocaleProperty) && !(prop instanceof PKFieldProp)) {
                        // 放入map中
                        proName2Property.put(namePrefix + prop.getDisplayName().toString(),
                                new Property(numberPrefix + prop.getName(), prop.getDisplayName().toString(), false));
                        proName2Property.put(numberPrefix + prop.getName(), new Property(numberPrefix + prop.getName()
                                , prop.getDisplayName().toString(), false));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, leaving the parent field's own two keys in the
            // map while its dotted keys are missing.
            log.error("Error on parsing sub property of metadata", e);
        }
    }

    /**
     * 业务单据分类的校验方法
     *
     * @param e                    事件
     * @param taskBillClassifyMap 编码->业务分类Dyo(包括叶子和非叶子节点!!!)
     */
    public static void checkTaskBillClassify(BeforeImportDataEventArgs e,
                                             Map<String, DynamicObject> taskBillClassifyMap) {
        JSONObject row = (JSONObject) e.getSourceData();
        //分类
        String classifyNum = row.getJSONObject("group").getString("number");
        //源单据
        JSONObject bindbillNew = row.getJSONObject("bindbill_new");
        // bindBill stays an empty string when bindbill_new is absent and is passed to the classify
        // helper that way.
        String bindBill = "";
        if (bindbillNew != null) {
            bindBill = bindbillNew.getString("number");
        }
        // The map contains leaf and non-leaf classifications, so a found number must still pass
        // the leaf test.
        DynamicObject classifyDyo = taskBillClassifyMap.get(classifyNum);
        // 业务单据分类
        if (classifyDyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("共享中心“%1$s”下不存在编码为“%2$s”的业务单据分类，请检查。",
                    "TaskRule4ImptEditHelper_35", "ssc-task-business"),
                    row.getJSONObject("ssccenter").getString("number"), classifyNum));
            return;
        } else if (!classifyDyo.getBoolean("isleaf")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("只有在叶子节点分类下，才能新增业务单据。",
                    "TaskRule4ImptEditHelper_41", "ssc-task-business")));
            return;
        } else if (!TaskBillClassifyHelper.validateBindBill(bindBill, classifyDyo.getLong("id"))){
            e.setCancel(true);
            String msg = ResManager.loadKDString(
                            "业务单据的来源单据，未在所选业务单据分类的自定义任务池来源单据范围内。", "TaskRule4ImptEditHelper_46", "ssc-task-business");
            e.addCancelMessage(0, -1, msg);
            return;
        } else {
            //放入结果
            row.getJSONObject("group").put("id", classifyDyo.getLong("id"));
        }
    }

    /**
     * 自定义任务池校验方法
     * 注意! 自定义任务池检验方法依赖于源单据检验方法
     * @param e           事件
     * @param taskPoolMap 自定义任务池编码->自定义任务池对象
     */
    public static void checkTaskPool(BeforeImportDataEventArgs e, Map<String, DynamicObject> taskPoolMap) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject taskPoolJson = row.getJSONObject("taskpool");
        // 自定义任务池可以为空
        if (taskPoolJson == null) {
            // A row without taskpool passes; a taskpool object whose number is not in the map is
            // reported as missing.
            return;
        }
        String taskPoolNum = taskPoolJson.getString("number");
        DynamicObject taskPoolDyo = taskPoolMap.get(taskPoolNum);
        // 自定义任务池是否存在
        if (taskPoolDyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("自定义任务池（编码：%s）不存在，请检查。", "TaskRule4ImptEditHelper_36", "ssc-task-business"),
                    taskPoolNum));
            return;
        } else {
            // The pool id is written before the enable and source bill checks, so a pool that
            // later fails still carries its id in the row.
            row.getJSONObject("taskpool").put("id", taskPoolDyo.getLong("id"));
        }

        // 获取源单据
        String bindBillNum = row.getJSONObject("bindbill_new").getString("number");
        // 来源单据为空
        // bindBillNum 的检查应在checkTaskBill执行
        if (StringUtils.isEmpty(bindBillNum)) {
            return;
        }

        // 自定义任务池如果不为空, 则进行如下校验:
        boolean enable = taskPoolDyo.getBoolean("enable");
        // 禁用的任务池
        if (!enable) {
            String msg = ResManager.loadKDString(
                    "编码为“%1$s”的自定义任务池已禁用。", "TaskRule4ImptEditHelper_43", "ssc-task-business");
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(msg, taskPoolNum));
            return;
        }

        Long taskPoolId = taskPoolDyo.getLong("id");
        // The pool's allowed source bill numbers come from the helper, and the row's bindbill_new
        // number must be one of them.
        List<String> sourceBillList = TaskQueryListPoolHelper.getSourceBillListById(taskPoolId);
        // 在此自定义任务池下, 源单据不在集合中
        if (!sourceBillList.contains(bindBillNum)) {
            String msg = ResManager.loadKDString(
                    "来源单据“%1$s”不在自定义任务池“%2$s”的来源单据范围内。", "TaskRule4ImptEditHelper_39", "ssc-task-business");
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(msg, bindBillNum, taskPoolNum));
            return;
        }
    }


    /**
     * 适用条件校验方法
     *
     * @param e event对象
     * @param applyCondMap 适用条件map
     */
    public static void checkApplyCond(BeforeImportDataEventArgs e, Map<String, DynamicObject> applyCondMap) {
        JSONObject row = (JSONObject) e.getSourceData();
        JSONObject applyCondJson = row.getJSONObject("applycond");
        // 如果没有填写适用条件, 不用校验
        if(applyCondJson == null) {
            // The apply condition is optional; when present it must exist in the caller's map.
            return;
        }

        // 适用条件是否存在且启用
        String applyCondNum = applyCondJson.getString("number");
        DynamicObject dyo = applyCondMap.get(applyCondNum);
        if(dyo == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("适用条件（编码：%1$s）不存在，请检查。",
                    "TaskRule4ImptEditHelper_37", "ssc-task-business"), applyCondNum));
            return;
        }

        // enable is compared as the string "0"; a disabled condition adds a message but the method
        // goes on, so the mode check below can add a second one.
        if("0".equals(dyo.getString("enable"))) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("编码为“%1$s”的适用条件已被禁用。",
                    "TaskRule4ImptEditHelper_38", "ssc-task-business"), applyCondNum));
        }

        // The id is written only when createtaskmodel is "1"; checkOrg4Ssc reads that id, so
        // running this check first changes the condition id it passes to the usage check.
        String createTaskModel = row.getString("createtaskmodel");
        // 必须是工作流创建任务才可以填写适用条件
        if("1".equals(createTaskModel)) {
            // 通过校验则放置id
            row.getJSONObject("applycond").put("id", dyo.getLong("id"));
        } else {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("只有多级任务创建模式为“工作流创建任务”时才允许引入适用条件。",
                    "TaskRule4ImptEditHelper_40", "ssc-task-business")));

        }


    }

    /**
     * 校验-是否使用影像-启用影像 和-是否需要影像复选框是否正确
     *
     * @param e event对象
     */
    public static void checkImage(BeforeImportDataEventArgs e) {
        JSONObject row = (JSONObject) e.getSourceData();
        // Missing checkbox values count as unchecked, so only isneedimage true with isuseimage
        // false or absent cancels the row.
        boolean isUseImage = row.getBoolean("isuseimage") == null ? false : row.getBoolean("isuseimage");
        boolean isNeedImage = row.getBoolean("isneedimage") == null ? false : row.getBoolean("isneedimage");
        if(isUseImage == false && isNeedImage) {
            e.setCancel(true);
            e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("未启用影像时，“需要影像上传”只能填否。",
                    "TaskRule4ImptEditHelper_42", "ssc-task-business")));
        }
    }
    /**
     * 属性类
     * 包含字段的number和name
     */
    private static  class  Property{
        /** 字段number*/
        String  number;
        /** 字段名*/
        String  name;

        /** 是否为基础资料类型*/
        boolean  isBaseData;

        /**
         * The two-argument form leaves name null.
         */
        public Property(String number, boolean isBaseData) {
            this.number = number;
            this.isBaseData = isBaseData;
        }


        /**
         * Used for every map entry: number is the field key, dotted for sub properties, and name
         * is the display name without a prefix.
         */
        public Property(String number, String name, boolean isBaseData) {
            this.number = number;
            this.name = name;
            this.isBaseData = isBaseData;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public boolean isBaseData() {
            return isBaseData;
        }
    }

}
