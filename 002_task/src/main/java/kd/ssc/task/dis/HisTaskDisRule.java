/*
 * Caches, for the bills of a batch of waiting tasks, who handled each bill earlier according to
 * the task history. It then answers per task whether a handler exists for the same task type.
 * prepareBaseData must run before matched, because matched only scans the cached list. Each
 * matched call overwrites matchPerson, which getMatchPerson returns, so read it right after
 * matching the same task.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The earlier handlers of the waiting tasks' bills: for each bill and task type, who handled it
 * in the task history, latest first. prepareBaseData loads them once for all tasks.
 */
public class HisTaskDisRule {

    private static final Log log = LogFactory.getLog(HisTaskDisRule.class);

    private static final String TASK_TASKHISTORY = "task_taskhistory";

    private DynamicObject[] unDisTaskcol;

    private List<BillNumPersonPOJO> billNumPersonList = new ArrayList<>();

    /**
     * -1 means the last matched call found no handler.
     */
    private long matchPerson = -1L;

    public HisTaskDisRule(DynamicObject[] unDisTaskcol) {
        this.unDisTaskcol = unDisTaskcol;
    }

    /**
     * 加载待分配任务对应单据的历史处理人，按完成时间倒序
     */
    public void prepareBaseData() {
        // Reset first, so calling this again does not add the same history rows twice.
        billNumPersonList = new ArrayList<>();
        Set<String> billIds = new HashSet<>();
        if (unDisTaskcol != null) {
            for (DynamicObject task : unDisTaskcol) {
                String billId = task.getString("billid");
                // Tasks without a bill id are skipped. If none are left, no query runs and the
                // list stays empty.
                if (billId != null && !billId.isEmpty()) {
                    billIds.add(billId);
                }
            }
        }
        if (billIds.isEmpty()) {
            return;
        }
        // Descending completetime puts the latest handler of a bill first, and matched depends on
        // this order.
        DynamicObjectCollection hisTasks = QueryServiceHelper.query(TASK_TASKHISTORY,
                "billid,tasktypeid,usergroup,personid,autoprocessresult,completetime",
                new QFilter[]{new QFilter("billid", "in", billIds)}, "completetime desc");
        for (DynamicObject hisTask : hisTasks) {
            BillNumPersonPOJO pojo = new BillNumPersonPOJO();
            pojo.setBillId(hisTask.getString("billid"));
            pojo.setTaskTypeId(hisTask.getLong("tasktypeid"));
            pojo.setUsergroup(hisTask.getLong("usergroup"));
            pojo.setPerson(hisTask.getLong("personid"));
            pojo.setAutoProcessResult(hisTask.getString("autoprocessresult"));
            billNumPersonList.add(pojo);
        }
        log.info("HisTaskDisRule: history handlers loaded: " + billNumPersonList.size());
    }

    /**
     * Whether the task's bill was handled before for the same task type; the latest handler is
     * then read by getMatchPerson.
     */
    public boolean matched(DynamicObject task) {
        matchPerson = -1L;
        String billId = task.getString("billid");
        long taskTypeId = task.getLong("tasktypeid.id");
        // Linear scan per task where the first hit wins, which by the query order is the latest
        // completion. For example, rows (B1, type 7, person 11, newest) and (B1, type 7, person
        // 22) give person 11.
        for (BillNumPersonPOJO pojo : billNumPersonList) {
            // A task with a null bill id never matches, since only rows for non-empty bill ids
            // were loaded.
            if (Objects.equals(pojo.getBillId(), billId) && pojo.getTaskTypeId() == taskTypeId) {
                matchPerson = pojo.getPerson();
                return true;
            }
        }
        return false;
    }

    public long getMatchPerson() {
        return matchPerson;
    }

    public List<BillNumPersonPOJO> getBillNumPersonList() {
        return billNumPersonList;
    }
}
