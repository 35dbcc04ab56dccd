/*
 * Tests image upload and rescan for tasks by running scenarios and then reading rows back from
 * Store. The upload scenario marks two tasks as having images, records one state change, and sends
 * the workflow messages; the second test moves one task first and gives it another bill type, and
 * the messages stay the same. The rescan scenario views a photo and marks and unmarks a bill image
 * for rescan, while a disabled image configuration turns the view into a notification and the
 * rescan into an error.
 */
package kd.ssc.task.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Images uploaded for tasks (TaskUploadImage) and marked for rescan (SscImageServiceHelper). */
class TaskUploadImageTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/image/";

    @Test
    void uploadedImagesMakeTasksReadyAndTellTheWorkflow() throws Exception {
        assertEquals(List.of("saved task_statechange 1000001", "saved task_task 101", "saved task_task 102",
                "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务待分配。",
                "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务待分配。",
                "return updateTaskInfo: null", "return updateTaskInfo: null"), Host.runFile(DIR + "image-upload.json"));
        DynamicObject waiting = Store.byId("task_task", 101L);
        DynamicObject rescanned = Store.byId("task_task", 102L);
        // Task 101 ends with imageok 1 and state 12, keeping 11 in oldtaskstate, while task 102
        // ends in state 7, pool type 1, with 2 as its old state.
        assertEquals("1|12|0|11", String.join("|", waiting.getString("imageok"), waiting.getString("state"),
                waiting.getString("pooltype"), waiting.getString("oldtaskstate")));
        assertEquals("1|7|1|2", String.join("|", rescanned.getString("imageok"), rescanned.getString("state"),
                rescanned.getString("pooltype"), rescanned.getString("oldtaskstate")));
        DynamicObject change = Store.byId("task_statechange", 1000001L);
        // Only task 102 gets a state-change row, from state 2 to 7, matching its oldtaskstate and
        // new state above.
        assertEquals("102|2|7|16", String.join("|", change.getString("jobid"), change.getString("oldjobstate"),
                change.getString("newjobstate"), change.getString("operation")));
    }

    @Test
    void aBillTypeWithNoExternalErpLeavesTheNextTasksToTellTheWorkflow() throws Exception {
        JSONObject s = Host.readFile(DIR + "image-upload.json");
        // Bill type 12 is added as a task_taskbill row holding only an id and a name.
        s.getJSONObject("data").getJSONArray("task_taskbill").add(new JSONObject(Map.of("id", 12, "name", "付款申请单")));
        JSONArray tasks = s.getJSONObject("data").getJSONArray("task_task");
        // the rescanned task, now of a bill type with no external ERP, comes first
        tasks.add(0, ((JSONObject) tasks.remove(1)).fluentPut("billtype", new JSONObject(Map.of("id", 12))));
        assertEquals(List.of("saved task_statechange 1000001", "saved task_task 102", "saved task_task 101",
                "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务待分配。",
                "workflow updateTaskMessage 9001 users=[] 一级审批: 共享任务待分配。",
                "return updateTaskInfo: null", "return updateTaskInfo: null"), Host.run(s));
    }

    @Test
    void viewAndRescanNeedAnEnabledImageSystem() throws Exception {
        assertEquals(List.of("viewPhoto bill 3000000001 image IMG-0001",
                "open url: http://localhost/image/view?imageNo=IMG-0001&user=7", "return viewphoto: null",
                "saved task_billimagemap 91", "return rescan: null",
                "saved task_billimagemap 91", "return cancelrescan: null"), Host.runFile(DIR + "image-rescan.json"));
        // needimagescan is 0 again because cancelrescan ran after rescan on the same row 91.
        assertEquals("0", Store.byId("task_billimagemap", 91L).getString("needimagescan"));
        JSONObject s = Host.readFile(DIR + "image-rescan.json");
        // Setting enable to B on the first image configuration makes the scenario report all
        // configurations disabled.
        s.getJSONObject("data").getJSONArray("bas_imageconfig").getJSONObject(0).put("enable", "B");
        assertEquals(List.of("notification: 影像系统配置全部被禁用，请联系管理员启用相应的影像系统配置。", "return viewphoto: null",
                "error: kd.bos.exception.KDBizException: 无启用的影像系统。"), Host.run(s));
    }
}
