package kd.ssc.task.formplugin.smartcs.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** The schedule sending the robot's answers with their attachment links to the AI service. */
class AttachmentSynScheduleTest {

    @Test
    void sendsTheAnswersWhoseAreaIsSyncedAndFlagsThem() throws Exception {
        // Q61's area has no AI id: left out and retried next time; Q62 is synced already; links on the mapped domain
        assertEquals(List.of("http post http://localhost/smartcs-ai/question {\"areaId\":9001,\"subjectId\":7001,\"qaId\":9002,"
                + "\"keyword\":\"invoice\",\"answer\":\"Ask for a copy.\",\"questions\":[\"Lost invoice?\",\"Invoice missing\"],"
                + "\"enableLinkCard\":false,\"linkTitle\":\"\",\"linkAddress\":\"\",\"attachments\":{\"71\":[\"policy.pdf\","
                + "\"https://kb.example.com/ierp/index.html?formId=som_smartcs_attach&accountId=standin&attachId=71\","
                + "\"https://kb.example.com/ierp/mobile.html?form=som_smartcs_attach_mb&userId=guest&accountId=standin&attachId=71\"]},"
                + "\"id\":8001}", "saved som_knowledge_info 60", "return execute: null"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/smartcs/schedule/attachment-syn-schedule.json"));
        // The flag keeps an answer out of later runs: 60 is set after sending, while 61 stays
        // false.
        assertEquals(true, Store.byId("som_knowledge_info", 60L).getBoolean("synattachment"));
        assertEquals(false, Store.byId("som_knowledge_info", 61L).getBoolean("synattachment"));
    }
}
