package kd.ssc.task.userworkload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The workload page: the members of the centre's groups with their open tasks, and the tasks handed to the one chosen. */
class UserWorkLoadTest {

    @Test
    void showsEachMembersWorkloadAndHandsTheTasksToTheChosenOne() throws Exception {
        // The three lines a list refresh gives when nobody is offered.
        List<String> empty = List.of("list refresh billlistap", "list billlistap rows []", "list clearSelection billlistap");
        List<String> expected = new java.util.ArrayList<>(List.of("setValue minegroupleader = false"));
        // two tasks and no "include users without permission": nobody is offered
        expected.addAll(empty);
        // The group-leader switch is hidden.
        expected.add("visible false: minegroupleader");
        expected.addAll(empty);
        // With the switch set again, the list shows the members with their open tasks.
        expected.addAll(List.of("setValue minegroupleader = false", "list refresh billlistap",
                // the disabled user 9 is left out; Li has one open task, Zhang two
                "list billlistap rows [number=G10 workload=1 entryentity.userfield=8 workstatus=false, "
                        + "number=G10 workload=2 entryentity.userfield=7 workstatus=false]",
                "list clearSelection billlistap",
                "notification: 请选择一位任务分配人员。",
                "saved task_task 2000000005001", "saved task_task 2000000005002", "saved task_statechange 1000001",
                "saved task_statechange 1000002",
                "returnDataToParent {\"digest\":\"共2条任务，分配成功2条，失败0条。\",\"totalTaskCount\":2,\"totalSuccessCount\":2}", "close"));
        // Each task saves its task row before the state changes, and the dialog returns totals and
        // closes.
        assertEquals(expected, Host.runFile("src/test/resources/scenarios/kd/ssc/task/userworkload/user-workload.json"));
        for (long id : new long[] {2000000005001L, 2000000005002L}) {
            DynamicObject task = Store.byId("task_task", id);
            // Both tasks go to user 8 in group 10, with pooltype 1.
            assertEquals(List.of(8L, 10L, "1"), List.of(task.getLong("personid"), task.getLong("usergroup"), task.getString("pooltype")));
        }
    }
}
