/*
 * Runs the invoice-maintenance list scenario and a variant that views images. Recheck saves one
 * image-queue record per selected invoice, then publishes each record to the invoice queue in the
 * same order. After that it notifies, refreshes the list and clears the selection.
 */
package kd.ssc.task.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Invoice maintenance list: newest first, one image viewed at a time, rechecked invoices queued and published. */
class InvoiceMaintainListTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/invoice-maintain.json";

    @Test
    void recheckQueuesEverySelectedInvoice() throws Exception {
        // Rows are listed newest first by modify time and then create time. The image click asks
        // for a single row. Recheck saves queue records 1000001 and 1000002 and publishes them as
        // messages 1000003 and 1000004.
        assertEquals(List.of("filter container newFilter false",
                "list filter [] order by modifytime desc,createtime desc: rows [2, 1]",
                "notification: 请选择一条数据。",
                "saved task_imagequeue 1000001", "saved task_imagequeue 1000002",
                "publish bos/kd.bos.invoice.service.invoice_queue 1000003: 1000001",
                "publish bos/kd.bos.invoice.service.invoice_queue 1000004: 1000002",
                "notification: 您选择的发票记录已经进入发票识别系统影像队列进行重新识别。",
                "list refresh", "list clearSelection billlistap"), Host.runFile(FILE));
    }

    @Test
    void imageOfOneInvoiceOpensUnlessItHasNone() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.put("selected", List.of(1));
        s.put("events", List.of(List.of("afterDoOperation", "tblimage"), List.of("afterDoOperation", "tblimage", false)));
        // With one invoice selected that has an image, the photo viewer runs for IMG-1 and user
        // 1001, and then its URL is opened.
        assertEquals(List.of("viewPhoto image IMG-1 user 1001", "open url: http://localhost/image/view?imageNo=IMG-1&user=1001"),
                Host.run(s));
        // With imagenumber removed, the same click asks for an image upload. With no selection at
        // all, it asks for data first.
        s.getJSONObject("data").getJSONArray("task_invoicemaintain").getJSONObject(0).remove("imagenumber");
        assertEquals(List.of("notification: 单据无影像，请先上传影像。"), Host.run(s));
        s.put("selected", List.of());
        assertEquals(List.of("notification: 请选择要执行的数据。"), Host.run(s));
    }
}
