package kd.ssc.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The schedule that gives each auto-synced business bill the organisations delegated to its centre. */
class AutoSynOrgScheduleTest {

    /**
     * Organisation ids in the bill's sscbillorgpar collection, in stored order.
     */
    private static List<Long> orgs(long billId) {
        return Store.byId("task_taskbill", billId).getDynamicObjectCollection("sscbillorgpar").stream()
                .map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
    }

    @Test
    void billsTakeTheirCentresOrganisationsUnlessAnotherBillUsesThem() throws Exception {
        // The old log 1 is deleted first. Only bill 601 is saved, and two new log rows follow.
        assertEquals(List.of("deleted task_synorglog 1", "saved task_taskbill 601", "saved task_synorglog 1000003",
                "saved task_synorglog 1000004", "return execute: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/schedule/auto-syn-org.json"));
        assertEquals(List.of(1001L, 1002L), orgs(601));
        // Company B, delegated to both centres, is already used by the East bill of the same source bill
        assertEquals(List.of(1003L), orgs(602));
        // Log 1000003 has status 1. Log 1000004 has status 2 and records the conflict in
        // stackinfo.
        assertEquals("1", Store.byId("task_synorglog", 1000003L).getString("synstatus"));
        assertEquals("2", Store.byId("task_synorglog", 1000004L).getString("synstatus"));
        // The message names the conflicting centre, bill number, bill name and organisation, and
        // ends with a newline.
        assertEquals("多个业务单据的来源单据（日常报销单）相同时，适用组织范围不能有交集：共享中心（SSC East）下业务单据（编号：TB-1；"
                + "名称：报销单 East）的适用组织已引用核算组织（Company B）。\n",
                Store.byId("task_synorglog", 1000004L).getString("stackinfo"));
    }
}
