/*
 * Feeds org-root change events to OrgRootChangeServicePlugin through Host and compares the
 * returned lines. Each handleEvent result is JSON with its keys in alphabetical order, so the
 * expected strings must keep that order.
 */
package kd.ssc.task.orgchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class OrgRootChangeServicePluginTest {

    @Test
    void reportsNonPrivateBaseDataOfTheOldRootAndNothingWithoutResetRootBlock() throws Exception {
        // Old root 100 moves to 200. Event 88 gets status W and lists the one user group still
        // kept by the old root. Event 89 carries no reset-root block and comes back with its
        // eventId alone.
        assertEquals(List.of("changeRootOrgBdUp 100 -> 200",
                "return handleEvent: {\"changeRecordId\":501,\"checkResult\":\"存在根组织维护的非私有基础资料。\",\"checkStatus\":\"W\","
                        + "\"details\":[{\"dataId\":11,\"description\":\"UG-01\",\"entityNumber\":\"task_usergroup\"}],\"eventId\":88}",
                "return handleEvent: {\"eventId\":89}"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/orgchange/org-root-change.json"));
    }

    @Test
    void emptyViewListPassesAndMissingRootIdIsReportedAsWarning() throws Exception {
        String views = "[{\"viewid\":\"15\",\"oldrootid\":100}]";
        // The variables value is itself a JSON string: the first event escapes it by hand, and the
        // second has JSON.toJSONString quote the built text.
        List<String> lines = Host.run("{\"plugin\":\"kd.ssc.task.orgchange.OrgRootChangeServicePlugin\",\"events\":["
                + "[\"handleEvent\",{\"variables\":\"{\\\"base_orgchange_resetroot\\\":{\\\"changerecordid\\\":\\\"5\\\",\\\"synviews\\\":[]}}\"}],"
                + "[\"handleEvent\",{\"variables\":" + com.alibaba.fastjson.JSON.toJSONString(
                        "{\"base_orgchange_resetroot\":{\"changerecordid\":\"6\",\"synviews\":" + views + "}}") + "}]]}");
        // An empty synviews list passes with status P, and the record id "5" comes back as the
        // number 5.
        assertEquals("return handleEvent: {\"changeRecordId\":5,\"checkResult\":\"通过\",\"checkStatus\":\"P\"}", lines.get(0));
        // Only the start and end of the warning are pinned, so the failure reason between them may
        // vary.
        assertTrue(lines.get(1).startsWith("return handleEvent: {\"changeRecordId\":6,\"checkResult\":\"重置根组织升级过程中出现失败，失败原因："));
        assertTrue(lines.get(1).endsWith("\"checkStatus\":\"W\"}"));
    }
}
