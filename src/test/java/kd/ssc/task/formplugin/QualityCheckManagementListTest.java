package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/**
 * Quality-check management list: the licence check refuses the open (no licence is installed); behind it the list shows
 * quality tasks only (a team leader's of the groups he leads) and a subject opens the check page of the task's state.
 */
class QualityCheckManagementListTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/quality-check-management.json";

    @Test
    void openIsRefusedByTheLicenceAndQualityTasksOpenTheirCheckPage() throws Exception {
        // The refused licence cancels the open, but the scenario's later events still run. The
        // list filter and the opened check page are therefore checked as well. The page parameters
        // carry the task's own state "14" and the ismanagepage flag.
        assertEquals(List.of("licence check group 501 user 1001: refused", "cancelled: open no licence of group 501 for user 1001",
                "list filter [qualitysamplelibrary > 0] order by taskcreatetime desc,receivetime desc, qualitychecktime desc: rows [5001]",
                "showForm task_quality_docheck {\"taskid\":5001,\"tasktypeid\":7,\"billtypeid\":41,\"billtype\":\"er_dailyloanbill\","
                        + "\"billid\":\"901\",\"billno\":\"LOAN-1\",\"personid\":\"1001\",\"state\":\"14\",\"billnumber\":\"er_dailyloanbill\","
                        + "\"sourcetaskid\":4001,\"isembed\":false,\"sscid\":\"100\",\"sampraryLibId\":\"61\",\"ismanagepage\":\"ismanagepage\"}"),
                Host.runFile(FILE));
    }

    @Test
    void aTeamLeaderSeesTheTasksOfTheGroupsHeLeads() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // The cached centre id takes the team-leader path. "usergroup in []" shows he leads no
        // group here, so the list comes back empty.
        s.put("pageCache", JSONObject.parseObject("{\"CACHE_QUALITYCHECKMANAGEMENT_SSCID\": \"100\"}"));
        s.put("events", List.of(List.of("setFilter")));
        assertEquals(List.of("list filter [qualitysamplelibrary > 0, usergroup != 0, usergroup in []] order by taskcreatetime desc,"
                + "receivetime desc, qualitychecktime desc: rows []"), Host.run(s));
    }
}
