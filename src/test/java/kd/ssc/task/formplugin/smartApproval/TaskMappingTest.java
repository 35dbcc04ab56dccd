/*
 * Checks the task mapping settings form, which maps each bill field source to a field of a chosen
 * bill type and saves the result as task_mapping_basefield. The defaults helper builds the lines
 * that rebuild the second grid. The stored helper builds the four lines that put one stored
 * mapping on a row, and the tests assemble their expected logs from both. The first test also
 * reads the saved record back through Store to check which rows were kept. The other tests edit
 * the scenario's data and events before running it.
 */
package kd.ssc.task.formplugin.smartApproval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class TaskMappingTest {

    private static final String SCENARIO = "src/test/resources/scenarios/kd/ssc/task/formplugin/smartApproval/task-mapping.json";

    /**
     * Each entry is the shown source name and its number separated by one space. The order of the
     * entries is the row order of the grid.
     */
    private static final String[] SOURCES = {"单据类型 fbilltypeid", "单据实体 frecordtype", "申请组织 forgid", "共享中心 fsscid",
        "单据创建人 fcreatorid", "处理人 fuser", "费用类型 ffeetype", "信用等级 fcreditlevel", "组织形态 forgpatternid", "用户类型 fusertype",
        "退单原因 withdrawal", "违规规则 breakrule", "退回操作 operation", "任务状态 fstate", "单据金额 famount", "币别 fcurrency",
        "公司 fcompanyid", "部门 fdeptid", "申请人 fapplierid", "业务日期 fbizdate", "创建时间 fcreatetime", "提交时间 fsubmittime",
        "优先级 fpriority", "附件数 fattachcount", "影像数 fimagecount", "付款方式 fpaymode", "收款人 fpayee", "项目 fproject",
        "成本中心 fcostcenter", "合同 fcontract", "事由 fdescription"};

    /** The second grid rebuilt: 31 field sources, the first three mapped ("1"), the rest unmapped ("0"). */
    private static List<String> defaults() {
        List<String> lines = new ArrayList<>(List.of("deleteEntryData subentryentity", "newEntryRows subentryentity 3"));
        for (int i = 0; i < SOURCES.length; i++) {
            // Rows are created in two batches: 3 before the loop and 28 just before index 3 is
            // set. Since 3 + 28 = 31, the length of SOURCES, changing that length also means
            // changing the 28.
            if (i == 3) {
                lines.add("newEntryRows subentryentity 28");
            }
            String[] s = SOURCES[i].split(" ");
            lines.add("setValue subentryentity[" + i + "].billfieldsource = " + s[0]);
            lines.add("setValue subentryentity[" + i + "].billfieldsourcenumber = " + s[1]);
            lines.add("setValue subentryentity[" + i + "].mappedtype = " + (i < 3 ? "1" : "0"));
        }
        return lines;
    }

    /**
     * Lines that place one stored mapping on a row: the source name, mapped type 1, then the
     * mapped field name and number. Callers pass the text null where the stored mapping has no
     * field.
     */
    private static List<String> stored(int row, String source, String field, String number) {
        return List.of("setValue subentryentity[" + row + "].billfieldsource = " + source, "setValue subentryentity[" + row + "].mappedtype = 1",
            "setValue subentryentity[" + row + "].mappedfield = " + field, "setValue subentryentity[" + row + "].mappedfieldnumber = " + number);
    }

    @Test
    void opensWithStoredMappingsPicksFieldSavesSwitchesRowAndDeletes() throws Exception {
        // Opening checks the permission, which answers 1. The grid defaults follow, then the first
        // stored bill type row is selected and its four mappings are shown, of which only row 3,
        // the sharing centre, carries a field.
        List<String> expected = new ArrayList<>(List.of("checkPermission task_algri_mode 20ERIR9=UVN2 org 0: 1"));
        expected.addAll(defaults());
        expected.add("selectRows entryentity [0]");
        expected.addAll(stored(0, "单据类型", "null", "null"));
        expected.addAll(stored(1, "单据实体", "null", "null"));
        expected.addAll(stored(2, "申请组织", "null", "null"));
        expected.addAll(stored(3, "共享中心", "Company", "company"));
        // The property tree then opens for the expense type row, and its answer fills row 6. The
        // bill type picker filters out ids 501 and 502. A save is recorded, followed by a success
        // notification and then the save confirmation text.
        expected.addAll(List.of(
            "showForm task_proptree {\"entityKey\":\"er_tripreimbursebill\",\"entityName\":\"Trip reimbursement\",\"includeEntity\":\"includeEntity\",\"fieldconfiguration\":\"费用类型\"} callback mappedfieldnametree",
            "setValue subentryentity[6].mappedfield = Expense item",
            "setValue subentryentity[6].mappedfieldnumber = expenseitem",
            "f7 billtype bos_entityobject {} filters [modeltype = BillFormModel and (id not in [501, 502])]",
            "saved task_mapping_basefield 1",
            "success notification: 单据类型“Trip reimbursement”映射配置保存成功。",
            "confirm saveOperator: 确认保存单据类型“Trip reimbursement”？"));
        // Switching to the second record rebuilds the grid and shows its single stored mapping,
        // which is then deleted.
        expected.addAll(defaults());
        expected.addAll(stored(0, "单据类型", "null", "null"));
        expected.addAll(List.of("deleted task_mapping_basefield 2", "success notification: “单据类型”删除成功。"));
        assertEquals(expected, Host.runFile(SCENARIO));
        // only the mapped rows are kept, the picked field among them
        DynamicObject saved = Store.byId("task_mapping_basefield", 1L);
        // Each kept row is written as its source number, with =field added when it is mapped.
        // These are the three rows mapped by default plus the two that were given a field.
        assertEquals("fbilltypeid,frecordtype,forgid,fsscid=company,ffeetype=expenseitem", saved.getDynamicObjectCollection("entryentity")
            .stream().map(r -> r.getString("billfieldsourcenumber") + (r.get("mappedfieldnumber") == null ? "" : "=" + r.get("mappedfieldnumber")))
            .collect(Collectors.joining(",")));
        assertEquals(9001L, saved.getLong("flagid"));
        // Record 2 was deleted, so the saved record is the only stored row left.
        assertEquals(1, Store.rows("task_mapping_basefield").size());
    }

    @Test
    void nothingStoredTellsToAddBillTypeAndWithoutPermissionRefusesToOpen() throws Exception {
        JSONObject s = Host.readFile(SCENARIO);
        // With no stored mapping the grid still gets its defaults, clicking the mapped field asks
        // for a bill type first, and saving reports that the bill type is empty.
        s.getJSONObject("data").remove("task_mapping_basefield");
        s.put("events", JSON.parseArray("[[\"afterCreateNewData\"], [\"click\", \"mappedfield\"], [\"beforeDoOperation\", \"donothing_save\"]]"));
        List<String> expected = new ArrayList<>(defaults());
        expected.addAll(List.of("notification: 请先新增一个“单据类型”。", "notification: “单据类型”不能为空。"));
        assertEquals(expected, Host.run(s));

        // Without the user permission data the check answers 0, and opening is cancelled with the
        // no-permission message.
        s.getJSONObject("data").remove("perm_userperm");
        s.put("events", JSON.parseArray("[[\"preOpenForm\"]]"));
        assertEquals(List.of("checkPermission task_algri_mode 20ERIR9=UVN2 org 0: 0",
            "cancelled: open 无“AI算法管理”的“前往配置”权限，请联系管理员。"), Host.run(s));
    }

    @Test
    void storedMappingIsShownOnTheRowOfItsSourceField() throws Exception {
        JSONObject s = Host.readFile(SCENARIO);
        // A fifth stored row for the expense type source lands on grid row 6, the index of
        // ffeetype in SOURCES. That is why the last four lines are its stored mapping.
        s.getJSONObject("data").getJSONArray("task_mapping_basefield").getJSONObject(0).getJSONArray("entryentity").add(JSON.parseObject(
            "{\"billfieldsource\": \"费用类型\", \"billfieldsourcenumber\": \"ffeetype\", \"mappedtype\": \"1\", \"mappedfield\": \"Expense item\", \"mappedfieldnumber\": \"expenseitem\"}"));
        s.put("events", JSON.parseArray("[[\"afterCreateNewData\"]]"));
        List<String> lines = Host.run(s);
        assertEquals(stored(6, "费用类型", "Expense item", "expenseitem"), lines.subList(lines.size() - 4, lines.size()));
    }
}
