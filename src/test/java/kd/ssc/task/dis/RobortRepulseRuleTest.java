package kd.ssc.task.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Robot groups and robots from the store, and whether a robot group's centre distributes robots to those on duty. */
class RobortRepulseRuleTest {

    @Test
    void knowsTheRobotGroupsTheirRobotsAndTheOnDutySetting() throws Exception {
        // Each pair is one true case and one false case: group, robot, then the on-duty setting of
        // a centre.
        assertEquals(List.of("return prepareData: null", "return isRobortGroup: true", "return isRobortGroup: false",
                "return isRobort: true", "return isRobort: false", "return isRobotsDistriOnDuty: true",
                "return isRobotsDistriOnDuty: false"), Host.runFile("src/test/resources/scenarios/kd/ssc/task/dis/robot-repulse-rule.json"));
    }
}
