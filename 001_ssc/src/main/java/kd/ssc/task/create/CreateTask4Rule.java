/*
 * Both createTask overloads pass their arguments unchanged to a new CreateTaskByWorkflow. The
 * second overload also passes the workflow assignment id.
 */
package kd.ssc.task.create;

import kd.ssc.task.face.ICreateTask4Rule;

/**
 * ICreateTask4Rule 的默认实现：由工作流创建任务
 */
public class CreateTask4Rule implements ICreateTask4Rule {

    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
                           String reverseOprtNumber, long taskSubjectID) {
        // A fresh CreateTaskByWorkflow is made for each call, so no creator state is shared
        // between calls.
        return new CreateTaskByWorkflow().createTask(taskTypeID, billTypeID, billID, sscID, executeOprtNumber,
                reverseOprtNumber, taskSubjectID);
    }

    @Override
    public long createTask(long taskTypeID, long billTypeID, String billID, long sscID, String executeOprtNumber,
                           String reverseOprtNumber, long taskSubjectID, String assignID) {
        return new CreateTaskByWorkflow().createTask(taskTypeID, billTypeID, billID, sscID, executeOprtNumber,
                reverseOprtNumber, taskSubjectID, assignID);
    }
}
