/*
 * Covers a set of small task forms, each driven by its own scenario file in DIR. These are the
 * back-up tab, error page, distribution mode, query-list pool, work group, template-group tree,
 * bill-attribute config, voucher template choice, panel form and condition editor. Most tests
 * first run the stored file and then edit a loaded copy to reach a second branch. scenario loads a
 * file by its bare name, and last keeps only the tail lines that matter when earlier lines are not
 * the point.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class TaskFormsFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/";

    /**
     * Builds the path from DIR, the bare name and the .json suffix.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    /**
     * Returns the last n lines as a subList view; an n larger than the list size makes the start
     * index negative and throws.
     */
    private static List<String> last(List<String> lines, int n) {
        return lines.subList(lines.size() - n, lines.size());
    }

    @Test
    void backUpTabHidesOnlyOnTheExactFlag() throws Exception {
        assertEquals(List.of("visible false: autodecisionpage", "hidePanel auditsplitcontainer up true"),
            Host.runFile(DIR + "backup-tabshow.json"));

        JSONObject other = scenario("backup-tabshow");
        // With hide-bigdata set to TRUE instead, nothing is hidden and no line is produced.
        other.put("pageCache", JSON.parseObject("{\"hide-bigdata\": \"TRUE\"}"));
        assertEquals(List.of(), Host.run(other));
    }

    @Test
    void errorPageShowsItsText() throws Exception {
        assertEquals(List.of("setValue textareafield = 无用户组的组长权限或当前应用下共享职责管理的共享中心类型与用户授予的组织权限不一致，请联系系统管理员。"),
            Host.runFile(DIR + "task-errorpage.json"));
    }

    @Test
    void disModeTakesTheCenterFromTheOpenerAndNoneLeavesIt() throws Exception {
        assertEquals(List.of("setValue scenter = 100"), Host.runFile(DIR + "dismode-edit.json"));

        JSONObject blank = scenario("dismode-edit");
        // An sscId made of one space leaves scenter unset, so no line is produced.
        blank.getJSONObject("params").put("sscId", " ");
        assertEquals(List.of(), Host.run(blank));
    }

    @Test
    void queryListPoolFillsTheMainEntityOfEachPickedListAndNullWithoutListMetadata() throws Exception {
        // Each picked query list gets its main entity; querylisth has no list metadata, so
        // mainqueryh becomes null.
        assertEquals(List.of("enable false: number,bill_new,querylist,querylisth", "setValue mainquery = task_task",
            "setValue mainqueryh = null"), Host.runFile(DIR + "querylist-pool-edit.json"));
    }

    @Test
    void workGroupLimitsThePickerAndRefusesAGroupOfAnotherWorkGroup() throws Exception {
        // The group picker leaves out groups 21 and 22, and the save is cancelled because Auditors
        // is already referenced by Team East.
        assertEquals(List.of("setValue createorg = 100",
            "f7 usergroup task_usergroup {} filters [createorg = 100, id not in [21, 22]]",
            "notification: 用户组“\"Auditors\"”已被工作组“\"Team East\"”引用。", "cancelled: operation save"),
            Host.runFile(DIR + "work-group.json"));

        JSONObject noOrg = scenario("work-group");
        // Clearing params leaves createorg null, so the user-group picker is refused until a
        // centre is chosen.
        noOrg.getJSONObject("params").clear();
        noOrg.put("events", JSON.parseArray("[[\"beforeBindData\"], [\"beforeF7Select\", \"usergroup\", 1]]"));
        assertEquals(List.of("setValue createorg = null", "notification: 请先选择共享中心。", "cancelled: beforeF7Select usergroup"),
            Host.run(noOrg));
    }

    @Test
    void templateGroupMovesANodeAfterConfirmationAndRefusesTheRoot() throws Exception {
        assertEquals(List.of("confirm TREENODEDRAGGED_ACTION: 是否调整业务单据分类级次？", "saved task_billclassify 3",
            "refreshTreeNode 1 filter [ssccenter = 100]"), Host.runFile(DIR + "template-group-tree.json"));
        // Node 3 ends with long number 01.03, full name Expense.Loan, level 2 and parent 1. Both
        // the number and the name are rebuilt along the new path.
        assertEquals("01.03 Expense.Loan 2 1", String.join(" ", Store.byId("task_billclassify", 3L).getString("longnumber"),
            Store.byId("task_billclassify", 3L).getString("fullname"), Store.byId("task_billclassify", 3L).getString("level"),
            Store.byId("task_billclassify", 3L).getString("parent")));

        JSONObject root = scenario("template-group-tree");
        root.put("events", JSON.parseArray("[[\"treeNodeDragged\", \"8609760E-EF83-4775-A9FF-CCDEC7C0B689\", \"\", \"1\"],"
            + " [\"beforeItemClick\", \"new\"]]"));
        // Each of the two events gets its own refusal. The drag gets a message, while new is
        // cancelled in beforeItemClick because bills may only be added under leaf categories.
        assertEquals(List.of("message: 根节点不支持拖拽。", "notification: 只能在叶子节点分类下新增业务单据。",
            "cancelled: beforeItemClick toolbarap"), Host.run(root));
    }

    @Test
    void templateGroupMoveRenumbersTheChildrenOfTheMovedNode() throws Exception {
        JSONObject nested = scenario("template-group-tree");
        nested.put("events", JSON.parseArray("[[\"treeNodeDragged\", \"1\", \"8609760E-EF83-4775-A9FF-CCDEC7C0B689\", \"3\"],"
            + " [\"confirmCallBack\", \"TREENODEDRAGGED_ACTION\", \"Yes\"]]"));
        // The lines are not checked here; only the stored node is.
        Host.run(nested);
        // Node 2, below the moved node, changes too: long number 03.01.02, full name
        // Loan.Expense.Travel, level 3.
        assertEquals("03.01.02 Loan.Expense.Travel 3", String.join(" ", Store.byId("task_billclassify", 2L).getString("longnumber"),
            Store.byId("task_billclassify", 2L).getString("fullname"), Store.byId("task_billclassify", 2L).getString("level")));
    }

    @Test
    void billAttributeConfigListsTheControlsAndReturnsTheChoices() throws Exception {
        List<String> lines = Host.runFile(DIR + "bill-attribute-config.json");
        // The count fixes how many control lines come before the returned value, and the two lines
        // after that are checked next.
        assertEquals(36, lines.size());
        // jsonvalue is a JSON string inside the outer JSON, hence the double escaping. showvalue
        // lists only the controls whose hide and qualitytaskhide differ: Description (true, false)
        // and Toolbar.Submit (false, true). Toolbar.Unsubmit is left out because both of its flags
        // are true.
        assertEquals(List.of("returnDataToParent {\"jsonvalue\":\"[{\\\"modify\\\":false,\\\"hide\\\":true,\\\"ctrlaptype\\\":\\\"field\\\","
            + "\\\"qualitytaskhide\\\":false,\\\"ctrlapname\\\":\\\"Description\\\",\\\"ctrlapnumber\\\":\\\"description\\\"},"
            + "{\\\"modify\\\":false,\\\"hide\\\":true,\\\"ctrlaptype\\\":\\\"BarItemAp\\\",\\\"qualitytaskhide\\\":true,"
            + "\\\"ctrlapname\\\":\\\"Toolbar.Unsubmit\\\",\\\"ctrlapnumber\\\":\\\"tbmain.bar_unsubmit\\\",\\\"opkey\\\":\\\"unsubmit\\\"},"
            + "{\\\"modify\\\":false,\\\"hide\\\":false,\\\"ctrlaptype\\\":\\\"BarItemAp\\\",\\\"qualitytaskhide\\\":true,"
            + "\\\"ctrlapname\\\":\\\"Toolbar.Submit\\\",\\\"ctrlapnumber\\\":\\\"tbmain.bar_submit\\\",\\\"opkey\\\":\\\"submit\\\"}]\","
            + "\"showvalue\":\"Description:审单任务隐藏,质检任务显示;Toolbar.Submit:审单任务显示,质检任务隐藏;\"}", "close"),
            last(lines, 2));

        JSONObject noBill = scenario("bill-attribute-config");
        // Without entityNumber, afterCreateNewData alone produces no line.
        noBill.getJSONObject("params").remove("entityNumber");
        noBill.put("events", JSON.parseArray("[[\"afterCreateNewData\"]]"));
        assertEquals(List.of(), Host.run(noBill));
    }

    @Test
    void voucherTemplateOfTheCurrentRowGoesBackAndNoSelectionIsRefused() throws Exception {
        List<String> lines = Host.runFile(DIR + "voucher-select-template.json");
        // The entry grid is cleared and rebuilt with two rows before the first row's number is set
        // to T01.
        assertEquals(List.of("deleteEntryData entryentity", "newEntryRows entryentity 2", "setValue entryentity[0].number = T01"),
            lines.subList(0, 3));
        // The template id 72 goes back together with the bill id and bill number, and the form
        // closes.
        assertEquals(List.of("returnDataToParent {\"billid\":\"5001\",\"billnumber\":\"er_dailyreimbursebill\",\"tempid\":72}",
            "close"), last(lines, 2));

        JSONObject none = scenario("voucher-select-template");
        JSONArray events = none.getJSONArray("events");
        // With the second event removed, the run ends in the notice asking for one voucher
        // template.
        events.remove(1);
        assertEquals(List.of("notification: 请选择一条凭证模板。"), last(Host.run(none), 1));
    }

    @Test
    void panelNumberIsAmendedAndCheckedAndADuplicateIsRefused() throws Exception {
        // number first reads kd_amounts and is later set to kd_amountlines, the value the returned
        // panel carries. number and paneltype are disabled once filled.
        assertEquals(List.of("setValue paneltype = 1", "setValue name = Amounts", "setValue number = kd_amounts",
            "setValue hidden = false", "enable false: number", "enable false: paneltype", "setValue number = kd_amountlines",
            "returnDataToParent task_panel{number=kd_amountlines, name=Amounts, paneltype=1, hidden=false}", "close"),
            Host.runFile(DIR + "panel-form.json"));

        JSONObject duplicate = scenario("panel-form");
        // Putting Payees in the second event makes the number kd_payees, which the form refuses as
        // a duplicate.
        duplicate.getJSONArray("events").getJSONArray(1).set(2, "Payees");
        assertEquals(List.of("setValue number = kd_payees", "notification: 面板编号重复。"), last(Host.run(duplicate), 2));
    }

    @Test
    void conditionEditorShowsTheSavedFilterAndAPlainFilterOfACommonField() throws Exception {
        // Each saved row is shown with logic 0 and its value wrapped in a value array.
        assertEquals(List.of("filterGrid ffiltergrid = {\"filterRow\":[{\"compareType\":\">\",\"fieldName\":\"amount\",\"logic\":\"0\","
            + "\"value\":[{\"value\":\"100\"}]},{\"compareType\":\"=\",\"fieldName\":\"billtype\",\"logic\":\"0\","
            + "\"value\":[{\"value\":\"A\"}]}]}"), Host.runFile(DIR + "ssc-condition-edit.json"));

        JSONObject plain = scenario("ssc-condition-edit");
        // A row without a value gets an empty value array and logic 0.
        plain.getJSONObject("params").put("formula", "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\"<\"}]}");
        assertEquals(List.of("filterGrid ffiltergrid = {\"filterRow\":[{\"compareType\":\"<\",\"fieldName\":\"amount\",\"logic\":\"0\","
            + "\"value\":[]}]}"), Host.run(plain));

        // An empty formula produces no filterGrid line.
        plain.getJSONObject("params").put("formula", "");
        assertEquals(List.of(), Host.run(plain));
    }
}
