package kd.ssc.task.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The voucher tab of a task bill: operation texts shown, statistics control, the rule and operation pickers. */
class TaskbillVoucherTest {

    /**
     * Row 1 first shows one text, then setting its statistics control to 1 clears both operation
     * fields. The picker opens with operation 2 and every choice. Its answer '1,3,' keeps the
     * trailing comma in taskhandleshow and becomes two texts.
     */
    @Test
    void showsTheOperationsAndTakesThePickersAnswer() throws Exception {
        // code 9 has no text; the rule picker needs the parent's source bill, which is empty
        assertEquals(List.of("visible true: flexpanelap7", "visible true: isvoucherhandler", "visible true: isdelvoucher",
                "setValue entryentityvoucher[0].taskhandleshowtext = 预览凭证,查看凭证,生成凭证,删除凭证",
                "setValue entryentityvoucher[1].taskhandleshowtext = 查看凭证",
                "setValue entryentityvoucher[1].voucherstatctrl = 1", "setValue entryentityvoucher[1].taskhandleshow = ",
                "setValue entryentityvoucher[1].taskhandleshowtext = ", "setValue entryentityvoucher[1].taskhandleshow = ",
                "error notification: 请填写来源单据。",
                "showForm task_taskhandleshow {\"voucheroperation\":\"2\",\"chooseoperations\":\"1,2,3,4,\"} callback taskhandleshow",
                "setValue entryentityvoucher[0].taskhandleshow = 1,3,", "setValue entryentityvoucher[0].taskhandleshowtext = 预览凭证,生成凭证"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/voucher/taskbill-voucher.json"));
    }
}
