/*
 * Replays JSON scenarios from one resource directory and compares the output lines each replay
 * records with the expected ones. The batch test checks the whole log of a five-scheme run and
 * then reads the stored scheme and the drawn tasks. The two click tests use one click scenario.
 * The second test edits that scenario in place between its two replays, so the second replay sees
 * both edits.
 */
package kd.ssc.task.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The quality-check scheme batch task and the click handler of its progress page. */
class QualityCheckSchemeBatchTaskTest {
    /**
     * The path ends with a slash, so a base name plus ".json" can be appended directly.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/business/task/";

    /**
     * Takes a base name and returns the parsed scenario, which a test can edit before handing it
     * to Host.run.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void batchTaskRunsEachSchemeAndReportsTheOutcome() throws Exception {
        // Expected order: progress rises by 20 per scheme because there are five (0, 20, 40, 60,
        // 80). Schemes 3 and 4 save nothing. Scheme 5 saves a sample library and then deletes it.
        // The closing customdata counts 2 successes and 3 failures, with one message line per
        // scheme.
        List<String> lines = Host.runFile(DIR + "quality-check-scheme-batch-task.json");
        assertEquals(List.of("progress 0: 开始批量执行质检方案", "progress 0: 开始执行第1/5个质检方案。",
                "executeOperate excutedonothing task_qualitycheckscheme [1] {}", "saved task_qualitysamplelibrary 1000001",
                "saved task_task 1000002", "saved task_task 1000003", "saved task_task 1000004", "saved task_qualitycheckscheme 1",
                "saved task_qualitysamplelibrary 1000001", "progress 20: 开始执行第2/5个质检方案。", "saved task_qualitycheckscheme 2",
                "executeOperate excutedonothing task_qualitycheckscheme [2] {}", "saved task_qualitysamplelibrary 1000006",
                "saved task_task 1000007", "saved task_task 1000008", "saved task_qualitycheckscheme 2",
                "saved task_qualitysamplelibrary 1000006", "progress 40: 开始执行第3/5个质检方案。", "progress 60: 开始执行第4/5个质检方案。",
                "progress 80: 开始执行第5/5个质检方案。", "executeOperate excutedonothing task_qualitycheckscheme [5] {}",
                "saved task_qualitysamplelibrary 1000009", "deleted task_qualitysamplelibrary 1000009",
                "customdata {\"failureCount\":3,\"showMessage\":\"质检方案“报销单抽检”已执行结束，共生成3条质检任务。\\r\\n"
                + "质检方案“差旅单抽检（旧）”已执行结束，共生成2条质检任务。\\r\\n质检方案[付款单抽检（旧）]：执行失败，请联系管理员。\\r\\n"
                + "[借款单抽检]：数据已禁用，无法执行。\\r\\n质检方案[对公报销抽检]：未抽取到质检任务，请重新设置抽检参数。\\r\\n\","
                + "\"successCount\":2}", "return execute: null"), lines);
        // the old single-bill scheme was moved into its bill entry and saved before it ran
        DynamicObject migrated = Store.byId("task_qualitycheckscheme", 2L);
        // Reads the first bill entry, which now holds the bill, sample number and condition of the
        // old single-bill scheme.
        DynamicObject row = migrated.getDynamicObjectCollection("taskbillentry").get(0);
        assertEquals("er_tripreimbursebill", row.getString("multaskbill"));
        assertEquals("2", row.getString("samplenum"));
        assertEquals("报销金额 大于 1000", row.getString("condition"));
        // drawn from finished tasks whose bill exists (not 104) and, for the travel bills, is over 1000 (not 201)
        List<Long> drawn = Store.rows("task_task").stream().map(t -> t.getLong("sourcetaskid")).sorted().collect(Collectors.toList());
        // The ids are sorted, so scheme 1's three draws come first and scheme 2's two draws come
        // last.
        assertEquals(List.of(101L, 102L, 103L), drawn.subList(0, 3));
        // Checks only that both of scheme 2's draws are among 202, 203 and 204, leaving open which
        // two they are.
        assertEquals(2, drawn.subList(3, 5).stream().filter(id -> List.of(202L, 203L, 204L).contains(id)).count());
    }

    @Test
    void clickShowsTheSummaryOfAnEndedTask() throws Exception {
        // The summary message totals the run (2 succeeded, 3 failed) and then shows the first
        // scheme's result line.
        assertEquals(List.of("clearTask true", "message: 质检方案批量执行完成，成功2条，失败3条。\r\n质检方案“报销单抽检”已执行结束，共生成3条质检任务。",
                "return click: null"), Host.runFile(DIR + "quality-check-scheme-batch-task-click.json"));
    }

    @Test
    void clickOpensTheProgressPageOfARunningTask() throws Exception {
        // Loaded separately because the two assertions below replay one object that is edited in
        // between.
        JSONObject s = scenario("quality-check-scheme-batch-task-click");
        // Task T2 is the running task, so the click opens the progress form instead of showing a
        // summary.
        s.getJSONObject("params").put("taskId", "T2");
        // The job info is a JSON string inside JSON, hence the doubled escapes. The close
        // callback's action id is the same name the form is opened with, and an action is then
        // sent to list-page-1.
        assertEquals(List.of("showForm sch_taskprogress {\"ServiceAppId\":\"ssc\",\"sch_clientjobinfo\":\"{\\\"canBackground\\\":false,"
                + "\\\"canStop\\\":false,\\\"caption\\\":\\\"质检方案批量执行进度\\\",\\\"closeCallBack\\\":{\\\"actionId\\\":"
                + "\\\"qualitycheckschemebatchtask\\\"},\\\"jobInfo\\\":{\\\"appId\\\":\\\"ssc\\\",\\\"params\\\":{},"
                + "\\\"runByUserId\\\":0}}\",\"sch_taskid\":\"T2\"} callback qualitycheckschemebatchtask",
                "sendFormAction list-page-1", "return click: null"), Host.run(s));
        // With parentPageId removed, the same click can no longer open the progress page and shows
        // only a message.
        s.getJSONObject("params").remove("parentPageId");
        assertEquals(List.of("message: 任务页面已关闭，无法打开进度界面。", "return click: null"), Host.run(s));
    }
}
