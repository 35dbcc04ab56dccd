/*
 * Runs the knowledge-area save plug-in and checks, in order, its posts to the AI service, its
 * saves and its assignment steps. A new area is first added to the service, then a question set is
 * created for it, and only after that is the area saved. A known area is updated with its stored
 * AI id. Each area's use range is then refreshed, and the area is assigned from its own center to
 * the others it uses. The second test shows that a known area without an AI id stops the save and
 * leaves a row in the exception log.
 */
package kd.ssc.task.opplugin.smartcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** Saving knowledge areas: each is added to or updated on the AI service, then assigned to its centers. */
class AreaSavePluginTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/opplugin/smartcs/area-save-plugin.json";
    /**
     * Prefix of every line that records a post to the AI service; the path that follows names the
     * call.
     */
    private static final String AI = "http post http://localhost/smartcs-ai/";

    @Test
    void addsNewAreasUpdatesKnownOnesAndAssignsThem() throws Exception {
        // A03 has no name and is dropped; the new area's request carries no id, while the known
        // area sends its AI id 9001.
        assertEquals(List.of("validation error A03: 领域名称不能为空。",
                AI + "area {\"name\":\"差旅政策\",\"number\":\"A01\",\"description\":\"出差与住宿标准\","
                        + "\"useOrgs\":{\"100\":\"华东共享中心\",\"200\":\"华南共享中心\"},\"useRoles\":{\"R1\":\"共享客服\"}}",
                AI + "qa {\"areaId\":1000001,\"name\":\"差旅政策\"}",
                AI + "area {\"name\":\"报销政策\",\"number\":\"A02\",\"description\":\"费用报销\","
                        + "\"useOrgs\":{\"100\":\"华东共享中心\"},\"useRoles\":{},\"id\":9001}",
                "saved som_knowledge_area 1000003", "saved som_knowledge_area 2",
                "refreshBaseDataUseRange som_knowledge_area []",
                "batchAssignWithDetail som_knowledge_area [1000003] from 100 to [200]",
                "refreshBaseDataUseRange som_knowledge_area [200]",
                "batchAssignWithDetail som_knowledge_area [2] from 100 to []",
                "result save: success false"), Host.runFile(FILE));
        // The saved area keeps both ids the AI service returned: 1000001 for the area, 1000002 for
        // its question set.
        DynamicObject added = Store.byId("som_knowledge_area", 1000003L);
        assertEquals(List.of(1000001L, 1000002L), List.of(added.getLong("aiareaid"), added.getLong("aiqaid")));
        // the earlier assignment of area 2 to center 200 is withdrawn; its own center's row stays
        assertEquals(1L, (long) DB.query(DBRoute.of("sys"), "select count(*) from t_tk_scs_areaUseReg",
                rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    @Test
    void aKnownAreaWithoutAnAiIdIsNotSaved() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Setting the known area's AI id to 0 makes its update fail.
        s.getJSONArray("entities").getJSONObject(1).put("aiareaid", 0);
        List<String> out = Host.run(s);
        // The fifth line is the operation error, which refers the user to the exception log.
        assertEquals("operation error null: 操作失败，请联系系统管理员访问“共享客服机器人>异常日志”查看异常报错信息。", out.get(4));
        // The log row is saved just before that error.
        assertEquals("saved som_smartcs_excplog 1000003", out.get(3));
        // The log row holds the failure message and an error state of 1.
        assertEquals("更新领域时，无法获取AI领域ID。", Store.rows("som_smartcs_excplog").get(0).getString("errorinfo"));
        assertEquals("1", Store.rows("som_smartcs_excplog").get(0).getString("errorstate"));
        // The stored area still holds its AI id 9001.
        assertEquals("9001", Store.byId("som_knowledge_area", 2L).getString("aiareaid"));
    }
}
