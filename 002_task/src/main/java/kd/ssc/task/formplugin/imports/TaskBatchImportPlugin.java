/*
 * Post-processes rows the framework has already saved in a batch import, with the branch chosen by
 * the form being imported. For distribution-rule imports, every returned id is passed to a sync
 * helper. For the task-bill staging form, the staged records that saved are deleted and each is
 * rebuilt as a task bill plus child bills. Ids are generated up front, and each bill is saved in
 * its own new transaction, with a failure logged on its source row. Before saving, an ssc number
 * read from a distributed cache is handed to a helper together with the rows and logger.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.TaskRule4ImptEditPlugin;
import kd.ssc.task.partask.analyzation.ParTaskFlowAnaFromBill;

public class TaskBatchImportPlugin extends BatchImportPlugin {

    /**
     * Entries from this class are written under TaskRule4ImptEditPlugin's logger name.
     */
    private static final Log log = LogFactory.getLog(TaskRule4ImptEditPlugin.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // The cache value is read on every import batch and passed unchanged to the per-bill
        // helper.
        String sscNumber = SscDistributeCache.get("sscNumber");
        TaskImportHelper.invalidSsc4PerBill(billdatas, logger, sscNumber);
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        // The framework save runs first, so the later branches only see its per-row result maps.
        ApiResult apiResult = super.save(rowdatas, logger);
        if ("task_disrule".equals(this.ctx.getBillFormId()) && apiResult.getData() != null) {
            // Ids are taken from every result map, whether or not that row succeeded.
            List<Long> ids = (List) ((List<Map<String, Object>>) apiResult.getData()).stream().map((e) -> {
                return e.get("id");
            }).collect(Collectors.toList());
            DisRuleDataSyncHelper disRuleDataSyncHelper = new DisRuleDataSyncHelper();
            disRuleDataSyncHelper.keepDataSync(new QFilter("id", "in", ids));
        }

        if ("task_taskbill4impt".equals(this.ctx.getBillFormId()) && apiResult.getData() != null) {
            // save task bill
            List<HashMap<String, Object>> data = (ArrayList) apiResult.getData();
            Set<String> successNums = new HashSet(data.size());
            List<Object> bill4ImportIds = new ArrayList<>(data.size());

            // Every result map must carry a Boolean success entry, because it is unboxed here;
            // failed rows contribute neither id nor number.
            for (Map<String, Object> map : data
                    ) {
                if ((Boolean) map.get("success") == false) {
                    continue;
                }
                if (map.get("id") != null) {
                    bill4ImportIds.add(map.get("id"));
                }

                if (map.get("number") != null) {
                    successNums.add(map.get("number").toString());
                }
            }

            // With no successful numbers, nothing is deleted or built and the framework result is
            // returned as is.
            if (successNums.isEmpty()) {
                return apiResult;
            }

            // The staged records are deleted here, outside the per-bill transactions, so this
            // delete is not undone if a later bill build fails.
            DeleteServiceHelper.delete("task_taskbill4impt", new QFilter("id", "in", bill4ImportIds).toArray());

            // Collectors.toMap throws IllegalStateException if two rows share a number, so numbers
            // must be unique within the batch.
            Map<String, ImportBillData> importDataMap = rowdatas.stream().collect(Collectors.toMap(
                    k -> k.getData().getString("number"),
                    k -> k));
            // One id is generated per distinct successful number. For example, three numbers give
            // ids at indexes 0 to 2, consumed in the set's iteration order.
            long[] taskBillIds = DBServiceHelper.genLongIds("t_tk_mainbill", successNums.size());

            // A bill that fails to save is logged as failed on its row, and the rest are still
            // built.
            int i = 0;
            for (String num: successNums
                 ) {
                ImportBillData rowData = importDataMap.get(num);
                try {
                    this.saveTaskBill(rowData.getData(), taskBillIds[i]);
                } catch (Exception e) {
                    // The row's start index ties the failure message to the original spreadsheet
                    // row, and the loop goes on to the next number.
                    logger.log(rowData.getStartIndex(), e.getMessage()).fail();
                }
                // The index advances even after a failure, so each generated id is used by at most
                // one bill.
                i++;
            }
        }

        return apiResult;
    }


    private void saveTaskBill(JSONObject dataJson, Long taskBillId) {

        boolean isParTask = false;

        // Any non-null isParTaskBill value, false included, turns on the flow-definition step.
        if (dataJson.get("isParTaskBill") != null) {
            isParTask = true;
        }

        // build the task bill and its child bills from dataJson
        Map.Entry<DynamicObject, List<DynamicObject>> resultEntry = buildTaskBillDyo(dataJson, taskBillId);
        DynamicObject taskBill = resultEntry.getKey();
        List<DynamicObject> taskBillChildList = resultEntry.getValue();

        // requiresNew gives each bill its own transaction, so rolling one back leaves other bills
        // in the batch untouched.
        try (TXHandle h = TX.requiresNew(this.getClass() + ".saveTaskBill()")) {
            try {
                // call operate save
                OperationResult childOpResult = OperationServiceHelper.executeOperate("save", "task_taskbill_child", taskBillChildList.toArray(new DynamicObject[0]), null);
                if (childOpResult.isSuccess()) {
                    OperationResult opResult = OperationServiceHelper.executeOperate("save", "task_taskbill", new DynamicObject[]{taskBill}, null);
                    if (opResult.isSuccess()) {
                        // 保存流程图
                        if (isParTask) {
                            // The ssc id is read from the built bill, which buildTaskBillDyo fills
                            // from the import data.
                            Long sscId = taskBill.getLong("ssccenter.id");
                            List<Long> taskChildIds = taskBillChildList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                            // The flow definition is written inside the same transaction, after
                            // both saves have succeeded.
                            ParTaskFlowAnaFromBill.saveParTaskFlowDef(sscId, taskBillId, taskChildIds);
                        }
                    } else {
                        opFailedHandling(opResult); //  subTransaction failed processing
                    }
                } else {
                    opFailedHandling(childOpResult); //  subTransaction failed processing
                }
            } catch (Exception e) {
                // The transaction is marked for rollback before rethrowing, so partial child or
                // bill writes are discarded and save() logs the message.
                h.markRollback();
                log.info("taskbill save failed.", e);
                throw e;
            }
        }
    }

    /**
     * Returns unsaved objects: the bill as the key and its child bills as the value. ssccenter,
     * externalerp, bindbill_new, group, orgCollection, entryentityfield and childbillentryentity
     * must be present; taskpool and applycond may be absent and are then left null.
     */
    private AbstractMap.SimpleEntry<DynamicObject, List<DynamicObject>> buildTaskBillDyo(JSONObject dataJson, Long taskBillId) {
        // build task bill master page data
        DynamicObject taskBill = BusinessDataServiceHelper.newDynamicObject("task_taskbill");
        taskBill.set("id", taskBillId);

        // masterid is set to the bill's own id.
        taskBill.set("masterid", taskBill.getLong("id"));
        taskBill.set("number", dataJson.getString("number"));
        taskBill.set("name", dataJson.get("name"));
        taskBill.set("status", "C");

        DynamicObject creatorDyo = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // References are set as new objects carrying only an id, and loadRefence at the end fills
        // in their data.
        creatorDyo.set("id", RequestContext.get().getCurrUserId()); // 当前用户
        taskBill.set("creator", creatorDyo);
        taskBill.set("enable", "1");

        Long sscId = dataJson.getJSONObject("ssccenter").getLong("id");

        DynamicObject sscDyo = BusinessDataServiceHelper.newDynamicObject("bos_org");
        sscDyo.set("id", sscId);
        taskBill.set("ssccenter", sscDyo);

        DynamicObject externalErpDyo = BusinessDataServiceHelper.newDynamicObject("bas_extenderp");
        externalErpDyo.set("id", dataJson.getJSONObject("externalerp").getLong("id"));
        taskBill.set("externalerp", externalErpDyo); // 外部系统

        taskBill.set("description", dataJson.getString("description"));

        // The bindbill_new number is passed as the primary key to load the entity object, and its
        // dentityid then becomes the bindbill reference id.
        DynamicObject bindBillNewDyo = BusinessDataServiceHelper.loadSingle(dataJson.getJSONObject("bindbill_new").getString("number"), "bos_entityobject");
        taskBill.set("bindbill_new", bindBillNewDyo);
        DynamicObject bindBillDyo = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        bindBillDyo.set("id", bindBillNewDyo.getString("dentityid")); // bill id get
        taskBill.set("bindbill", bindBillDyo); // 关联单据

        taskBill.set("isembed", dataJson.getBoolean("isembed"));
        taskBill.set("isneedimage", dataJson.getBoolean("isneedimage"));

        // The bill takes the language of the current request.
        taskBill.set("uselang", ResManager.getLanguage());
        taskBill.set("effective", "1"); // 立即生效
        taskBill.set("autosynorg", "0"); // 自动同步组织
        taskBill.set("createtaskmodel", dataJson.getString("createtaskmodel")); // 创建任务模式

        DynamicObject billClassfyDyo = BusinessDataServiceHelper.newDynamicObject("task_billclassify");
        billClassfyDyo.set("id", dataJson.getJSONObject("group").getLong("id"));// 单据分组
        taskBill.set("group", billClassfyDyo);

        // 模板池
        DynamicObject taskPoolDyo = null;
        if (dataJson.getJSONObject("taskpool") != null) {
            taskPoolDyo = BusinessDataServiceHelper.newDynamicObject("task_querylistpool");
            taskPoolDyo.set("id", dataJson.getJSONObject("taskpool").getLong("id"));  // 模板池
        }
        taskBill.set("taskpool", taskPoolDyo);

        DynamicObject applyCondDyo = null;
        if (dataJson.getJSONObject("applycond") != null) {
            applyCondDyo = BusinessDataServiceHelper.newDynamicObject("ssc_apply_condition");
            applyCondDyo.set("id", dataJson.getJSONObject("applycond").getLong("id"));
        }
        taskBill.set("applycond", applyCondDyo);

        taskBill.set("isuseimage", dataJson.getString("isuseimage"));

        // collection data
        DynamicObjectCollection orgCol = taskBill.getDynamicObjectCollection("sscbillorgpar");
        // orgCollection must hold a list of Long ids; each id becomes one multi-select row keyed
        // by fbasedataid_id.
        ArrayList<Long> orgIds = (ArrayList<Long>) dataJson.get("orgCollection");
        for (Long id : orgIds) {
            DynamicObject dynamicObject = orgCol.addNew();
            dynamicObject.set("fbasedataid_id", id);
        }

        DynamicObjectCollection collection = taskBill.getDynamicObjectCollection("entryentityfield");
        JSONArray fieldEntity = dataJson.getJSONArray("entryentityfield");
        for (int i = 0; i < fieldEntity.size(); i++) {
            JSONObject entry = fieldEntity.getJSONObject(i);
            DynamicObject curEntry = collection.addNew();
            // seq is 1-based, following the order of the import array.
            curEntry.set("seq", i + 1);
            curEntry.set("fieldconfiguration", entry.getString("fieldconfiguration"));
            curEntry.set("sourcefieldname", entry.getString("sourcefieldname"));
            curEntry.set("sourcefieldnumber", entry.getString("sourcefieldnumber"));
        }

        // build task_taskbill_child page data
        collection = taskBill.getDynamicObjectCollection("entryentity");
        JSONArray taskChildEntity = dataJson.getJSONArray("childbillentryentity");

        List<DynamicObject> taskBillChildList = new ArrayList<>(taskChildEntity.size());

        // Child ids are generated in one batch, and index i links each child object to its entry
        // row. With two children, the entry with seq 1 gets childpkid ids[0] and seq 2 gets
        // ids[1].
        long[] taskChildIds_ = DBServiceHelper.genLongIds("t_tk_taskbillchild", taskChildEntity.size());
        Long[] taskChildIds = Arrays.stream(taskChildIds_).boxed().toArray(Long[]::new);

        for (int i = 0; i < taskChildEntity.size(); i++) {
            Long curChildId = taskChildIds[i];
            JSONObject entry = taskChildEntity.getJSONObject(i);
            DynamicObject childEntity = BusinessDataServiceHelper.newDynamicObject("task_taskbill_child");
            childEntity.set("id", curChildId);

            DynamicObject taskTypeDyo = BusinessDataServiceHelper.newDynamicObject("task_tasktype");
            taskTypeDyo.set("id", entry.getJSONObject("tasktype").getLong("id"));

            childEntity.set("tasktype", taskTypeDyo);
            childEntity.set("taskoriginal", entry.getString("taskoriginal"));
            childEntity.set("nexttasks", entry.getString("nexttasks"));
            childEntity.set("issame", entry.getBoolean("issame"));
            // Each child shares the bill's ssccenter object rather than taking a separate copy.
            childEntity.set("childssc", taskBill.getDynamicObject("ssccenter"));

            // taskcount and taskhour are fixed values, not read from the import data.
            childEntity.set("taskcount", 1000);
            childEntity.set("taskhour", 0x04);

            // Every child gets two level rows: level id 1 with timeliness 4 and not default, and
            // level id 2 with timeliness 48 (0x30) marked default.
            DynamicObjectCollection levelEntity = childEntity.getDynamicObjectCollection("entryentitylevel");
            DynamicObject obj1 = levelEntity.addNew();
            DynamicObject taskLevelDyo1 = BusinessDataServiceHelper.newDynamicObject("task_tasklevel");
            taskLevelDyo1.set("id", 1L);

            DynamicObject taskLevelDyo2 = BusinessDataServiceHelper.newDynamicObject("task_tasklevel");
            taskLevelDyo2.set("id", 2L);

            obj1.set("priority", taskLevelDyo1);
            obj1.set("timeliness", 0x04);
            obj1.set("isdefault", false);

            DynamicObject obj2 = levelEntity.addNew();
            obj2.set("priority", taskLevelDyo2);
            obj2.set("timeliness", 0x30);
            obj2.set("isdefault", true);

            this.fillMulF7Data(entry, childEntity);
            // Each child's references are loaded right after its multi-select data is filled,
            // before it is added to the list for saving.
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{childEntity}, childEntity.getDynamicObjectType());

            taskBillChildList.add(childEntity);

            // The bill's entryentity row points at the child through childpkid and reuses the same
            // task type object.
            DynamicObject curEntry = collection.addNew();
            curEntry.set("seq", (i + 1));
            curEntry.set("childpkid", curChildId);
            curEntry.set("tasktype", taskTypeDyo);
        }

        // The bill's references are loaded only after all its entry rows exist, so those rows are
        // included.
        BusinessDataServiceHelper.loadRefence(new DynamicObject[]{taskBill}, taskBill.getDynamicObjectType());
        return new AbstractMap.SimpleEntry<>(taskBill, taskBillChildList);
    }

    /**
     * Each of the three keys is optional, and an absent key leaves its collection empty. Present
     * values must be lists of Long ids.
     */
    private void fillMulF7Data(JSONObject entry, DynamicObject childEntry) {
        // prerequistes tasks f7 multi-select
        if (entry.containsKey("preTaskCollection")) {
            DynamicObjectCollection col = childEntry.getDynamicObjectCollection("pretasks");
            ArrayList<Long> ids = (ArrayList<Long>) entry.get("preTaskCollection");
            for (Long id : ids) {
                DynamicObject dynamicObject = col.addNew();
                dynamicObject.set("fbasedataid_id", id);
            }
        }

        // data source f7 multi-select
        if (entry.containsKey("insightSchemaCollection")) {
            DynamicObjectCollection col = childEntry.getDynamicObjectCollection("datainsightschema");
            ArrayList<Long> ids = (ArrayList<Long>) entry.get("insightSchemaCollection");
            for (Long id : ids) {
                DynamicObject dynamicObject = col.addNew();
                dynamicObject.set("fbasedataid_id", id);
            }
        }

        // check point
        if (entry.containsKey("checkPointCollection")) {
            ArrayList<Long> ids = (ArrayList<Long>) entry.get("checkPointCollection");
            DynamicObjectCollection checkEntity = childEntry.getDynamicObjectCollection("entryentityarticheck");
            for (Long id : ids) {
                DynamicObject obj = checkEntity.addNew();
                DynamicObject taskCheckpoint = BusinessDataServiceHelper.newDynamicObject("task_checkpoint");
                taskCheckpoint.set("id", id);
                obj.set("articheck", taskCheckpoint);
            }
        }
    }

    // op failed info handling
    private void opFailedHandling(OperationResult opResult) {
        List<IOperateInfo> allErrorOrInfo = opResult.getAllErrorOrValidateInfo();
        // A failed result with no messages returns without throwing, so saveTaskBill neither rolls
        // back nor reports it.
        if (CollectionUtils.isEmpty(allErrorOrInfo)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Messages are joined with no separator, so two errors "A" and "B" become "AB" in one
        // KDBizException.
        allErrorOrInfo.forEach(error -> {
            sb.append(error.getMessage());
        });
        throw new KDBizException(sb.toString());
    }
}
