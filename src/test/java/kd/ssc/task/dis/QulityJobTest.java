package kd.ssc.task.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Quality tasks: auto-audited ones of an intelligent scheme take their source task's type; each knows its source auditor. */
class QulityJobTest {

    @Test
    void findsTheSourceTaskTypeAndAuditorOfQualityTasks() throws Exception {
        // An auto-audited task of an intelligent scheme gives its source type 10. Other tasks give
        // −1, but their source auditor is still found.
        assertEquals(List.of("return prepareData: null", "return isAutoAdtQJb: true", "return getQjobSourceType: 10",
                "return getQjobSourcePerson: 7", "return isAutoAdtQJb: false", "return getQjobSourceType: -1",
                "return getQjobSourcePerson: 8", "return isAutoAdtQJb: false"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/dis/quality-job.json"));
    }
}
