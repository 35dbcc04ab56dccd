/*
 * Runs one scenario per operation plug-in and compares the reported lines, sometimes then reading
 * Store or rerunning an edited scenario to reach a validation path. run executes a named scenario
 * file, and scenario loads it for editing first. In several scenarios a failed entity is skipped
 * while the others are still saved or processed, and the result line then reports success false.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** The operation plug-ins of task bills, task rules, vouchers, work bills and the work calendar. */
class OpPluginsTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/";

    private static List<String> run(String name) throws Exception {
        return Host.runFile(DIR + name + ".json");
    }

    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void effectivePluginSavesTheBillsWhoseOrgsAreFree() throws Exception {
        assertEquals(List.of("validation error 3: 多个业务单据的来源单据（日常报销单）相同时，适用组织范围不能有交集：共享中心（华东共享中心）"
                + "下业务单据（编号：TB09；名称：日常报销（华东））的适用组织已引用核算组织（华东公司）。\n",
                "saved task_taskbill 1", "saved task_taskbill 2", "result save: success false"), run("biz-bil-effective-plugin"));
        // Store has no row for bill 3, whose validation failed.
        assertNull(Store.byId("task_taskbill", 3L));
    }

    @Test
    void onwayPluginRunsTheOnWayChecks() throws Exception {
        assertEquals(List.of("validation error 3: 请选择“任务创建模式”为“共享中心创建任务”且“失效”的业务单据。",
                "validation error 4: 不存在一个生效状态的业务单据，且任务创建模式为工作流创建任务，适用于核算组织“西部公司”，无法在途生效。"
                + "请将核算组织配置于对应的共享中心业务单据适用组织范围中。", "result onway: success false"), run("task-rule-onway-plugin"));
    }

    @Test
    void deleteVoucherPluginRunsTheBillsOwnOperation() throws Exception {
        assertEquals(List.of("executeOperate deletevoucher er_dailyreimbursebill [5001] {ignoreValidation=true}",
                "result deletevoucherop: success true, message "), run("task-approve-delete-voucher-plugin"));
        JSONObject s = scenario("task-approve-delete-voucher-plugin");
        // Without billid both entities 71 and 72 fail with the empty-option message and no
        // operation runs.
        s.getJSONObject("params").remove("billid");
        assertEquals(List.of("validation error 71: 删除凭证option参数为空。", "validation error 72: 删除凭证option参数为空。",
                "result deletevoucherop: success false"), Host.run(s));
    }

    @Test
    void saveVoucherPluginPassesTheChosenTemplate() throws Exception {
        // The voucher is generated with ignoreValidation and ignorebillstatus set and the chosen
        // template passed as tempId, here template 5.
        assertEquals(List.of("executeOperate generatevoucher er_dailyreimbursebill [5001] "
                + "{ignoreValidation=true, ignorebillstatus=true, tempId={\"useTemp\":[5]}}",
                "result savevoucherop: success true, message "), run("task-approve-save-voucher-plugin"));
        JSONObject s = scenario("task-approve-save-voucher-plugin");
        // An empty tempid fails both entities, as a missing billid does when deleting.
        s.getJSONObject("params").put("tempid", "");
        assertEquals(List.of("validation error 71: 生成凭证option参数为空。", "validation error 72: 生成凭证option参数为空。",
                "result savevoucherop: success false"), Host.run(s));
    }

    @Test
    void synIscObjectPluginSyncsOnlyDeployedWorkBills() throws Exception {
        // Entity 3 has no bill entity, so it is cancelled with an operation error and only the
        // other two are synced and saved.
        assertEquals(List.of("operation error 3: 共享工单未生成单据实体，取消“同步集成对象”操作。",
                "invoke isc.iscb.ISCDataCopyService.syncMetaData [\"erp_ds\",\"ENTITY\",\"wb_expense\"]",
                "invoke isc.iscb.ISCDataCopyService.syncMetaData [\"erp_ds\",\"ENTITY\",\"wb_travel\"]",
                "saved ssc_workbill 1", "saved ssc_workbill 2", "result synchronizeisc: success true"), run("syn-isc-object-plugin"));
    }

    @Test
    void synIscObjectPluginWantsATargetDataSource() throws Exception {
        JSONObject s = scenario("syn-isc-object-plugin");
        // Removing target_datas from the second entity fails its validation, so only entity 1 is
        // synced and saved.
        s.getJSONArray("entities").getJSONObject(1).remove("target_datas");
        assertEquals(List.of("validation error 2: “数据源”不能为空。", "operation error 3: 共享工单未生成单据实体，取消“同步集成对象”操作。",
                "invoke isc.iscb.ISCDataCopyService.syncMetaData [\"erp_ds\",\"ENTITY\",\"wb_expense\"]",
                "saved ssc_workbill 1", "result synchronizeisc: success false"), Host.run(s));
    }

    @Test
    void workCalendarSavePluginClearsGetHoliday() throws Exception {
        assertEquals(List.of("saved ssc_workcalendarsetting 1", "saved ssc_workcalendarsetting 2", "result save: success true"),
                run("work-calendar-save-plugin"));
        // Setting 2 is stored with getholiday 0 once the plug-in has cleared it.
        assertEquals("0", Store.byId("ssc_workcalendarsetting", 2L).getString("getholiday"));
    }
}
