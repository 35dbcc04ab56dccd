/*
 * Runs the work-bill save plug-in and checks the form deployment that follows the save. Each valid
 * bill is saved, its form metadata is created or saved again, the bills are saved a second time
 * with their deployed state, and then the bill parameter is written. Without an extension
 * application the plug-in reports an error after the first saves and deploys nothing.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Host;
import standin.Store;

/** Saving work bills deploys their forms in the extension application and marks panels and fields as deployed. */
class WorkBillDefineSavePluginTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/opplugin/sscbillmanger/work-bill-define-save-plugin.json";

    @Test
    void createsNewFormsAndRedeploysKnownOnes() throws Exception {
        // Bill 3 repeats a panel code and is refused; bill 1's new form is saved as 1000007, while
        // bill 2 saves its form F2 again.
        assertEquals(List.of("validation error 3: 面板编码“kdtest_base”重复。", "saved task_workbill 1", "saved task_workbill 2",
                "saved bos_formmeta 1000007", "saved bos_formmeta F2", "saved task_workbill 1", "saved task_workbill 2",
                "saveBillParameter kdtest_leave {\"isviewbill\":true}", "saved bos_billparameter 1000008",
                "result save: success false"), Host.runFile(FILE));
        DynamicObject leave = Store.byId("task_workbill", 1L);
        // After deployment bill 1 holds its entity id and status C, and its panel and field check
        // flags are 1.
        assertEquals(List.of("kdtest_leave", "C", "1", "1"), List.of(leave.getString("entityid"), leave.getString("status"),
                leave.getString("entryentity.pcheckmeta"), leave.getString("entryentity.subentryentity.fcheckmeta")));
        // Bill 2 keeps one panel with one field, and form F2's panels JSON lists just that panel
        // and field.
        DynamicObjectCollection panels = Store.byId("task_workbill", 2L).getDynamicObjectCollection("entryentity");
        assertEquals(1, panels.size());
        assertEquals(1, panels.get(0).getDynamicObjectCollection("subentryentity").size());
        assertEquals("[{\"number\":\"kdtest_main\",\"name\":\"报修信息\",\"paneltype\":\"0\",\"hidden\":false,"
                + "\"fields\":[{\"number\":\"kdtest_place\",\"name\":\"地点\"}]}]", Store.byId("bos_formmeta", "F2").getString("panels"));
    }

    @Test
    void withoutAnExtensionApplicationNothingIsDeployed() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Removes the second application from the portal data, leaving no extension application.
        s.getJSONObject("data").getJSONArray("bos_devportal_bizapp").remove(1);
        assertEquals(List.of("validation error 3: 面板编码“kdtest_base”重复。", "saved task_workbill 1", "saved task_workbill 2",
                "operation error null: 创建扩展应用错误", "result save: success false"), Host.run(s));
        // Bill 1 is saved but gets no entity id.
        assertEquals("", Store.byId("task_workbill", 1L).getString("entityid"));
    }
}
