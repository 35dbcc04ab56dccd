/*
 * Checks the plug-in that syncs a business bill's applicable organizations with those delegated to
 * its sharing center, and its validator on its own. orgs reads the organization ids of a bill's
 * sscbillorgpar entries from Store. Bill 2 clashes with another bill of the same source bill, so
 * only bill 1 is saved, with orgs 10 and 20, and the result reports failure.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Syncing a business bill's applicable organizations with those delegated to its sharing center. */
class BizBillSynOrgPluginTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/opplugin/biz-bill-syn-org-plugin.json";
    /**
     * CLASH is the expected validation message for bill 2, including its trailing newline.
     */
    private static final String CLASH = "多个业务单据的来源单据（差旅报销单）相同时，适用组织范围不能有交集：共享中心（华南共享中心）"
            + "下业务单据（编号：TB09；名称：差旅报销（华南））的适用组织已引用核算组织（华南公司）。\n";

    private static List<Long> orgs(long billId) {
        return Store.byId("task_taskbill", billId).getDynamicObjectCollection("sscbillorgpar").stream()
                .map((DynamicObject row) -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Test
    void syncsTheBillsWhoseDelegatedOrgsNoOtherBillUses() throws Exception {
        assertEquals(List.of("validation error 2: " + CLASH, "saved task_taskbill 1", "result synorg: success false"),
                Host.runFile(FILE));
        assertEquals(List.of(10L, 20L), orgs(1));
        assertEquals(List.of(), orgs(2));
    }

    @Test
    void validatorOnItsOwn() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.put("plugin", "kd.ssc.task.opplugin.BizBillSynOrgValidator");
        // Run alone, the validator reports the same clash and passes only bill 1.
        assertEquals(List.of("validation error 2: " + CLASH, "valid [1]"), Host.run(s));
    }

    @Test
    void aCenterWithoutDelegationSyncsNothing() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Without delegation data both bills fail validation, nothing is saved, and bill 1 keeps
        // only org 10.
        s.getJSONObject("data").remove("bos_org_delegaterelation");
        assertEquals(List.of("validation error 1: 共享中心委托关系未设置，同步失败。", "validation error 2: 共享中心委托关系未设置，同步失败。",
                "result synorg: success false"),
                Host.run(s));
        assertEquals(List.of(10L), orgs(1));
    }
}
