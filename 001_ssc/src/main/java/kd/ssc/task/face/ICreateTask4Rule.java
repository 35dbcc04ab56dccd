/*
 * Rule-engine task creation in two overloads that return a long; the second takes an extra
 * assignID.
 */
package kd.ssc.task.face;

/**
 * 规则引擎场景创建任务
 */
public interface ICreateTask4Rule {

    long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
                    String reverseOprtNumber, long taskSubjectID);

    /**
     * Same parameters as the first overload, with assignID appended last.
     */
    long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
                    String reverseOprtNumber, long taskSubjectID, String assignID);
}
