/*
 * Runs one scenario that calls the task look-ups in turn and checks each returned value in order:
 * tasks per sample library as a map, the enabled priorities of a task's rule, the ERP number in
 * two cases, whether two tasks belong to the current person, and a quality-check task with all its
 * fields.
 */
package kd.ssc.task.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The task look-ups: tasks per sample library, the enabled priorities of a task's rule, the ERP number, whose task it is. */
class TaskQueryServiceHelperTest {

    @Test
    void lookUpsReadTheTasksAndTheirBillTypes() throws Exception {
        // getErpNumber and isTaskforcurrentperson are each called twice with different inputs,
        // which gives the paired results.
        assertEquals(List.of("return getQualitySampleLibraryId: {7:2,9:1}",
                "return getBillTypeTaskLevelByTaskId: [1,3]",
                "return getErpNumber: eas", "return getErpNumber: null",
                "return isTaskforcurrentperson: false", "return isTaskforcurrentperson: true",
                "return getQualityCheckTask: task_task{billtype=601, billtype.isembed=null, sourcetaskid=51, oprt=null, billid=null, "
                        + "pooltype=null, state=null, subject=报销单 BX-3, tasktypeid=21, bizdata_tag=null, personid=1002, "
                        + "qualitysamplelibrary=9, qualitystate=1, orignalperson=null, reformperson=null, billnumber=null, "
                        + "apprevalmessage=null, innermsg=null, sscid=100}"),
                Host.runFile("src/test/resources/scenarios/kd/ssc/task/helper/task-query-lookups.json"));
    }
}
