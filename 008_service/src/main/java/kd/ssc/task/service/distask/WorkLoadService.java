package kd.ssc.task.service.distask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.RobortRepulseRule;
import kd.ssc.task.dis.WorkerStatusPojo;

/**
 * The workload of the users of each user group during one distribution run, and the choice of a
 * handler in a group by it. Implementations can be configured in task_interfaceconfig
 * (interface name WorkLoadService).
 */
public interface WorkLoadService {

    void prepareData();

    void prepareWorkflowPersons(DynamicObject[] tasks);

    /**
     * Takes the task's earlier workflow handlers out of the group until addPerson.
     */
    void deletePerson(Long groupId, DynamicObject task);

    Set<Long> deletePerson4Return(Long groupId, DynamicObject task);

    void deleteApplier(Long groupId, Long applier);

    /**
     * The WorkerStatusPojo returned here is of the type addQTaskSPerson takes, so a removed entry
     * can be handed back.
     */
    WorkerStatusPojo deleteQTaskSPerson(Long groupId, Long qTaskSourcePerson);

    void addQTaskSPerson(Long groupId, WorkerStatusPojo qTaskSourcePerson);

    /**
     * This ends, for the group, what deletePerson began.
     */
    void addPerson(Long groupId);

    /**
     * @return the chosen user of the group, or -1 when none is available
     */
    long getMatchPerson(Long groupId, String billNumber);

    /**
     * @param personidAndGroup userId + "_" + groupId
     */
    boolean isPresent(String personidAndGroup, String billNumber);

    /**
     * Takes the same key as isPresent, such as "1001_20" for user 1001 in group 20.
     */
    void modifyWorkStatus(String personidAndGroup);

    void setPrintLog(boolean printLog);

    void setRobortRepulseRule(RobortRepulseRule robortRepulseRule);

    Map<Long, List<WorkerStatusPojo>> getGroupPersonMap();
}
