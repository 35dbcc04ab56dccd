/*
 * Runs the withdrawal-reason list scenario, then reads t_tk_withdrawal_deal through DB to see
 * which distribution rows ended enabled. The second test selects reason 3 in centre 200, adds a
 * reference to it and replays distribute and a delete confirmation. It then removes the reference
 * and replays only the confirmation so the delete goes through.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;

/** Withdrawal reasons: distributed and queried in the centre, enabling reaches their distributions, deletion checks references. */
class WithdrawalListTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/withdrawal-list.json";

    @Test
    void reasonsAreDistributedQueriedAndEnabledInTheCentre() throws Exception {
        // Reasons 1 and 2 go to the distribution dialog for centre 100. The reference list is
        // filtered to those ids and useorg 100 after a permission check on org 100.
        assertEquals(List.of("list filter []: rows [1, 2, 3]",
                "showForm task_withdrawal_deal {\"sscid\":\"100\",\"busUnpassReaList\":[1,2]} callback openWithDrawalDialog",
                "success notification: 分配成功。",
                "checkPermission task_withdrawal 16G+KEKP9Z59 org 100: 1",
                "showForm bos_list {\"sscid\":\"100\"} list task_withdrawal_re filters [withdrawalid in [1, 2] and (useorg.id = 100)]",
                "changeListView task_withdrawal_pc"), Host.runFile(FILE));
        List<String> enabled = new ArrayList<>();
        // Ordering by fid keeps the list stable, and each row becomes fid=fenable.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ssc"), "select fid, fenable from t_tk_withdrawal_deal order by fid")) {
            for (Row row : ds) {
                enabled.add(row.get(0) + "=" + row.get(1));
            }
        }
        // Distribution rows 11 and 12 end enabled, while 13 stays disabled.
        assertEquals(List.of("11=1", "12=1", "13=0"), enabled);
    }

    @Test
    void disabledReasonsAreNotDistributedAndReferencedOnesNotDeleted() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Reason 3 is disabled in this data, so distribute is refused with a notice to enable it
        // first.
        s.put("selected", List.of(3));
        s.put("params", JSONObject.parseObject("{\"sscid\": \"200\"}"));
        s.getJSONObject("data").remove("bos_formmeta");
        // A task_withdrawal_re row pointing at reason 3 makes the confirmed delete stop with a
        // referenced-data message.
        s.getJSONObject("data").put("task_withdrawal_re", List.of(JSONObject.parseObject("{\"id\": 5, \"withdrawalid\": 3}")));
        s.put("events", List.of(List.of("preOpenForm"), List.of("setFilter"), List.of("afterDoOperation", "distribute"),
                List.of("confirmCallBack", "callBackId", "Yes")));
        // without the performance entity the generic reasons (task_withdrawal_ge) are listed
        assertEquals(List.of("list filter [sscid = 200]: rows []",
                "notification: 所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。",
                "confirm : 所选批退原因存在引用关系，不允许删除。"), Host.run(s));
        // With the reference gone, the same Yes answer deletes reason 3 through executeOperate and
        // reports success.
        s.getJSONObject("data").remove("task_withdrawal_re");
        s.put("events", List.of(List.of("confirmCallBack", "callBackId", "Yes")));
        assertEquals(List.of("executeOperate delete task_withdrawal [3] {}", "deleted task_withdrawal 3",
                "success notification: 删除成功。"), Host.run(s));
    }
}
