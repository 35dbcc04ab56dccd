package kd.ssc.task.business.boardv2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/**
 * The board's history figures for two centres computed from the task history, and the board read from them. The
 * scenarios are written for December 2026; the test moves them to the current month (the board always shows "now").
 */
class BoardDataTest {

    /**
     * Year and month of the clock when the class loads. The figures row and the paramvalue are
     * matched against it, so a run in March 2027 expects 2027-03.
     */
    private static final String MONTH = new SimpleDateFormat("yyyy-MM").format(new java.util.Date());

    /** The scenario with 2026-12 as the current month, 2026-11 as the month before, 2026 as the current year. */
    private static String scenario(String name) throws Exception {
        // The month before now. March 2027 gives 2027-02, and January 2027 gives 2026-12.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -1);
        String text = new String(Files.readAllBytes(Paths.get("src/test/resources/scenarios/kd/ssc/task/business/boardv2/" + name + ".json")), StandardCharsets.UTF_8);
        // The longer forms match before a bare 2026. With now as March 2027, 2026-12-15 becomes
        // 2027-03-15, 2026-11-05 becomes 2027-02-05, and 2026-06 becomes 2027-06.
        Matcher m = Pattern.compile("2026(-1[12])?").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The replacements hold only digits and '-', so appendReplacement needs no quoting.
            m.appendReplacement(sb, m.group(1) == null ? MONTH.substring(0, 4) : "-12".equals(m.group(1)) ? MONTH
                    : new SimpleDateFormat("yyyy-MM").format(before.getTime()));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * Returns the current month's figures of a centre, or null if there is no row. selectfilter is
     * the centre id followed by yyyy-MM, so centre 100 in March 2027 gives 1002027-03.
     */
    private static String figures(long ssc) {
        for (DynamicObject row : Store.rows("som_task_ssc")) {
            if ((ssc + MONTH).equals(row.getString("selectfilter"))) {
                return String.join(" ", row.getString("aveaging"), row.getString("taskcntall"), row.getString("taskcntdone"),
                        row.getString("billquality"), row.getString("unpass_rate"), row.getString("unqualityratio"), row.getString("autoratio"),
                        row.getString("taskrankjson"), row.getString("notquality_auditor5"), row.getString("unpass_reason5"), row.getString("unpass_org5"));
            }
        }
        return null;
    }

    @Test
    void historyFiguresOfTwoCentres() throws Exception {
        // Months from last January up to now, with MONTH counted from 0. March gives 12 + 2 + 1 =
        // 15.
        int months = 12 + Calendar.getInstance().get(Calendar.MONTH) + 1;
        List<String> expected = new ArrayList<>();
        long id = 1000000;
        // Centre 100 has two groups and centre 200 one. Each centre saves months + 2 som_task_ssc
        // rows, then its groups, and the ids run on from 1000001 across both.
        for (int groups : new int[] {2, 1}) {
            for (int i = 0; i < months + 2; i++) {
                expected.add("saved som_task_ssc " + ++id);
            }
            for (int i = 0; i < groups; i++) {
                expected.add("saved som_task_group " + ++id);
            }
        }
        // The last id goes to the parameter row, whose value must be the current month.
        expected.add("saved task_paramcontrol " + ++id);
        expected.add("return processData: null");
        assertEquals(expected, Host.run(scenario("board-history")));
        // centre 100: 3 finished this month (one sent back, one by the robot), one still open; one of two quality checks failed
        assertEquals("2.7 4 3 66.7 33.3 50.0 33.3 {8:2.0,7:1.0} [{\"id\":7,\"rankValue\":\"100.0\"},{\"id\":8,\"rankValue\":\"0.0\"}]"
                + " [{\"id\":61,\"rankValue\":1}] [{\"id\":1001,\"rankValue\":\"50.0\"},{\"id\":1002,\"rankValue\":\"0.0\"}]", figures(100));
        // Centre 200 has one finished task and no quality check, so unqualityratio is null.
        assertEquals("4.0 1 1 100.0 0.0 null 0.0 {8:1.0} [] [] [{\"id\":2001,\"rankValue\":\"0.0\"}]", figures(200));
        assertEquals(MONTH, Store.byId("task_paramcontrol", id).getString("paramvalue"));
    }

    @Test
    void boardOfTheFirstCentreTheUserMayView() throws Exception {
        List<String> lines = Host.run(scenario("board-data"));
        // Only som_task_credit answers 1 for centre 100, so permBoard holds credit alone.
        assertEquals(List.of("checkPermission som_task_index 47150e89000000ac org 100: 0",
                "checkPermission som_task_waitinfo 47150e89000000ac org 100: 0", "checkPermission som_task_credit 47150e89000000ac org 100: 1"),
                lines.subList(0, 3));
        JSONObject board = JSON.parseObject(lines.get(3).substring("return getDefaultBoard: ".length()));
        assertEquals("100 {\"100\":\"North SSC\",\"200\":\"South SSC\"} [\"credit\"]", board.getString("checkedOrg") + " "
                + board.getString("org") + " " + board.getString("permBoard"));
        JSONObject charts = board.getJSONObject("data");
        // All 31 charts come back, and ten of them are pinned below.
        assertEquals(31, charts.size());
        List<String> shown = new ArrayList<>();
        for (String chart : new String[] {"CHART1001", "CHART1003", "CHART1005", "CHART1006", "CHART2003", "CHART2008", "CHART3002",
            "CHART3004", "CHART3005", "CHART3008"}) {
            shown.add(charts.getJSONObject(chart).getString("xAxis") + charts.getJSONObject(chart).getString("series"));
        }
        assertEquals(List.of("[\"业务审批\",\"影像上传\",\"共享审核\"][{\"data\":[\"24.0\",\"2.0\",\"2.7\"]}]",
                "[\"Li Lei\",\"Han Mei\"][{\"data\":[1.0,2.0],\"name\":\"任务量\"}]",
                "[\"待分配\",\"待处理\",\"暂挂\"][{\"data\":[1,1,1]}]", "[\"暂挂任务占比\"][{\"data\":[\"50.0\"]}]",
                "[\"批退\",\"退扫\",\"智能审核不通过\"][{\"data\":[\"50.0\",\"50.0\",\"0.0\"]}]", "[\"Travel\"][{\"data\":[\"50.0\"]}]",
                "[\"Bills\",\"Images\"][{\"data\":[\"66.7\",\"33.3\"]}]",
                "[\"共享审核任务量\",\"信用扣分任务量\",\"信用扣分任务占比\"][{\"data\":[0,0,\"0.0\"],\"name\":\"当日\"},{\"data\":[3,1,\"33.3\"],\"name\":\"当月\"}]",
                "[\"排名\",\"员工工号\",\"员工姓名\",\"扣分总数\",\"所在公司\"][{\"data\":[1,\"U8\",\"Han Mei\",\"5\",\"Beijing Co\"]}]",
                "[\"排名\",\"组织机构\",\"信用分\"][{\"data\":[1,\"Beijing Co\",\"92.5\"]},{\"data\":[2,\"Tianjin Co\",\"88.0\"]}]"), shown);
        // a centre that is not the user's, on a board the user may view no centre of: no centre, no charts
        assertEquals(List.of("return getDefaultBoard: {\"checkedOrg\":\"0\",\"data\":{},\"org\":{},\"permBoard\":[]}"),
                lines.subList(4, 5));
        // a centre that is not the user's, on a board the user may view: the board of the first centre the user may view
        assertEquals(lines.subList(0, 4), lines.subList(5, lines.size()));
    }
}
