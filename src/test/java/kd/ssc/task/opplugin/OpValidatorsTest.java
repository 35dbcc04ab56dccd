/*
 * Runs the operation validators over JSON scenario files and compares the lines the host reports
 * for each rejected or warned entity, followed by a final valid line that lists the ids that
 * passed. Most tests run a file as it stands. Others parse it with scenario, change one field and
 * pass the edited object to Host.run, so that one edit turns a passing entity into a failing one.
 * assertEquals compares whole lists, so the expected lines must keep the order the host emits them
 * in.
 */
package kd.ssc.task.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The validators of task bills, task rules, vouchers, achievement, indicators and work bills, each batch with a mistake. */
class OpValidatorsTest {
    /**
     * Every scenario name is resolved under this folder, and run or scenario adds the .json
     * suffix.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/";

    /**
     * Returns every line reported for the named file, so one assertEquals checks the whole output,
     * order included.
     */
    private static List<String> run(String name) throws Exception {
        return Host.runFile(DIR + name + ".json");
    }

    /**
     * Parses the file without running it and returns a JSONObject that a test can edit before
     * handing it to Host.run.
     */
    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    @Test
    void bizBillOrgValidatorRejectsAnOrgAnotherEffectiveBillUses() throws Exception {
        // TB02 uses the same org but is saved as not effective: skipped
        assertEquals(List.of("validation error 3: 多个业务单据的来源单据（日常报销单）相同时，适用组织范围不能有交集：共享中心（华东共享中心）"
                + "下业务单据（编号：TB09；名称：日常报销（华东））的适用组织已引用核算组织（华东公司）。\n", "valid [1, 2]"),
                run("biz-bill-org-validator"));
    }

    @Test
    void deleteVoucherValidatorNeedsAllThreeOptionVariables() throws Exception {
        // Unchanged, both entities pass; the second half shows what happens once one option
        // variable is gone.
        assertEquals(List.of("valid [71, 72]"), run("task-approve-delete-voucher-validator"));
        JSONObject s = scenario("task-approve-delete-voucher-validator");
        // Removing only operatekey from the params fails every entity with the same message,
        // though the other two variables remain.
        s.getJSONObject("params").remove("operatekey");
        assertEquals(List.of("validation error 71: 删除凭证option参数为空。", "validation error 72: 删除凭证option参数为空。", "valid []"),
                Host.run(s));
    }

    @Test
    void saveVoucherValidatorNeedsAllThreeOptionVariables() throws Exception {
        assertEquals(List.of("valid [71, 72]"), run("task-approve-save-voucher-validator"));
        JSONObject s = scenario("task-approve-save-voucher-validator");
        // The template id is set to an empty string rather than removed, and the validator refuses
        // it just as if it were absent.
        s.getJSONObject("params").put("tempid", "");
        assertEquals(List.of("validation error 71: 生成凭证option参数为空。", "validation error 72: 生成凭证option参数为空。", "valid []"),
                Host.run(s));
    }

    @Test
    void querylistpoolDeleteValidatorKeepsSystemPools() throws Exception {
        // Entity 1 is system data and is refused, while 2 and 3 pass.
        assertEquals(List.of("validation error 1: 系统数据不允许删除。", "valid [2, 3]"), run("task-querylistpool-delete-validator"));
    }

    @Test
    void taskRuleChildValidatorWantsOneDefaultPriority() throws Exception {
        // Entity 3 has more than one default priority row.
        assertEquals(List.of("validation error 3: 优先级和时效分录：只能设置一条默认优先级，请检查。", "valid [1, 2]"),
                run("task-rule-child-save-validator"));
    }

    @Test
    void taskRuleChildValidatorWantsShorterTimesForHigherPriorities() throws Exception {
        JSONObject s = scenario("task-rule-child-save-validator");
        // Takes the first priority row of the first rule in the batch.
        JSONObject urgent = s.getJSONArray("entities").getJSONObject(0).getJSONArray("entryentitylevel").getJSONObject(0);
        // With a timeliness of 48.0, a higher priority now allows more time than a lower one, so
        // rule 1 fails as well, while rule 3 keeps its own error.
        urgent.put("timeliness", new java.math.BigDecimal("48.0"));
        assertEquals(List.of("validation error 1: “优先级和时效”分录第1行：优先级越高，设置的时效应该越小。",
                "validation error 3: 优先级和时效分录：只能设置一条默认优先级，请检查。", "valid [2]"), Host.run(s));
    }

