/*
 * Runs the child task scenario in full, then a copy with the parent's bindbill removed and only a
 * click on tasksubject as its event, comparing the ordered log lines.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Task of a task bill (child page): subject shown and picked, options follow the parent's creation mode, priority rows deleted. */
class TaskRuleChildFormTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/task-rule-child.json";

    @Test
    void subjectAndOptionsFollowTheParentBill() throws Exception {
        // The taskoriginal combo lists only codes 1 and 3. Picking a subject writes both its text
        // (Loan {applier}) and its id 72, and deleting with no row chosen gives a notice.
        assertEquals(List.of("setValue tasksubject = Loan {billno}", "enable false: tasktype", "enable false: fieldsetpanelap1",
                "visible false: nexttasks", "comboItems taskoriginal: [1=提交, 3=共享创建]",
                "showForm task_tasksubject {\"entryName\":\"Expense claim\",\"entryNumber\":\"er_dailyloanbill\"} callback bar_save",
                "setValue tasksubject = Loan {applier}", "setValue tasksubjectid = 72", "notification: 请选择要删除的行。"),
                Host.runFile(FILE));
    }

    @Test
    void buttonsNeedTheParentsSourceBill() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // The parent model loses bindbill, and replacing events means only this one click runs.
        s.getJSONObject("parent").getJSONObject("model").remove("bindbill");
        s.put("events", List.of(List.of("click", "tasksubject")));
        // Without a source bill, the click ends in a notice followed by a form action sent to the
        // parent page.
        assertEquals(List.of("notification: 请录入来源单据。", "sendFormAction page-task_rulechild_parent"), Host.run(s));
    }
}
