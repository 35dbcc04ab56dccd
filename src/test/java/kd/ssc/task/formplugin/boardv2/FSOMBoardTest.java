/*
 * Checks the operations board in two runs. The recorded scenario loads the board page into an
 * iframe and answers its init message. The same data with the first org's fisscc set to 0 makes
 * opening cancel.
 */
package kd.ssc.task.formplugin.boardv2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Operations board: opens for a user with a sharing centre, shows the board page and answers its messages. */
class FSOMBoardTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/boardv2/fsom-board.json";

    @Test
    void boardOpensTheBoardPageAndAnswersItsInitMessage() throws Exception {
        assertEquals(List.of("iframe iframeap src http://localhost/board/#/overall/quality",
                "iframe iframeap message init to *: {\"checkedOrg\":\"0\",\"data\":{},\"org\":{},\"permBoard\":[]}"),
            Host.runFile(FILE));
        // The scenario is reloaded so its data can be edited before replaying.
        JSONObject s = Host.readFile(FILE);
        s.getJSONObject("data").getJSONArray("bos_org").getJSONObject(0).put("fisscc", "0");
        // Only preOpenForm is replayed, so the log holds just the cancelled open.
        s.put("events", List.of(List.of("preOpenForm")));
        assertEquals(List.of("cancelled: open 您所在的组织没有“共享中心”职能类型，无法打开“整体看板”，请联系管理员。"), Host.run(s));
    }
}
