package kd.ssc.task.ierp;

import kd.ssc.task.face.WorkFlowFacade;

/**
 * WorkFlowFacade 的默认实现
 */
public class WorkFlowFacadeImpl implements WorkFlowFacade {
}
