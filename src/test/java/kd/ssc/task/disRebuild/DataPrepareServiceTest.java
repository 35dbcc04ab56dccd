package kd.ssc.task.disRebuild;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The distribution extension point that loads the waiting tasks, by where the run was started from. */
class DataPrepareServiceTest {

    private static List<String> ids(String line) {
        List<String> ids = new ArrayList<>();
        Matcher m = Pattern.compile("\"pkValue\":(\\d+)").matcher(line);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }

    @Test
    void loadsWaitingTasksByPriorityWithinTheConfiguredLimit() throws Exception {
        List<String> lines = Host.runFile("src/test/resources/scenarios/c2/data-prepare-auto.json");
        assertEquals(List.of("2", "4"), ids(lines.get(0)));
        assertEquals(List.of("4", "1"), ids(lines.get(1)));
        assertEquals("return prepareData: null", lines.get(2));
    }
}
