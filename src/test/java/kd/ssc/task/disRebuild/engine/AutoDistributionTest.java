package kd.ssc.task.disRebuild.engine;

import static kd.ssc.task.disRebuild.DisScenarios.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/** Auto distribution of the waiting tasks of a centre by the rules, user groups and workload in the store. */
class AutoDistributionTest {

    @Test
    void givesEachTaskTheLeastLoadedOtherUserOfItsRuleAndMarksTheUnmatchedOne() throws Exception {
        // Task 3 is saved with no workflow message and no state-change row, because it was not
        // assigned.
        assertEquals(List.of("workflow updateTaskMessage 5001 users=[7] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000001",
                "workflow updateTaskMessage 5002 users=[8] 一级审批: 共享任务已分配。",
                "saved task_task 2", "saved task_statechange 1000002",
                "saved task_task 3", "return autoDistribution: null"), Host.run(DisScenarios.read("auto-distribution")));
        // 7 is the least loaded; BX-2 is 7's own bill, so it goes to 8
        assertEquals("personid=7 usergroup=700 matchrule=501 state=13 pooltype=1",
                fields("task_task", 1, "personid", "usergroup", "matchrule", "state", "pooltype"));
        assertEquals("personid=8 state=13", fields("task_task", 2, "personid", "state"));
        // org 301 is in no group entry of the rule: distribution exception with the reason
        assertEquals("state=10 pooltype=0 innermsg=任务BX-3未匹配到处理人：组织匹配失败",
                fields("task_task", 3, "state", "pooltype", "innermsg"));
        // Auto assignment is operation 8 and moves the task from 12 to 13.
        assertEquals("jobid=1 oldjobstate=12 newjobstate=13 operation=8 allocatedpersonid=7",
                fields("task_statechange", 1000001, "jobid", "oldjobstate", "newjobstate", "operation", "allocatedpersonid"));
    }

    @Test
    void appliesARuleOnlyToApplicantsOfTheCreditLevelItAsksFor() throws Exception {
        JSONObject s = DisScenarios.read("auto-distribution");
        JSONObject data = s.getJSONObject("data");
        // The first rule's first bill entry now applies only to applicants with credit level A.
        data.getJSONArray("task_disrule").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0).put("applycreditleveljoson_tag",
                "{\"filterRow\":[{\"fieldName\":\"applycreditlevel.name\",\"compareType\":\"=\",\"value\":[{\"value\":\"A\"}]}]}");
        // Only user 9 has a credit file, with level A and status C.
        data.put("task_creditfiles", JSON.parseArray("[{\"id\":1,\"user\":{\"id\":9},\"status\":\"C\",\"creditlevel\":{\"id\":1,\"name\":\"A\"}}]"));
        Host.run(s);
        // 9's bill BX-1 is distributed; 7 has no credit level, so no rule applies to BX-2
        assertEquals("personid=7 state=13", fields("task_task", 1, "personid", "state"));
        // Without a credit level no rule applies, so the task falls into distribution exception
        // (state 10) with this reason.
        assertEquals("state=10 innermsg=任务BX-2没有适用的分配规则或可分配的用户组。", fields("task_task", 2, "state", "innermsg"));
    }
}
