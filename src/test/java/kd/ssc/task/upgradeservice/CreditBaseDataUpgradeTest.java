/*
 * Runs two credit upgrade scenarios. After the first, it reads fstatus from four credit tables
 * through DB.queryDataSet on route "fi", the task_creditlevel rows and the task_paramcontrol flag
 * from Store. The second scenario runs the upgrade twice: once with nothing to upgrade, then again
 * after it is marked done.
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
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The credit base data of the other centres marked deleted, the levels of the first centre closed up. */
class CreditBaseDataUpgradeTest {

    /**
     * Runs the named scenario from the upgradeservice folder and returns its log lines.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile("src/test/resources/scenarios/kd/ssc/task/upgradeservice/" + name + ".json");
    }

    /**
     * Gives every row of the table as fid followed directly by fstatus, ordered by fid and joined
     * by commas. For example, fid 31 with status C gives "31C". The try-with-resources block
     * closes the data set.
     */
    private static String statuses(String table) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fi"), "select fid, fstatus from " + table + " order by fid")) {
            for (Row r : ds) {
                rows.add(r.get(0) + r.getString(1));
            }
        }
        return String.join(",", rows);
    }

    @Test
    void otherCentresDataIsDiscarded() throws Exception {
        assertEquals(List.of("saved task_creditlevel 11", "saved task_creditlevel 12", "saved task_creditlevel 13",
                "saved task_creditlevel 21", "saved task_paramcontrol 1",
                "return beforeExecuteSqlWithResult: {\"log\":\"信用基础数据升级成功\",\"success\":true}"), run("upgrade-credit-base-data"));
        // Per table, separated by spaces: in creditfiles 31 stays C and 32 becomes D, both
        // scorelimit rows become D, 51 stays C and 61 becomes D.
        assertEquals("31C,32D 41D,42D 51C 61D", String.join(" ", statuses("t_tk_creditfiles"), statuses("t_tk_creditscorelimit"),
                statuses("t_tk_creditcommrule"), statuses("t_tk_creditbyimage")));
        // Each level as maxvalue with its status appended, in Store order.
        List<String> levels = new ArrayList<>();
        for (DynamicObject level : Store.rows("task_creditlevel")) {
            levels.add(level.getString("maxvalue") + level.getString("status"));
        }
        // The three levels 100, 80 and 60 stay C, while the fourth, a second 100, is marked D.
        assertEquals(List.of("100C", "80C", "60C", "100D"), levels);
        // Row 1 of task_paramcontrol ends with paramvalue "true".
        assertEquals("true", Store.byId("task_paramcontrol", 1L).getString("paramvalue"));
    }

    @Test
    void nothingToUpgradeThenAlreadyDone() throws Exception {
        // Both runs save paramcontrol row 1. Only the log text tells the nothing-to-upgrade run
        // from the already-done run.
        assertEquals(List.of("saved task_paramcontrol 1",
                "return beforeExecuteSqlWithResult: {\"log\":\"没有信用基础数据需要升级。\",\"success\":true}",
                "saved task_paramcontrol 1",
                "return beforeExecuteSqlWithResult: {\"log\":\"信用基础数据已完成升级，不再重复执行\",\"success\":true}"),
                run("upgrade-credit-base-data-nothing"));
    }
}
