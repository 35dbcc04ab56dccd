/*
 * Runs the knowledge-question save and delete plug-ins and checks, in order, the requests they
 * post to the AI service, their saves and deletes, and the exception log rows. Saving posts each
 * question with the AI ids of its area, subject and question set, and a known question also sends
 * its own id; with robot use turned off, the question is deleted there instead. Deleting posts the
 * removal to the service before deleting any stored row. A question whose area or category has no
 * AI id gets a log row and an operation error, yet the operation still reports success.
 */
package kd.ssc.task.opplugin.smartcs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Host;
import standin.Store;

/** Knowledge questions: saving sends them to the AI service, deleting removes them there first. */
class InfoPluginsTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/opplugin/smartcs/";
    /**
     * Prefix of every line that records a post to the AI service; the path that follows names the
     * call.
     */
    private static final String AI = "http post http://localhost/smartcs-ai/";

    @Test
    void saveAddsNewQuestionsAndUpdatesKnownOnes() throws Exception {
        // Q02 repeats a similar question and is refused; the new question's body carries no id,
        // while the known one sends 8001.
        assertEquals(List.of("validation error Q02: 第1行相似问题“借款怎么还？”重复。",
                AI + "question {\"areaId\":9001,\"subjectId\":7001,\"qaId\":9002,\"keyword\":\"差旅\",\"answer\":\"提交差旅报销单并附发票。\","
                        + "\"questions\":[\"如何报销差旅费？\",\"差旅费怎么报\"],\"enableLinkCard\":false,\"linkTitle\":\"\","
                        + "\"linkAddress\":\"\",\"attachments\":{}}",
                AI + "question {\"areaId\":9001,\"subjectId\":7001,\"qaId\":9002,\"keyword\":\"发票\",\"answer\":\"登报声明后补开。\","
                        + "\"questions\":[\"发票丢了怎么办？\"],\"enableLinkCard\":false,\"linkTitle\":\"\","
                        + "\"linkAddress\":\"\",\"attachments\":{},\"id\":8001}",
                "saved som_knowledge_info 1000002", "saved som_knowledge_info 60", "result save: success false"),
                Host.runFile(DIR + "info-save-plugin.json"));
        // The new question stores the id the AI service returned.
        assertEquals(1000001L, Store.byId("som_knowledge_info", 1000002L).getLong("aiquestionid"));
        assertEquals("登报声明后补开。", Store.byId("som_knowledge_info", 60L).getString("answer"));
    }

    @Test
    void saveWithReuseOffDeletesTheQuestionOnTheAiServiceAndForgetsItsId() throws Exception {
        JSONObject s = Host.readFile(DIR + "info-save-plugin.json");
        JSONObject entry = s.getJSONArray("entities").getJSONObject(1);
        // Turns robot use off on the known question and makes it the only entity.
        entry.put("rebortuse", false);
        s.getJSONArray("entities").clear();
        s.getJSONArray("entities").add(entry);
        // The question is deleted on the AI service and saved again, and with no refused entity
        // the result is true.
        assertEquals(List.of(AI + "question/delete {\"areaId\":9001,\"subjectId\":7001,\"questionIds\":[8001]}",
                "saved som_knowledge_info 60", "result save: success true"), Host.run(s));
        // The stored AI question id now reads 0.
        assertEquals(0L, Store.byId("som_knowledge_info", 60L).getLong("aiquestionid"));
    }

    @Test
    void deleteKeepsAQuestionWhoseAreaIsNotOnTheAiService() throws Exception {
        // Question 61's area 3 has no AI id, so it is logged and reported while only 60 is
        // deleted.
        assertEquals(List.of(AI + "question/delete {\"areaId\":9001,\"subjectId\":7001,\"questionIds\":[8001]}",
                "saved som_smartcs_excplog 1000002",
                "operation error 61: 删除问答未获得所属领域ID（AI），所属苍穹领域ID为：3",
                "deleted som_knowledge_info 60", "result delete: success true"),
                Host.runFile(DIR + "info-delete-plugin.json"));
        // Question 61 is still stored, as the second row.
        assertEquals(List.of(61L), List.of(Store.rows("som_knowledge_info").get(1).getLong("id")));
        assertEquals(1L, (long) DB.query(DBRoute.of("ssc"), "select count(*) from t_tk_scs_detail",
                rs -> rs.next() ? rs.getLong(1) : -1L));
    }

    @Test
    void deleteDropsOnlyAQuestionWithoutGroup() throws Exception {
        JSONObject s = Host.readFile(DIR + "info-delete-plugin.json");
        // A question with subject false in area 2.
        JSONObject noGroup = JSONObject.parseObject("{\"id\":62,\"number\":\"Q62\",\"subject\":false,\"aiquestionid\":8003,\"area\":{\"id\":2}}");
        s.getJSONObject("data").getJSONArray("som_knowledge_info").add(noGroup);
        // Added both to the stored data and to the batch, so the plug-in sees it as a stored row.
        s.getJSONArray("entities").add(noGroup);
        // It gets its own log row and an error naming a null category id, and only question 60 is
        // deleted.
        assertEquals(List.of(AI + "question/delete {\"areaId\":9001,\"subjectId\":7001,\"questionIds\":[8001]}",
                "saved som_smartcs_excplog 1000002", "saved som_smartcs_excplog 1000003",
                "operation error 61: 删除问答未获得所属领域ID（AI），所属苍穹领域ID为：3",
                "operation error 62: 保存问答未获得所属类目ID（AI），所属苍穹类目ID为：null。",
                "deleted som_knowledge_info 60", "result delete: success true"), Host.run(s));
    }
}
