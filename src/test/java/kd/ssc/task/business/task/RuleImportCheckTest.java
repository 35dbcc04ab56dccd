package kd.ssc.task.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The checks of a task-rule import row: a good row passes each, a row with the usual mistakes is cancelled with their messages. */
class RuleImportCheckTest {

    @Test
    void goodRowPassesAndMistakesCancel() throws Exception {
        // The first six returns come from the good row. checkTaskBill returns false when it
        // cancels; the other checks return null either way. One row's three mistakes (number,
        // name, retired bindbill field) are joined into a single cancel message.
        assertEquals(List.of("return checkTaskBill: true", "return checkTaskType: null", "return checkFieldEntity: null",
                "return checkTaskBillClassify: null", "return checkTaskPool: null", "return checkOrg4Ssc: null",
                "import row cancelled: BB-00：该编号已存在 Daily reimbursement：该名称已存在 标识为“bindbill”的字段已废弃，请使用新的导入模板并填写来源单据字段“bindbill_new”。",
                "return checkTaskBill: false",
                "import row cancelled: T03：“任务属性”不能是质检任务。", "return checkTaskType: null",
                "import row cancelled: 单据字段名称或编码“payee”不存在于源单据中。", "return checkFieldEntity: null",
                "import row cancelled: 只有在叶子节点分类下，才能新增业务单据。", "return checkTaskBillClassify: null",
                // 1002 is delegated to the centre but holds none of its duties (10)
                "import row cancelled: 组织范围中编号为“1002”的组织未委托该共享中心或委托状态异常，请检查共享职责管理委托关系。",
                "return checkOrg4Ssc: null",
                // T02 and T04 are each other's pre-task
                "import row cancelled: T04：前置任务存在循环依赖。", "return checkTaskType: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/business/task/rule-import-check.json"));
    }
}
