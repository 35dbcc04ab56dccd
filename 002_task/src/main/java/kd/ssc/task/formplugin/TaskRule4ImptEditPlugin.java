/*
 * Import plugin for task rules. initImportData runs once per import. It finds the shared service
 * centre from the distributed cache, writes that centre's id into every source row, and preloads
 * lookup maps keyed by number. beforeImportData then checks each row, first for uniqueness within
 * the file and then through TaskRule4ImptEditHelper, using those maps. The page cache entry
 * "sscId" and the map fields are shared between the two methods, so initImportData must run before
 * any row is checked.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.task.TaskRule4ImptEditHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class TaskRule4ImptEditPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(kd.ssc.task.formplugin.TaskRule4ImptEditPlugin.class);
    /**
     * Maps each bind-bill number to the set of org ids taken from the effective task_taskbill
     * records for that bill.
     */
    Map<String, Set<Long>> bindBill2TaskBillOrgsMap;
    /**
     * Maps idi_schema numbers to their records, for schemas whose source entity is one of the bind
     * bills named in the file.
     */
    Map<String, DynamicObject> number2DataInsightMap;
    private Map<String, DynamicObject> taskBillClassifyMap;
    private Map<String, DynamicObject> taskPoolMap;
    private Map<String, DynamicObject> applyCondMap;

    public TaskRule4ImptEditPlugin() {
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        String sscNumber = SscDistributeCache.get("sscNumber");
        // If no bos_org has the cached number, ssc is null and the next line throws, so the import
        // set-up stops.
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id", (new QFilter("number", "=", sscNumber)).toArray());
        this.getPageCache().put("sscId", ssc.getString("id"));
        HashSet<String> bindBillNumbers = new HashSet<>();
        List<Map<String, Object>> list = e.getSourceDataList();
        Iterator<Map<String, Object>> iterator = list.iterator();

        while(iterator.hasNext()) {
            Map<String, Object> rowMap = iterator.next();
            // The rows are assumed to be fastjson JSONObjects. A missing ssccenter object is created;
            // the id written there overrides the centre given in the file.
            JSONObject row = (JSONObject)rowMap;
            // Only rows that carry a bind bill add its number. These numbers limit the task-bill
            // and data-insight lookups below.
            JSONObject bindbillNew = row.getJSONObject("bindbill_new");
            if (bindbillNew != null) {
                bindBillNumbers.add(bindbillNew.getString("number"));
            }

            JSONObject ssccenter = row.getJSONObject("ssccenter");
            if (ssccenter == null) {
                ssccenter = new JSONObject();
                row.put("ssccenter", ssccenter);
            }

            ssccenter.put("id", ssc.getString("id"));
        }

        // Only records with effective = "1" whose bind bill appears in the file are read. For
        // example, two records for bill X with orgs 10 and 20 give X -> {10, 20}.
        DynamicObjectCollection taskBills = QueryServiceHelper.query("task_taskbill", "bindbill_new.number,sscbillorgpar.FBasedataId", (new QFilter("effective", "=", "1")).and("bindbill_new.number", "in", bindBillNumbers).toArray());
        this.bindBill2TaskBillOrgsMap = (Map)taskBills.stream().collect(Collectors.groupingBy((b) -> {
            return b.getString("bindbill_new.number");
        }, Collectors.mapping((b) -> {
            return b.getLong("sscbillorgpar.FBasedataId");
        }, Collectors.toSet())));
        DynamicObject[] dataInsight = BusinessDataServiceHelper.load("idi_schema", "id,number,enable", (new QFilter("sourceentitynumber.number", "in", bindBillNumbers)).toArray());
        // Collectors.toMap has no merge function here or in the maps below, so two records with
        // the same number make it throw IllegalStateException.
        this.number2DataInsightMap = (Map)Arrays.stream(dataInsight).collect(Collectors.toMap((k) -> {
            return k.getString("number");
        }, (v) -> {
            return v;
        }));
        // Bill classifications are limited to the current centre. Query-list pools and apply
        // conditions below are read without any filter.
        DynamicObjectCollection taskBillClassifys = QueryServiceHelper.query("task_billclassify", "id,number,isleaf", new QFilter[]{new QFilter("ssccenter", "=", ssc.getLong("id"))});
        this.taskBillClassifyMap = (Map)taskBillClassifys.stream().collect(Collectors.toMap((k) -> {
            return k.getString("number");
        }, (v) -> {
            return v;
        }));
        DynamicObjectCollection taskPools = QueryServiceHelper.query("task_querylistpool", "id,number,bill.id,enable", (QFilter[])null);
        this.taskPoolMap = (Map)taskPools.stream().collect(Collectors.toMap((k) -> {
            return k.getString("number");
        }, (v) -> {
            return v;
        }));
        DynamicObjectCollection applyConds = QueryServiceHelper.query("ssc_apply_condition", "id,number,enable", (QFilter[])null);
        this.applyCondMap = (Map)applyConds.stream().collect(Collectors.toMap((k) -> {
            return k.getString("number");
        }, (v) -> {
            return v;
        }));
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject)e.getSourceData();
        // Checks that the number is unique among the rows of the file being imported.
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
        // The name is checked only in the current user's language. A missing name object is passed
        // as a null value, like a missing number.
        JSONObject nameObj = row.getJSONObject("name");
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", nameObj == null ? null : nameObj.getString(RequestContext.get().getLang().toString()), e);
        // Reads the centre id that initImportData cached, and throws if that entry is missing.
        long sscId = Long.parseLong(this.getPageCache().get("sscId"));
        IFormView view = this.getView();
        // The remaining checks run only when the task-bill check passes, so a row that fails it
        // gets no further checks, and they run in this order.
        if (TaskRule4ImptEditHelper.checkTaskBill(sscId, e, view)) {
            TaskRule4ImptEditHelper.checkTaskType(sscId, e, view);
            TaskRule4ImptEditHelper.checkCheckPoint(sscId, e, view);
            TaskRule4ImptEditHelper.checkDataInsight(e, this.number2DataInsightMap);
            TaskRule4ImptEditHelper.checkBizSystem(e, view);
            TaskRule4ImptEditHelper.checkFieldEntity(e);
            TaskRule4ImptEditHelper.checkTaskBillClassify(e, this.taskBillClassifyMap);
            TaskRule4ImptEditHelper.checkTaskPool(e, this.taskPoolMap);
            TaskRule4ImptEditHelper.checkApplyCond(e, this.applyCondMap);
            TaskRule4ImptEditHelper.checkImage(e);
            TaskRule4ImptEditHelper.checkOrg4Ssc(sscId, e, view);
            TaskRule4ImptEditHelper.checkIsEmbed(e);
        }
    }
}
