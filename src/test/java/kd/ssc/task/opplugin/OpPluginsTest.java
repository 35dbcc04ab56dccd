package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import standin.Host;
import standin.Store;

/** The operation plug-ins of task bills, task rules, vouchers, work bills and the work calendar. */
class OpPluginsTest {
    private static final String DIR = "src/test/resources/scenarios/b/";

    private static List<String> run(String name) throws Exception {
        return Host.runFile(DIR + name + ".json");
    }

    private static JSONObject scenario(String name) throws Exception {
        return JSON.parseObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(DIR + name + ".json")),
                java.nio.charset.StandardCharsets.UTF_8), Feature.OrderedField);
    }

    @Test
    void effectivePluginSavesTheBillsWhoseOrgsAreFree() throws Exception {
        List<String> lines = run("biz-bil-effective-plugin");
        assertEquals(List.of("saved task_taskbill 1", "saved task_taskbill 2", "result save: success false"),
                lines.subList(1, lines.size()));
        assertNull(Store.byId("task_taskbill", 3L));
    }

    @Test
    void onwayPluginRunsTheOnWayChecks() throws Exception {
        List<String> lines = run("task-rule-onway-plugin");
        assertEquals(3, lines.size());
        assertEquals("result onway: success false", lines.get(2));
    }

    @Test
    void deleteVoucherPluginRunsTheBillsOwnOperation() throws Exception {
        assertEquals(List.of("executeOperate deletevoucher er_dailyreimbursebill [5001] {ignoreValidation=true}",
                "result deletevoucherop: success true, message "), run("task-approve-delete-voucher-plugin"));
        JSONObject s = scenario("task-approve-delete-voucher-plugin");
        s.getJSONObject("params").remove("billid");
        assertEquals(List.of("validation error 71: 删除凭证option参数为空。", "validation error 72: 删除凭证option参数为空。",
                "result deletevoucherop: success false"), Host.run(s));
    }

    @Test
    void saveVoucherPluginPassesTheChosenTemplate() throws Exception {
        assertEquals(List.of("executeOperate generatevoucher er_dailyreimbursebill [5001] "
                + "{ignoreValidation=true, ignorebillstatus=true, tempId={\"useTemp\":[5]}}",
                "result savevoucherop: success true, message "), run("task-approve-save-voucher-plugin"));
    }

    @Test
    void synIscObjectPluginSyncsOnlyDeployedWorkBills() throws Exception {
        assertEquals(List.of("operation error 3: 共享工单未生成单据实体，取消“同步集成对象”操作。",
                "invoke isc.iscb.ISCDataCopyService.syncMetaData [\"erp_ds\",\"ENTITY\",\"wb_expense\"]",
                "invoke isc.iscb.ISCDataCopyService.syncMetaData [\"erp_ds\",\"ENTITY\",\"wb_travel\"]",
                "saved ssc_workbill 1", "saved ssc_workbill 2", "result synchronizeisc: success true"), run("syn-isc-object-plugin"));
    }

    @Test
    void synIscObjectPluginWantsATargetDataSource() throws Exception {
        JSONObject s = scenario("syn-isc-object-plugin");
        s.getJSONArray("entities").getJSONObject(1).remove("target_datas");
        assertEquals("validation error 2: “数据源”不能为空。", Host.run(s).get(0));
    }

    @Test
    void workCalendarSavePluginClearsGetHoliday() throws Exception {
        assertEquals(List.of("saved ssc_workcalendarsetting 1", "saved ssc_workcalendarsetting 2", "result save: success true"),
                run("work-calendar-save-plugin"));
        assertEquals("0", Store.byId("ssc_workcalendarsetting", 2L).getString("getholiday"));
    }
}
