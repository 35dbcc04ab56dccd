package kd.ssc.task.disRebuild.service.impl;

import static kd.ssc.task.disRebuild.DisScenarios.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ssc.task.disRebuild.DisScenarios;
import standin.Host;

/**
 * The match-rule plug-ins of task_matchruleplugin choosing rule, group and user (the group and audit-user
 * plug-ins also in AutoDistributionTest).
 */
class MatchRuleServiceTest {

    /**
     * A return assignment stores matchrule -1, while a rule assignment stores the rule id 501,
     * even when both land on user 8.
     */
    @Test
    void taskReturnGivesABillBackToItsFormerAuditorWhileHeIsOnDuty() throws Exception {
        assertEquals(List.of("workflow updateTaskMessage 5001 users=[8] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000001",
                "workflow updateTaskMessage 5002 users=[8] 一级审批: 共享任务已分配。",
                "saved task_task 2", "saved task_statechange 1000002", "return autoDistribution: null"),
                Host.run(DisScenarios.read("return-to-auditor")));
        // BX-1 back to 8 though 7 has less work; BX-2's former auditor 9 is in no group: the rules decide
        assertEquals("personid=8 matchrule=-1", fields("task_task", 1, "personid", "matchrule"));
        assertEquals("personid=8 matchrule=501", fields("task_task", 2, "personid", "matchrule"));
    }

    /**
     * Unlike the audit tasks, the quality task gets no workflow notice and ends in state 14 rather
     * than 13. orignalperson, spelled as the field is, equals the new personid 8.
     */
    @Test
    void qualityUserKeepsAQualityTaskFromTheAuditorOfItsSourceTask() throws Exception {
        // the sample library is saved by the quality steps after distribution (start, plan end, library state)
        assertEquals(List.of("saved task_task 6", "saved task_qualitysamplelibrary 60", "saved task_qualitysamplelibrary 60",
                "saved task_qualitysamplelibrary 60", "saved task_statechange 1000001", "return autoDistribution: null"),
                Host.run(DisScenarios.read("quality-distribution")));
        assertEquals("personid=8 orignalperson=8 state=14", fields("task_task", 6, "personid", "orignalperson", "state"));
    }

    /**
     * Only tasks 1 and 3 are distributed here. The rule each one took shows in matchrule and
     * usergroup: 502/701 for the small amount, 501/700 for the large one.
     */
    @Test
    void sourceSendsABillToTheFirstRuleWhoseBillFilterItMeets() throws Exception {
        assertEquals(List.of("workflow updateTaskMessage 5001 users=[8] 一级审批: 共享任务已分配。",
                "saved task_task 1", "saved task_statechange 1000001",
                "workflow updateTaskMessage 5003 users=[7] 一级审批: 共享任务已分配。",
                "saved task_task 3", "saved task_statechange 1000002", "return autoDistribution: null"),
                Host.run(DisScenarios.read("source-filter")));
        // amount 500 fails rule R1 (amount >= 1000) and falls to R2; amount 2000 meets R1
        assertEquals("matchrule=502 usergroup=701", fields("task_task", 1, "matchrule", "usergroup"));
        assertEquals("matchrule=501 usergroup=700", fields("task_task", 3, "matchrule", "usergroup"));
    }
}
