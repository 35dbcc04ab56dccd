package kd.ssc.task.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The voucher panel of the approval page (and its older copy): buttons by the task bill's set-up, permissions, no voucher yet. */
class VoucherApproveTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/voucher/";

    /**
     * All four buttons are hidden first, then the task type's three are shown. Each operation
     * checks its own permission against org 100, and a refused one is cancelled under its
     * operation key.
     */
    @Test
    void theTaskTypesButtonsShowAndEachOperationIsChecked() throws Exception {
        // delete: permitted but the bill has no voucher; preview: no permission; save: permitted, no template set-up
        assertEquals(List.of("visible false: viewvoucherbtn,checkvoucherbtn,savevoucherbtn,deletevoucherbtn",
                "visible true: checkvoucherbtn,savevoucherbtn,deletevoucherbtn",
                "checkPermission task_task /LSMQBAL/70Y org 100: 1", "notification: 单据不存在关联凭证。", "cancelled: operation deletevoucherop",
                "checkPermission task_task 2IRART47A/E6 org 100: 0", "error notification: 您没有“我的任务”的“预览凭证”的权限。",
                "cancelled: operation viewvoucherop", "checkPermission task_task /LRTO/JV2TYZ org 100: 1", "notification: 单据不存在关联凭证。"),
                Host.runFile(DIR + "task-voucher-approve.json"));
    }

    /**
     * Here a refused click is cancelled at the toolbar's beforeItemClick. Generatevoucher runs on
     * bill 501 with validation and bill status ignored, and the bill still has no voucher after
     * it.
     */
    @Test
    void theOlderPanelGeneratesTheVoucherItself() throws Exception {
        assertEquals(List.of("visible false: viewvoucherbtn,checkvoucherbtn,savevoucherbtn,deletevoucherbtn",
                "visible true: checkvoucherbtn,savevoucherbtn,deletevoucherbtn",
                "checkPermission task_task 2IRART47A/E6 org 100: 0", "error notification: 您没有“我的任务”的“预览凭证”的权限。",
                "cancelled: beforeItemClick toolbarap", "notification: 单据不存在关联凭证。",
                "executeOperate generatevoucher er_dailyreimbursebill [501] {ignoreValidation=true, ignorebillstatus=true}",
                "notification: 单据不存在关联凭证。"), Host.runFile(DIR + "backup-voucher-approve.json"));
    }
}
