package kd.ssc.task.disRebuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The distribution extension point that loads the waiting tasks, by where the run was started from. */
class DataPrepareServiceTest {

    @Test
    void loadsWaitingTasksByPriorityWithinTheConfiguredLimit() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/kd/ssc/task/disRebuild/data-prepare-auto.json");
        // Each call starts from a different source. Waiting tasks come by priority, at most two.
        // The third source loads nothing and returns null.
        assertEquals(List.of("return prepareData: [task_task 2, task_task 4]",
                "return prepareData: [task_task 4, task_task 1]", "return prepareData: null"), lines);
    }
}