    @Test
    void onWayValidatorWantsIneffectiveBillsOfCoveredOrgs() throws Exception {
        // Entity 3 is not an ineffective bill created by the shared center, and entity 4 names an
        // accounting org that no effective workflow-mode bill covers.
        assertEquals(List.of("validation error 3: 请选择“任务创建模式”为“共享中心创建任务”且“失效”的业务单据。",
                "validation error 4: 不存在一个生效状态的业务单据，且任务创建模式为工作流创建任务，适用于核算组织“西部公司”，无法在途生效。"
                        + "请将核算组织配置于对应的共享中心业务单据适用组织范围中。", "valid [1, 2]"),
                run("task-rule-onway-validator"));
    }

    @Test
    void calFactorValidatorWantsACodeStartingWithALetter() throws Exception {
        // Entity 3's code does not start with a letter.
        assertEquals(List.of("validation error 3: 编码必须以英文字母开头，可包含大小写英文字母、数字、下划线。", "valid [1, 2]"),
                run("cal-factor-save-validator"));
    }

    @Test
    void calFactorValidatorChecksTheMappingAndTheJavaPlugin() throws Exception {
        JSONObject s = scenario("cal-factor-save-validator");
        // This mapping has one entry, keyed 1 and pointing at creator, yet entity 1 is still
        // refused with the empty time-parameter mapping error.
        s.getJSONArray("entities").getJSONObject(0).put("fieldmapping", "{\"1\":{\"fieldNumber\":\"creator\"}}");
        JSONObject second = s.getJSONArray("entities").getJSONObject(1);
        // With data source 2 the validator checks the Java plug-in, and java.lang.Object does not
        // implement ICustomAchieveFactorPlugin.
        second.put("datasource", "2");
        second.put("javaplugin", "java.lang.Object");
        // Drops the third entity, whose bad code would add an error of its own, so no entity is
        // left valid.
        s.getJSONArray("entities").remove(2);
        assertEquals(List.of("validation error 1: 绩效考核时间参数映射不能为空。", "validation error 2: 该插件未实现ICustomAchieveFactorPlugin接口。",
                "valid []"), Host.run(s));
    }

    @Test
    void extrapointValidatorKeepsScoresWithinTheTarget() throws Exception {
        // Entity 3's extra points are not below the indicator's maximum score.
        assertEquals(List.of("validation error 3: “加减分值”应小于“指标分值最大值”。", "valid [1, 2]"), run("extrapoint-save-validator"));
    }

    @Test
    void indicatorsGroupValidatorKeepsPresetAndUsedGroups() throws Exception {
        // Group 1 is preset and group 3 still holds indicators, so only group 2 can be deleted.
        assertEquals(List.of("validation error 1: 预置分组不能删除。", "validation error 3: 分组下存在指标，无法删除。", "valid [2]"),
                run("indicators-group-delete-validator"));
    }

    @Test
    void reportSchemeValidatorWantsEnabledIndicators() throws Exception {
        // Scheme 3 refers to a disabled indicator and scheme 4 has none chosen.
        assertEquals(List.of("validation error 3: “退单率”指标已禁用。", "validation error 4: 请选择“指标”。", "valid [1, 2]"),
                run("report-scheme-save-validator"));
    }

    @Test
    void genIscObjectValidatorWantsANameAndWarnsOfAnOverwrite() throws Exception {
        // A warning does not stop an entity: 2 is warned of an overwrite yet listed as valid,
        // while 3 has no name and is not.
        assertEquals(List.of("validation warning 2: 源对象已经生成，继续则覆盖原有源对象内容。", "validation error 3: “名称”不允许为空。\n",
                "valid [1, 2]"), run("gen-isc-object-validator"));
    }

    @Test
    void genIscObjectValidatorRejectsASecondObjectOfTheSameSource() throws Exception {
        JSONObject s = scenario("gen-isc-object-validator");
        // Pointing entity 1 at a source that already has an integration object adds an error for
        // it, leaving only entity 2 valid.
        s.getJSONArray("entities").getJSONObject(0).put("source_number", "wb_travel");
        assertEquals(List.of("validation error 1: 选择的数据源已存在集成对象“wb_travel”。", "validation warning 2: 源对象已经生成，继续则覆盖原有源对象内容。",
                "validation error 3: “名称”不允许为空。\n", "valid [2]"), Host.run(s));
    }
}
