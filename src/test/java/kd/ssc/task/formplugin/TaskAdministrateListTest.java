/*
 * Runs the admin-list scenario to pause, cancel a pause, reassign and reprioritise selected tasks.
 * Each action first shows a permission check on task_administrate for org 2. It then either opens
 * a form or calls ITaskService, and the saves of the task and a task_statechange row follow.
 * Successful runs end with a notice, a cleared selection and a list refresh. Each test reloads the
 * file, so its edits do not carry into another test.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class TaskAdministrateListTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/admin-list.json";

    @Test
    void theListShowsTheCentresTasksAndPendsTheSelectedOnesThroughTheTaskMicroservice() throws Exception {
        // Tasks are handled in the order 3002, then 3001. Each pend call is followed by its own
        // task save and state-change save, so record ids 1000001 and 1000002 follow that same
        // order.
        assertEquals(List.of("list filter [expirestate <> -100 and (qualitysamplelibrary = 0) and (state != 20)]: rows [1900000000000003001, 1900000000000003002, 1900000000000003003]",
            "checkPermission task_administrate 18Z1U27R59D+ org 2: 1",
            "showForm task_pendingreasonsel {\"sscid\":\"2\"} callback task_taskpause",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":1900000000000003002}]",
            "saved task_task 1900000000000003002", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"reason\":\"Waiting for the invoice\",\"taskId\":1900000000000003001}]",
            "saved task_task 1900000000000003001", "saved task_statechange 1000002",
            "success notification: 暂挂成功。", "list clearSelection billlistap", "list refresh billlistap"), Host.runFile(FILE));
        // The saved tasks are read back from Store, and both paused tasks now hold state 0.
        assertEquals(List.of("0", "0"), List.of(Store.byId("task_task", 1900000000000003001L).getString("state"), Store.byId("task_task", 1900000000000003002L).getString("state")));

        JSONObject none = Host.readFile(FILE);
        // An empty selection stops admin_pause at the notification, before any permission check or
        // reason form.
        none.put("selected", List.of());
        none.put("events", JSON.parseArray("[[\"itemClick\", \"admin_pause\"]]"));
        assertEquals(List.of("notification: 请选择要执行的数据。"), Host.run(none));
    }

    @Test
    void cancellingThePendGoesThroughTheTaskMicroserviceAndReassigningOpensTheWorkload() throws Exception {
        JSONObject cancel = Host.readFile(FILE);
        // Every task starts at state 0, the value the pause test leaves, before the cancel-pause
        // action runs.
        cancel.getJSONObject("data").getJSONArray("task_task").forEach(t -> ((JSONObject) t).put("state", "0"));
        cancel.put("events", JSON.parseArray("[[\"itemClick\", \"admin_cancelpause\"]]"));
        assertEquals(List.of("checkPermission task_administrate 18Z1VTWRE65W org 2: 1",
            "invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":1900000000000003002}]",
            "saved task_task 1900000000000003002", "saved task_statechange 1000001",
            "invoke ssc.task.ITaskService.taskApproveByCancelPend [{\"currentPersonId\":1001,\"origin\":\"list\",\"taskId\":1900000000000003001}]",
            "saved task_task 1900000000000003001", "saved task_statechange 1000002",
            "success notification: 取消暂挂成功。", "list clearSelection billlistap", "list refresh billlistap"), Host.run(cancel));

        JSONObject reassign = Host.readFile(FILE);
        reassign.put("events", JSON.parseArray("[[\"itemClick\", \"admin_redistribution\"]]"));
        // taskdis lists 3002 before 3001, while task2Index gives 3001 row 0 and 3002 row 1.
        // taskdisParameters, orgIDList and sscs each hold one entry per task in taskdis order.
        assertEquals(List.of("checkPermission task_administrate 16G+3Q55J2QA org 2: 1",
            "showForm task_userworkload_new {\"operation\":\"admin_redistribution\",\"taskdis\":[1900000000000003002,1900000000000003001],\"task2Index\":{1900000000000003001:0,1900000000000003002:1},"
                + "\"taskdisParameters\":[\"701,801\",\"701,801\"],\"orgIDList\":[null,null],\"sscs\":[\"2\",\"2\"],\"identity\":\"sysadmin\","
                + "\"ismergerows\":false} callback admin_redistribution"), Host.run(reassign));
    }

    @Test
    void rePrioritisingGoesThroughTheTaskMicroservice() throws Exception {
        // The scenario's task ids are 64-bit as the host makes them, so the ids the list caches as JSON come back as Longs.
        JSONObject prio = Host.readFile(FILE);
        // Closing the level picker with primary key 3 makes 3 the targetLevelId of the priority
        // call.
        prio.put("events", JSON.parseArray("[['itemClick', 'admin_modifypriority'], ['closedCallBack', 'task_modifypriority', [{'primaryKeyValue': 3}]]]"));
        // Unlike pause and cancel, the priority change makes one call for both tasks. So both task
        // saves come before both state-change saves.
        assertEquals(List.of("checkPermission task_administrate 18Z1RNEVY8S7 org 2: 1",
            "showForm bos_listf7 {} callback task_modifypriority list task_tasklevel filters [id in [2, 3] and (enable = 1)]",
            "invoke ssc.task.ITaskService.taskModifyPriority [{\"adjustSource\":\"2\",\"currentPersonId\":1001,\"targetLevelId\":3,"
                + "\"taskIdList\":[1900000000000003002,1900000000000003001]}]",
            "saved task_task 1900000000000003001", "saved task_task 1900000000000003002",
            "saved task_statechange 1000001", "saved task_statechange 1000002",
            "success notification: 任务优先级修改成功。", "list clearSelection billlistap", "list refresh billlistap"), Host.run(prio));
        // tasklevelid reads back as the Long 3, the key picked in the closed callback.
        assertEquals(3L, Store.byId("task_task", 1900000000000003002L).get("tasklevelid"));
    }
}
