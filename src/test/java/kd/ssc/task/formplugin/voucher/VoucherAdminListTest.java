package kd.ssc.task.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The task administration list with voucher columns: each task's bill vouchers, numbers and states joined. */
class VoucherAdminListTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/voucher/voucher-admin-list.json";

    /**
     * Several vouchers of one bill are joined with ';', in the same order in voucherno and
     * voucherstat.
     */
    @Test
    void eachTaskShowsItsBillsVouchers() throws Exception {
        // one call per bill type with its bills; bill 502 has no voucher and keeps the columns empty
        assertEquals(List.of("invoke fi.ai.DapQueryDataService.getVoucherInfofromBill [\"er_dailyreimbursebill\",[501,502]]",
                "invoke fi.ai.DapQueryDataService.getVoucherInfofromBill [\"er_tripreimbursebill\",[601]]",
                "list data [{billid=501, billtype=billtype 3, id=1, voucherno=V-801;V-802, voucherstat=A;C}, "
                        + "{billid=502, billtype=billtype 3, id=2}, {billid=601, billtype=billtype 4, id=3, voucherno=V-803, voucherstat=B}]"),
                Host.runFile(FILE));
    }

    @Test
    void withoutTheVoucherEntitiesTheListIsLeftAsItIs() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Index 1 of bos_formmeta holds the voucher entities in this scenario. Without it no
        // service is called and nothing is logged, not even the list data.
        s.getJSONObject("data").getJSONArray("bos_formmeta").remove(1);
        assertEquals(List.of(), Host.run(s));
    }
}
