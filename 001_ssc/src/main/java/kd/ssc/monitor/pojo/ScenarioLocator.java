/*
 * Maps an exception's stack trace to a predefined scenario by matching each frame's class and
 * method name against the enabled rows of ssc_scenario_def.
 */
package kd.ssc.monitor.pojo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按异常栈定位预置的异常场景（ssc_scenario_def 的 classname、methodname）
 */
public class ScenarioLocator {

    /**
     * @return 栈中最先匹配到的场景ID，没有匹配时为0
     */
    public static Long findScenario(StackTraceElement[] stackTrace) {
        // All enabled scenarios are read once per call and then compared frame by frame in memory.
        DynamicObjectCollection scenarios = QueryServiceHelper.query("ssc_scenario_def", "id,classname,methodname",
                new QFilter[]{new QFilter("enable", "=", "1")});
        // Frames form the outer loop, so the earliest matching frame wins. If two scenarios match
        // the same frame, the one read first wins. An empty trace returns 0.
        for (StackTraceElement element : stackTrace) {
            for (DynamicObject scenario : scenarios) {
                if (element.getClassName().equals(scenario.getString("classname"))
                        && element.getMethodName().equals(scenario.getString("methodname"))) {
                    return scenario.getLong("id");
                }
            }
        }
        return 0L;
    }
}
