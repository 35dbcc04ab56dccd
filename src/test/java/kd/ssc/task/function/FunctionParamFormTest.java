/*
 * Checks the parameter forms of three formula functions: with a value picked, each form returns a
 * function expression to its parent and closes; without one, it shows a notification and stays
 * open. scenario reads a scenario file, and withoutChoice drops its second event, so one file
 * covers both paths.
 */
package kd.ssc.task.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

class FunctionParamFormTest {
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/function/";

    private static JSONObject scenario(String name) throws Exception {
        return Host.readFile(DIR + name + ".json");
    }

    private static JSONObject withoutChoice(String name) throws Exception {
        JSONObject s = scenario(name);
        // Index 1 is removed, so the first event still runs and only the choice after it is lost.
        s.getJSONArray("events").remove(1);
        return s;
    }

    @Test
    void attachmentsCountOffersTheAttachmentPanelsAndNeedsOne() throws Exception {
        // The three opening lines are shared by both runs; only what follows the choice differs.
        List<String> start = List.of("setValue currentbill = 801", "setValue currentbillid = id",
            "comboItems fieldkey: [attachmentpanel=Invoices, attachmentpanel1=Tickets]");
        assertEquals(List.of(start.get(0), start.get(1), start.get(2),
            "returnDataToParent GetAttachmentsNum('er_tripreimbursebill', id, 'attachmentpanel1')", "close"),
            Host.runFile(DIR + "attachments-num-func.json"));
        assertEquals(List.of(start.get(0), start.get(1), start.get(2), "notification: 请选择附件。"),
            Host.run(withoutChoice("attachments-num-func")));
    }

    @Test
    void creditScoreOffersTheUserFieldsOfTheBillAndNeedsOne() throws Exception {
        String items = "comboItems employee: [applier=er_tripreimbursebill.Applier, traveler=expenseentryentity.Traveler]";
        assertEquals(List.of(items, "returnDataToParent GetCreditScore(traveler.id)", "close"),
            Host.runFile(DIR + "credit-score-func.json"));
        assertEquals(List.of(items, "notification: 请选择员工。"), Host.run(withoutChoice("credit-score-func")));
    }

    @Test
    void imageCountUsesTheIdPropertyAndNeedsOne() throws Exception {
        assertEquals(List.of("setValue currentbillid = id", "returnDataToParent GetImageNum(id)", "close"),
            Host.runFile(DIR + "image-num-func.json"));

        JSONObject cleared = scenario("image-num-func");
        // Instead of dropping an event, one that empties currentbillid is inserted after the
        // first, so the form must refuse an empty ID property.
        cleared.getJSONArray("events").add(1, JSON.parseArray("[\"propertyChanged\", \"currentbillid\", \"\"]"));
        assertEquals(List.of("setValue currentbillid = id", "notification: 请填写本单“ID属性”。"), Host.run(cleared));
    }
}
