/*
 * Runs single save validators over scenario files and compares the lines the host reports. Some of
 * these scenarios are shared with the save plug-ins, and setting the plugin key on the parsed JSON
 * runs just one validator over the same data. A validator that finds several faults in one entity
 * joins them into a single error, as the decision-item and quality-check tests show.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Save validators of decision items, quality-check schemes and task rules: each batch has one mistake. */
class SaveValidatorTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/";

    @Test
    void decisionItemValidatorWantsAUniqueNameAndAValue() throws Exception {
        // Entity 2's two faults, a taken name and an empty value, are joined with a semicolon into
        // one error.
        assertEquals(List.of("validation error 2: 该名称已存在；值不能为空", "valid [1]"),
                Host.runFile(DIR + "decision-item-save-validator.json"));
    }

    @Test
    void qualityCheckSchemeValidatorGathersEveryProblemOfAScheme() throws Exception {
        // All five of scheme 2's problems come back in one message; the first three end with a
        // semicolon and a \n\r pair, the fourth with a semicolon alone, so the expected text must
        // match these separators exactly.
        assertEquals(List.of("validation error 2: 该名称已存在；\n\r起始日期不能为空；\n\r结束日期不能为空；\n\r"
                + "质检点分录列表中存在名称（票据齐全）相同的质检点；样本数（单）不能为空或者为0。", "valid [1]"),
                Host.runFile(DIR + "quality-check-scheme-save-validator.json"));
    }

    @Test
    void qualityCheckSchemeOfACustomPeriodWantsItsStartNotAfterItsEnd() throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/opplugin/quality-scheme-validator-dates.json");
        // With its dates as stored, scheme 91 passes.
        assertEquals(List.of("valid [91]"), Host.run(s));
        // Moving the start past the end of the custom period makes the same scheme fail.
        s.getJSONArray("entities").getJSONObject(0).put("startdate", "2026-12-01 00:00:00");
        assertEquals(List.of("validation error 91: 结束日期不能早于起始日期。", "valid []"), Host.run(s));
    }

    @Test
    void userGroupValidatorWantsAUniqueNameAndDistinctEnabledMembers() throws Exception {
        JSONObject s = Host.readFile(DIR + "user-group-save-plugin.json");
        // Runs the validator alone on the save plug-in's scenario, so only validation lines come
        // back and nothing is saved.
        s.put("plugin", "kd.ssc.task.opplugin.UserGroupSaveValidator");
        // One entity can yield several errors, each reported on its own line.
        assertEquals(List.of("validation error 2: 此名称已经存在。", "validation error 2: 用户：张三，已重复，重复数量：1", "valid [1]"),
                Host.run(s));
        // every member disabled
        s.getJSONArray("entities").getJSONObject(0).getJSONArray("entryentity").forEach(r -> ((JSONObject) r).put("usestatus", false));
        // Disabling every member adds an error for group 1 too, so no group is left valid.
        assertEquals(List.of("validation error 1: 请至少启用一名用户组成员。", "validation error 2: 此名称已经存在。",
                "validation error 2: 用户：张三，已重复，重复数量：1", "valid []"), Host.run(s));
    }

    @Test
    void taskRuleValidatorsOnTheirOwn() throws Exception {
        JSONObject s = Host.readFile(DIR + "task-rule-save-plugin.json");
        s.put("plugin", "kd.ssc.task.opplugin.TaskRuleSaveValidatorPlugin");
        // These validators key their errors by bill number, so TB02 appears instead of an id.
        assertEquals(List.of("validation error TB02: 名称已存在。", "valid [1]"), Host.run(s));
        // the second bill turns on "voucher maker" on both of its task types
        s.put("plugin", "kd.ssc.task.opplugin.VoucherHandlerValidator");
        assertEquals(List.of("validation error TB02: 每个业务单据只能开启一个“共享处理人为凭证制证人”参数。", "valid [1]"), Host.run(s));
        // a bill outside its classification's task pool, without the default field rows
        JSONObject bill = s.getJSONArray("entities").getJSONObject(0);
        // Gives bill 1 a source bill outside its classification's task pool and drops its second
        // field row.
        bill.getJSONObject("bindbill_new").put("number", "er_tripreimbursebill");
        bill.getJSONArray("entryentityfield").remove(1);
        s.put("plugin", "kd.ssc.task.opplugin.TaskRuleSaveValidatorPlugin");
        // Both of bill 1's faults come back in one error, joined by a newline, while TB02 keeps
        // its name error.
        assertEquals(List.of("validation error 1: 字段映射分录：缺少系统默认分录，即任务池显示字段为[申请人]的分录。\n"
                + "业务单据的来源单据，未在所选业务单据分类的自定义任务池来源单据范围内。",
                "validation error TB02: 名称已存在。", "valid []"), Host.run(s));
    }
}
