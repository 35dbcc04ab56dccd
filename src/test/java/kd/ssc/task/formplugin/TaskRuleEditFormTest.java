/*
 * Runs the task-rule edit scenario as stored, then variants made by editing the JSON object from
 * Host.readFile before Host.run. Each variant sets its own events, so only those events run on the
 * changed data. The last test runs a separate flow file and reads the result from Store rather
 * than from the log.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/**
 * Task bill (rule) page: task fields offered by the centre's type, source fields picked from the source bill's field
 * tree, orgs among the centre's, a declined change of the source bill sets the old one back.
 */
class TaskRuleEditFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/task-rule-edit.json";

    @Test
    void fieldsAndOrgsFollowTheCentreAndTheSourceBill() throws Exception {
        // The fieldconfiguration combo lists 10, 11 and 20. A field picked in the tree sets both
        // sourcefieldname and sourcefieldnumber, and the org F7 is filtered to org 201. After the
        // confirm, bindbill is written back to er_dailyloanbill.
        assertEquals(List.of("enable false: number,ssccenter",
                "visible false: noticetipsflex",
                "selectRows entryentity [0]",
                "enable false row 0: fieldconfiguration",
                "comboItems fieldconfiguration: [10=组织, 11=申请人, 20=金额]",
                "showForm task_proptree {\"entityKey\":\"er_dailyloanbill\",\"entityName\":\"Expense claim\",\"fieldconfiguration\":\"11\"} callback sourcefieldnametree",
                "setValue sourcefieldname = Applier",
                "setValue sourcefieldnumber = applier",
                "f7 sscbillorgpar null {} filters [id in [201]]",
                "confirm sourceChanged: 切换来源单据将清除所有任务信息，请确认是否切换？",
                "setValue bindbill = er_dailyloanbill"), Host.runFile(FILE));
    }

    @Test
    void anHrCentreOffersTheBaseTaskFieldsOnlyAndASourceBillIsNeeded() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Business type 2 on the first duty record drops option 20 from the combo, and isneedimage
        // and isneedvoucher are hidden as well.
        s.getJSONObject("data").getJSONArray("ssc_dutymanage").getJSONObject(0).put("sscbusinesstype", "2");
        s.put("events", List.of(List.of("afterBindData")));
        assertEquals(List.of("enable false: number,ssccenter", "visible false: noticetipsflex", "selectRows entryentity [0]",
                "enable false row 0: fieldconfiguration", "comboItems fieldconfiguration: [10=组织, 11=申请人]",
                "visible false: isneedimage,isneedvoucher,noticetipsflex"), Host.run(s));
        // The type-2 change still holds on s here. This run only shows that a missing bindbill
        // stops the sourcefieldname click before anything else is logged.
        s.getJSONObject("model").remove("bindbill");
        s.put("events", List.of(List.of("click", "sourcefieldname")));
        assertEquals(List.of("notification: 请录入来源单据。"), Host.run(s));
    }

    @Test
    void savingAMultiLevelBillGivesEachTaskOnlyItsOwnSuccessors() throws Exception {
        // The log is ignored here. The saved child tasks show the successors: task 11 gets Audit,
        // and task 13 gets an empty string.
        Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/task-rule-edit-flow.json");
        assertEquals("Audit", Store.byId("task_taskbill_child", 11L).getString("nexttasks"));
        assertEquals("", Store.byId("task_taskbill_child", 13L).getString("nexttasks"));
    }
}
