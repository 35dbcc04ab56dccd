/*
 * Each test runs one upgrade service's scenario and then its "-nothing" variant through run(). It
 * reads the resulting tables back with rows(), which queries route "ssc" and renders each result
 * row as its values joined by "|" in select-list order. The expected strings therefore follow each
 * query's column order. Logs are compared whole, so a service's result appears as one "return ..."
 * line.
 */
package kd.ssc.task.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;

/** The seven upgrade services of 003_task, each on rows to upgrade and once with nothing to upgrade. */
class UpgradeServicesTest {

    /**
     * Runs the named scenario from the upgradeservice folder and returns its log lines.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/upgradeservice/" + name + ".json");
    }

    /** The rows the query finds in H2 after the run, each as its values joined by '|'. */
    private static List<String> rows(String sql) {
        // Every result row in query order; an empty result gives an empty list.
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("ssc"), sql)) {
            for (Row r : ds) {
                StringBuilder sb = new StringBuilder();
                // The column count comes from the data set's field list, so the same code serves
                // any select list.
                for (int i = 0; i < ds.fields().size(); i++) {
                    // No separator goes before the first value, and null prints as "null", as in
                    // "5|speed|Speed|100|null".
                    sb.append(i == 0 ? "" : "|").append(r.get(i));
                }
                // The row's joined text is added once all its columns are appended.
                rows.add(sb.toString());
            }
        }
        // The data set is already closed here by the try-with-resources block.
        return rows;
    }

    @Test
    void changeCloudNoticeTellsUsersOfBothApps() throws Exception {
        // The notice goes to users 1, 2 and 3. The nothing variant still sends, with an empty
        // recipient list.
        assertEquals(List.of("sendMessage notice/sysnotice to [1, 2, 3]: 温馨提示",
                "return beforeExecuteSqlWithResult: {\"success\":true}"), run("upgrade-change-cloud-notice"));
        assertEquals(List.of("sendMessage notice/sysnotice to []: 温馨提示", "return beforeExecuteSqlWithResult: {\"success\":true}"),
                run("upgrade-change-cloud-notice-nothing"));
    }

    @Test
    void evaluativeDimensionWritesBothPresetsOnTheSscRoot() throws Exception {
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"评价维度预置数据升级成功。\",\"success\":true}"),
                run("upgrade-evaluative-dimension"));
        // Ordering by fbitindex with nulls first puts existing row 5 ahead of the two presets,
        // which have fixed ids and org 100.
        assertEquals(List.of("5|speed|Speed|100|null", "2119557781294981120|entirety|总体|100|用于单据总体满意度评价",
                "2119559675451056128|ssc_staff|共享中心人员|100|用于对单据的共享处理人员进行评价"),
                rows("select fid, fnumber, fname, forgid, fdescription from t_tk_evaluate_dimension order by fbitindex nulls first"));
        // presets already there: replaced, not doubled
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"评价维度预置数据升级成功。\",\"success\":true}"),
                run("upgrade-evaluative-dimension-nothing"));
        // The count query yields a single one-column row.
        assertEquals(List.of("2"), rows("select count(*) from t_tk_evaluate_dimension"));
    }

    @Test
    void unsatisfiedReasonFallsBackToTheUnitViewRoot() throws Exception {
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"不满意原因预置数据升级成功。\",\"success\":true}"),
                run("upgrade-unsatisfied-reason"));
        // Existing row 7 is kept and the preset "other" is added with its fixed id, both on org
        // 200.
        assertEquals(List.of("7|slow|Slow|200", "2121868488917593088|other|其他|200"),
                rows("select fid, fnumber, fname, forgid from t_tk_unsatisfied_reason order by fid"));
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"不满意原因预置数据升级成功。\",\"success\":true}"),
                run("upgrade-unsatisfied-reason-nothing"));
        // In the nothing scenario the single preset row stays on org 100.
        assertEquals(List.of("2121868488917593088|其他|100"), rows("select fid, fname, forgid from t_tk_unsatisfied_reason"));
    }

    @Test
    void auditOpConfigGetsTwoRowsPerPlainTaskBillAndThreeWithOperation() throws Exception {
        assertEquals(List.of("return afterExecuteSqlWithResult: {\"success\":true}"), run("upgrade-taskbill-auditop-config"));
        // Bills 1 and 2 get seq 1 and 2 with operations 1 and 7 on save. Bill 3 gets a third row,
        // operation 2, and all its rows are on audit.
        assertEquals(List.of("1|1|1|save", "1|2|7|save", "2|1|1|save", "2|2|7|save", "3|1|1|audit", "3|2|2|audit", "3|3|7|audit"),
                rows("select fid, fseq, fsscoperation, fsrcoperationkey from t_tk_billopconfig order by fid, fseq"));
        // After the first run the paramcontrol table holds only otherParam.
        assertEquals(List.of("otherParam"), rows("select fparamname from t_tk_paramcontrol"));
        // a filled target table counts as upgraded: nothing is touched
        assertEquals(List.of("return afterExecuteSqlWithResult: {\"success\":true}"), run("upgrade-taskbill-auditop-config-nothing"));
        // The single existing billopconfig row is left as it was.
        assertEquals(List.of("1"), rows("select count(*) from t_tk_billopconfig"));
        // The paramcontrol table keeps only the row the nothing scenario brought.
        assertEquals(List.of("pendRescanBillOpConfig"), rows("select fparamname from t_tk_paramcontrol"));
    }

    @Test
    void taskBillGroupGivesEachCentreOneDefaultClass() throws Exception {
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"业务单据类型数据升级成功。\",\"success\":true}"),
                run("upgrade-taskbill-group"));
        // Each centre, 100 and 200, has one class numbered default with a zh_CN name row.
        assertEquals(List.of("100|default|默认分类|zh_CN", "200|default|默认分类|zh_CN"), rows("select c.fssccenter, c.fnumber, l.fname, "
                + "l.flocaleid from t_tk_billclassify c join t_tk_billclassify_l l on l.fid = c.fid order by c.fssccenter"));
        // The case expression maps each bill to its class's centre: bills 1 and 2 go to 100 and
        // bill 3 to 200. Bill 4, shown as -1, keeps group 55.
        assertEquals(List.of("1|100", "2|100", "3|200", "4|-1"), rows("select b.fid, case when b.fgroupid = 55 then -1 else "
                + "(select c.fssccenter from t_tk_billclassify c where c.fid = b.fgroupid) end from t_tk_taskmainbill b order by b.fid"));
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"业务单据类型无需要升级的数据。\",\"success\":true}"),
                run("upgrade-taskbill-group-nothing"));
        // No class row is written when there is nothing to upgrade.
        assertEquals(List.of("0"), rows("select count(*) from t_tk_billclassify"));
    }

    @Test
    void newBindBillTakesTheFormNumber() throws Exception {
        // The log reports the field name and an upgrade size of 3.
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"upgrade t_tk_taskmainbill of fbindbill_new is success."
                + "upgrade data size:3\",\"success\":true}"), run("upgrade-taskbill-new-bindbill"));
        // All four bills now hold a form number in fbindbill_new.
        assertEquals(List.of("1|er_dailyreimbursebill", "2|er_dailyreimbursebill", "3|ap_finapbill", "4|cas_paybill"),
                rows("select fid, fbindbill_new from t_tk_taskmainbill order by fid"));
        assertEquals(List.of("return beforeExecuteSqlWithResult: {\"log\":\"no data need upgrade.\",\"success\":true}"),
                run("upgrade-taskbill-new-bindbill-nothing"));
    }

    @Test
    void matchRulePluginFieldFillsOnlyBlankDefaultLanguageTexts() throws Exception {
        assertEquals(List.of("return afterExecuteSqlWithResult: {\"log\":\"“任务分配规则插件”的“说明”字段数据升级完成。\",\"success\":true}"),
                run("upgrade-matchrule-plugin-field"));
        // Rows 11 and 21 get a description, row 12 stays blank and row 31 keeps its text.
        assertEquals(List.of("11|Checks the amount", "12|", "21|Checks the payee", "31|kept"),
                rows("select fpkid, fmark from t_tk_matchruleplugin_l order by fpkid"));
        // Smart model names after the run, by fid.
        assertEquals(List.of("10|Model A", "20|Model B", "30|Named"), rows("select fid, fname from t_tk_smartmodelinit order by fid"));
        assertEquals(List.of("return afterExecuteSqlWithResult: {\"log\":\"“任务分配规则插件”的“说明”字段数据升级完成。\",\"success\":true}"),
                run("upgrade-matchrule-plugin-field-nothing"));
        // In the nothing scenario the German text of row 11 is left unchanged.
        assertEquals(List.of("11|Prüft den Betrag"), rows("select fpkid, fmark from t_tk_matchruleplugin_l"));
        // The named model 30 is also left unchanged.
        assertEquals(List.of("30|Named"), rows("select fid, fname from t_tk_smartmodelinit"));
    }
}
