package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Indicator trial: the object types offered, pick lists limited to the indicator's centre, the actual value once an object is chosen. */
class AchieveTrialFormTest {

    @Test
    void trialComputesTheIndicatorForTheChosenUser() throws Exception {
        // The assessed object is cleared when the org is set. Its pick list holds only the ids 8
        // and 7 in that order, and the value follows the choice.
        assertEquals(List.of("comboItems assessobjtype: [bos_user=人员, bos_org=共享中心]", "setValue assessobjtype = bos_user",
                "setValue orgfield = 100", "setValue assessobj = null", "f7 orgfield bos_org {} filters [id in [100]]",
                "f7 assessobj bos_user {} filters [id in [8, 7]]", "setValue actualvalue = 3.5", "success notification: 指标试算成功。"),
            Host.runFile("src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/achieve-trial.json"));
    }
}
