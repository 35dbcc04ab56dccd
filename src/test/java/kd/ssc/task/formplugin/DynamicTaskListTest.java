/*
 * Checks the dynamic task list from both sides: how the opener turns its params into a list form,
 * and how the list turns the params it receives into a filter. A single parsed scenario is edited
 * step by step, so each later run inherits the earlier edits.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The dynamic task list: opened from a page with its params, its task filtering the rows, a missing center. */
class DynamicTaskListTest {

    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/";

    @Test
    void openBillListPicksThePoolListAndItsParams() throws Exception {
        // Each of the three openings sends a different set of params and shows a different list:
        // task_pool_ap with bill type, task types and orgs, then task_pool_clsh with one task type
        // id and bill class, then task_dypool with neither.
        assertEquals(List.of("showForm null {\"shownodeid\":\"node1\",\"showsscid\":2,\"showbilltype\":11,"
                + "\"showpooltype\":\"processing\",\"showtype\":\"all\",\"sscType\":\"10\",\"showbillclassid\":[32,33],"
                + "\"PAMAM_ISUSEIMAGE\":true,\"qfilter\":\"\",\"showtasktypes\":[21,22],\"showorg\":[100]} "
                + "list task_pool_ap filters []",
                "return openBillList: page-null",
                "showForm null {\"shownodeid\":\"node1\",\"showsscid\":2,\"showpooltype\":\"completed\",\"showtype\":\"all\","
                + "\"sscType\":\"10\",\"showbillclassid\":[32],\"showtasktypeid\":21,\"PAMAM_ISUSEIMAGE\":true,\"qfilter\":\"\"} "
                + "list task_pool_clsh filters []",
                "return openBillList: page-null",
                "showForm null {\"shownodeid\":\"node1\",\"showsscid\":2,\"showpooltype\":\"completed\",\"showtype\":\"all\","
                + "\"sscType\":\"10\",\"PAMAM_ISUSEIMAGE\":true,\"qfilter\":\"\"} list task_dypool filters []",
                "return openBillList: page-null"), Host.runFile(DIR + "dynamic-task-list-open.json"));
    }

    @Test
    void listShowsTheCenterTasksOfItsPool() throws Exception {
        // The processing pool becomes pooltype 1, and each param becomes one filter term. Only
        // task 1 matches.
        assertEquals(List.of("list filter [sscid = 2, pooltype = 1, billtype = 11, tasktypeid in [21], orgid in [100]]: rows [1]"),
                Host.runFile(DIR + "dynamic-task-list.json"));

        // the completed pool, narrowed by bill classifies and the opener's serialized filter
        JSONObject done = Host.readFile(DIR + "dynamic-task-list.json");
        JSONObject params = done.getJSONObject("params");
        params.put("showpooltype", "completed");
        params.remove("showbilltype");
        params.remove("showtasktypes");
        params.remove("showorg");
        params.put("showbillclassid", new JSONArray(List.of(32)));
        // The opener's filter arrives as serialized JSON and is added as billno like AP%. Bill
        // classes filter on billtype.group, and the completed pool becomes pooltype 2, so only
        // task 2 remains.
        params.put("qfilter", "{\"property\":\"billno\",\"cp\":\"like\",\"value\":\"AP%\",\"nests\":[]}");
        assertEquals(List.of("list filter [sscid = 2, pooltype = 2, billtype.group in [32], billno like AP%]: rows [2]"),
                Host.run(done));

        // opened without its center, the list refuses
        params.remove("showsscid");
        // Without showsscid the list throws instead of showing tasks. The message asks for the
        // centre, step and task type.
        assertEquals(List.of("error: kd.bos.exception.KDBizException: 该查询配置是系统预置，需要传递必录参数：共享任务中心，处理环节，任务类型。不传递参数不能使用。"),
                Host.run(done));
    }
}
