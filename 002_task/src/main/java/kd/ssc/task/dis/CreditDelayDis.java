package kd.ssc.task.dis;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.service.credit.CreditDelayService;

/**
 * Default credit delay of auto distribution: a task may be distributed in this run when it still
 * meets the base filter of waiting tasks; an extension (task_interfaceconfig CreditDelayService)
 * can hold back tasks by the applicant's credit.
 */
public class CreditDelayDis implements CreditDelayService {

    /**
     * Optional: when null, only the id condition is applied in prepareData.
     */
    private QFilter taskBaseFilter;

    private DynamicObject[] unDisTaskCol;

    private Set<Long> disTaskIds = new HashSet<>();

    @Override
    public void setTaskBaseFilter(QFilter taskBaseFilter) {
        this.taskBaseFilter = taskBaseFilter;
    }

    @Override
    public void setUnDisTaskCol(DynamicObject[] unDisTaskCol) {
        this.unDisTaskCol = unDisTaskCol;
    }

    @Override
    public void prepareData() {
        // Rebuilt on every call, so tasks kept from an earlier run are not matched again.
        disTaskIds = new HashSet<>();
        // With no waiting tasks nothing is queried, and match is false for every task.
        if (unDisTaskCol == null || unDisTaskCol.length == 0) {
            return;
        }
        Set<Long> taskIds = new HashSet<>();
        for (DynamicObject task : unDisTaskCol) {
            taskIds.add(task.getLong("id"));
        }
        QFilter idFilter = new QFilter("id", "in", taskIds);
        // Re-reads the tasks, so only those still meeting the base filter now count, not as they
        // stood when unDisTaskCol was loaded.
        QFilter[] filters = taskBaseFilter == null ? idFilter.toArray() : new QFilter[]{idFilter, taskBaseFilter};
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id", filters);
        for (DynamicObject task : tasks) {
            disTaskIds.add(task.getLong("id"));
        }
    }

    @Override
    public boolean match(DynamicObject task) {
        // Answers only from prepareData's result; a task outside unDisTaskCol is never matched.
        return disTaskIds.contains(task.getLong("id"));
    }
}
