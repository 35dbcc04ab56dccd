package kd.ssc.task.ierp;

import kd.ssc.task.face.ERPSystem;

/**
 * ERPSystem 的默认实现
 */
public class ERPSystemImpl implements ERPSystem {
}
