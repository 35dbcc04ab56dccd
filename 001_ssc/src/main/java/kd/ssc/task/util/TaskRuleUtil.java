package kd.ssc.task.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps the settings that hang on a business bill (task_taskbill) by its task types in step with
 * the bill's entry: the opinion settings (task_dealopinionsopen) and the task quantity
 * coefficients (task_taskquantcoefficient), one record each per bill (basetype), with one row per
 * task type of the bill's child records.
 */
public class TaskRuleUtil {

    private static final String ENTITY_OPINION = "task_dealopinionsopen";

    private static final String ENTITY_COEFFICIENT = "task_taskquantcoefficient";

    /**
     * The opinion settings get a row (opiniontypeentry) for each task type of the entry; rows of
     * task types no longer in the entry are dropped, rows kept keep their settings.
     */
    public static void saveOpinionByEntryCol(Long taskbillId, DynamicObjectCollection entryCol, Object ssccenter) {
        saveByTaskType(ENTITY_OPINION, "opiniontypeentry", taskbillId, entryCol, ssccenter, null);
    }

    /**
     * The coefficients get a row (entryentity) for each task type of the entry, a new one with
     * coefficient 1; rows of task types no longer in the entry are dropped.
     */
    public static void saveCoefficientsByEntry(Long taskbillId, DynamicObjectCollection entryCol, Object ssccenter) {
        saveByTaskType(ENTITY_COEFFICIENT, "entryentity", taskbillId, entryCol, ssccenter, BigDecimal.ONE);
    }

    private static void saveByTaskType(String entity, String entryName, Long taskbillId,
                                       DynamicObjectCollection entryCol, Object ssccenter, BigDecimal coefficient) {
        // Built before the rows are read: each existing row removes its type here, so whatever
        // remains has no row yet.
        Map<Long, DynamicObject> taskTypes = getTaskTypes(entryCol);
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(entity, "id,basetype,ssccenter," + entryName,
                new QFilter[]{new QFilter("basetype", "=", taskbillId)});
        // An existing record is still saved when the bill has no task types, which drops all its
        // rows.
        if (setting == null) {
            // A bill without task types needs no settings record.
            if (taskTypes.isEmpty()) {
                return;
            }
            setting = BusinessDataServiceHelper.newDynamicObject(entity);
            setting.set("basetype", taskbillId);
        }
        // The sharing center is overwritten on every save.
        setting.set("ssccenter", ssccenter);
        DynamicObjectCollection rows = setting.getDynamicObjectCollection(entryName);
        Iterator<DynamicObject> iterator = rows.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            long taskTypeId = row.getLong("tasktype.id");
            // remove both checks and consumes. A second row of the same task type is dropped
            // because the first row already consumed it.
            if (taskTypes.remove(taskTypeId) == null) {
                iterator.remove();
            }
        }
        for (DynamicObject taskType : taskTypes.values()) {
            DynamicObject row = rows.addNew();
            row.set("tasktype", taskType);
            // Opinion rows get no coefficient. Kept coefficient rows keep their value, and only
            // new rows get 1.
            if (coefficient != null) {
                row.set("coefficient", coefficient);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }

    /**
     * The task types of the entry's child records, in entry order.
     */
    private static Map<Long, DynamicObject> getTaskTypes(DynamicObjectCollection entryCol) {
        List<Long> childPkIds = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            childPkIds.add(entry.getLong("childpkid"));
        }
        Map<Long, DynamicObject> taskTypes = new LinkedHashMap<>(childPkIds.size());
        // An empty entry skips the query and yields no task types.
        if (childPkIds.isEmpty()) {
            return taskTypes;
        }
        DynamicObjectCollection children = QueryServiceHelper.query("task_taskbill_child", "id,tasktype",
                new QFilter[]{new QFilter("id", "in", childPkIds)});
        // Children sharing a task type collapse to one key. Children with task type 0 are skipped.
        for (DynamicObject child : children) {
            long taskTypeId = child.getLong("tasktype");
            if (taskTypeId != 0L) {
                // One load per child, repeated for children of the same task type.
                taskTypes.put(taskTypeId, BusinessDataServiceHelper.loadSingle(taskTypeId, "task_tasktype"));
            }
        }
        return taskTypes;
    }
}
