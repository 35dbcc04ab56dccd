/*
 * Checks the converter both through a Host run and by building it directly from the scenario's
 * constructor arguments. Each assessed user gets one evaluation. Its first indicator entry carries
 * the computed actual value, and the second entry's actual stays null. An unknown assess object
 * type is refused with an exception.
 */
package kd.ssc.task.business.achieve.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

/** A user scheme of a computed and a subjective indicator converted into one evaluation per user. */
class AchieveSchemeConverterTest {

    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/business/achieve/report/achieve-scheme-convert.json";

    @Test
    void schemeBecomesOneEvaluationPerUserWithTheComputedActuals() throws Exception {
        JSONObject s = Host.readFile(FILE);
        assertEquals(List.of("return computeIndicatorActualValue: {10:{7:1.75,8:0}}",
                "return buildEvaluationData: [ssc_achieveevalute 0, ssc_achieveevalute 0]"), Host.run(s));
        // The new array holds the converter's three constructor arguments: the scheme and two
        // dates.
        JSONArray args = s.getJSONArray("new");
        // Each argument is converted to the type the constructor expects before the evaluations
        // are built.
        List<DynamicObject> evaluations = new AchieveSchemeConverter((DynamicObject) Host.convert(args.get(0), DynamicObject.class),
                (Date) Host.convert(args.get(1), Date.class), (Date) Host.convert(args.get(2), Date.class)).buildEvaluationData();
        List<String> shown = new ArrayList<>();
        for (DynamicObject e : evaluations) {
            // Each line joins the number, user, name, applicant, department, plan, status and the
            // actuals of both entries. The second actual is read with get and String.valueOf.
            shown.add(String.join(" ", e.getString("number"), e.getString("assessuserid"), e.getString("assessname"),
                    e.getString("applicant"), e.getString("dept"), e.getString("assessplanid"), e.getString("status"),
                    e.getDynamicObjectCollection("entryentity_po").get(0).getString("poactual"),
                    String.valueOf(e.getDynamicObjectCollection("entryentity_po").get(1).get("poactual"))));
        }
        // numbers go on from the two the Host run took
        assertEquals(List.of("003 7 Li Lei 7 201 50 A 1.75 null", "004 8 Han Mei 8 202 50 A 0 null"), shown);
    }

    @Test
    void unknownAssessObjectTypeIsRefused() throws Exception {
        JSONObject s = Host.readFile(FILE);
        // Type 9 matches no scheme type, so the run ends in an exception and builds no evaluation.
        s.getJSONArray("new").getJSONObject(0).put("assessobject", "9");
        assertEquals(List.of("error: kd.bos.exception.KDException: 绩效方案评价对象类型错误：没有9类型的评价方案。"), Host.run(s));
    }
}
