/*
 * Drives the quality-check scheme list by replaying scenario files through Host and comparing the
 * lines it returns. The first test runs the stored scenario whole. The second edits one loaded
 * scenario in place and reruns it three times, so each edit carries into the next run. The third
 * uses another scenario in which the centre in the filter changes.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/**
 * Quality-check scheme list: the licence check refuses the open (no licence is installed); the list's events behind it
 * show bills, run schemes as a job, delete only enabled schemes without busy sample libraries.
 */
class QualityCheckSchemeListTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/quality-check-scheme-list.json";

    @Test
    void openIsRefusedByTheLicenceAndTheListWorksBehindIt() throws Exception {
        // The refused licence check comes first, yet the list, job, enable and delete lines still
        // follow it, so the remaining events run after the cancelled open. Scheme B is stored
        // disabled, which is why the delete error names it.
        assertEquals(List.of("licence check group 501 user 1001: refused",
                "cancelled: open no licence of group 501 for user 1001",
                "filter container newFilter false",
                "list filter [] order by createtime desc: rows [51, 52]",
                "list data [{enable=true, id=51, name=Scheme A, ssccenter=100, taskbill=taskbill 41, taskbillname=Expense}, {enable=false, id=52, name=Scheme B, ssccenter=100, taskbillentry=[taskbillentry{multaskbill=multaskbill{id=41, name=Expense}}, taskbillentry{multaskbill=multaskbill{id=42, name=Loan}}], taskbillname=Expense;Loan}]",
                "column operate shows 查看质检样本库",
                "confirm btnimplement: “立即执行”将产生质检任务，请确认执行？",
                "cancelled: operation excutedonothing",
                "enable false: implement",
                "job dispatch 质检方案批量执行进度: kd.ssc.task.business.task.QualityCheckSchemeBatchTask {\"selectedIds\":[51,52]} callback qualityCheckSchemeBatchTaskCloseBack",
                "enable true: implement",
                "invokeOperation refresh",
                "confirm deletescheme: 确认删除当前记录？删除后无法恢复。",
                "error notification: Scheme B：数据为禁用状态，不能删除。",
                "filter f7 taskbill.id {\"showDisabledCheckbox\":false} filters [ssccenter = 100]",
                "showForm bos_list {\"ssccenterid\":100,\"checkschemeid\":\"51\",\"source\":\"checkscheme\"} list task_qualitysamplelibrary filters []"), Host.runFile(FILE));
    }

    @Test
    void deletionStopsAtBusySampleLibrariesAndRemovesWaitingOnes() throws Exception {
        JSONObject s = Host.readFile(FILE);
        JSONObject data = s.getJSONObject("data");
        // Enabling Scheme B removes the disabled-scheme refusal, so the delete confirmation now
        // reaches the sample-library check.
        data.getJSONArray("task_qualitycheckscheme").getJSONObject(1).put("enable", true);
        // L1 of Scheme A has state 1 and L2 of Scheme B has state 0. Only L1's scheme name and
        // number appear in the refusal that follows.
        data.put("task_qualitysamplelibrary", JSONArray.parseArray("[{\"id\": 61, \"number\": \"L1\", \"checkscheme\": {\"id\": 51, \"name\": \"Scheme A\"}, "
                + "\"state\": \"1\"}, {\"id\": 62, \"number\": \"L2\", \"checkscheme\": {\"id\": 52, \"name\": \"Scheme B\"}, \"state\": \"0\"}]"));
        // Task 91 points at library 62, so it is deleted together with that library once the check
        // passes.
        data.put("task_task", JSONArray.parseArray("[{\"id\": 91, \"qualitysamplelibrary\": 62, \"qualitystate\": \"0\"}]"));
        s.put("events", List.of(List.of("confirmCallBack", "deletescheme", "Yes")));
        assertEquals(List.of("error notification: 质检方案名称“Scheme A”生成的编号为“L1”的样本库没有“待分配”的质检任务,不允许删除。"), Host.run(s));
        // Dropping L1 leaves only library 62, so the same events now delete both schemes, library
        // 62 and its task 91, then refresh.
        data.getJSONArray("task_qualitysamplelibrary").remove(0);
        assertEquals(List.of("deleted task_qualitycheckscheme 51", "deleted task_qualitycheckscheme 52",
                "deleted task_qualitysamplelibrary 62", "deleted task_task 91", "success notification: 质检方案删除成功。",
                "invokeOperation refresh"), Host.run(s));
        // With an empty selection, excutedonothing is cancelled right after the prompt to choose
        // data.
        s.put("selected", List.of());
        s.put("events", List.of(List.of("beforeDoOperation", "excutedonothing")));
        assertEquals(List.of("notification: 请选择要执行的数据。", "cancelled: operation excutedonothing"), Host.run(s));
    }

    @Test
    void switchingTheCentreInTheFilterLimitsTheBillsToTheNewCentre() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/quality-check-scheme-list-switch.json");
        // Only the last line is compared: the taskbill picker's filter uses the new centre, 301,
        // in place of the 100 seen in the other scenario.
        assertEquals("filter f7 taskbill.id {\"showDisabledCheckbox\":false} filters [ssccenter = 301]", lines.get(lines.size() - 1));
    }
}
