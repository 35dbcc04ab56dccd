/*
 * Checks the attachment review button of the approval page in two runs of one scenario. With the
 * task bill's preprocess flag on, the button and its panel are shown and enabled. Clicking then
 * runs a licence check that is refused, which disables the button and cancels the click. With the
 * flag off, both are hidden and disabled and the click reaches no listener.
 */
package kd.ssc.task.formplugin.smartApproval.fgptas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** The attachment-review button of the approval page: shown for a bill type with pre-processing, kept behind the licence. */
class AttachmentReviewTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/smartApproval/fgptas/attachment-review.json";

    @Test
    void theButtonShowsButItsLicenceIsRefused() throws Exception {
        assertEquals(List.of("visible true: fileanalysis,flex_fileanalysis", "enable true: fileanalysis,flex_fileanalysis",
                "licence check group 618 user 1001: refused", "enable false: fileanalysis",
                "error notification: no licence of group 618 for user 1001", "cancelled: click fileanalysis"), Host.runFile(FILE));
    }

    @Test
    void aBillTypeWithoutPreProcessingHidesIt() throws Exception {
        JSONObject s = Host.readFile(FILE);
        s.getJSONObject("data").getJSONArray("task_taskbill").getJSONObject(0).put("preprocess", false);
        assertEquals(List.of("visible false: fileanalysis,flex_fileanalysis", "enable false: fileanalysis,flex_fileanalysis",
                "nobody listens: click fileanalysis"), Host.run(s));
    }
}
