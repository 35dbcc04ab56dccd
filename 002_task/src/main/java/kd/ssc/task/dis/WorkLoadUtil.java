/*
 * Builds the state filter that workload counts use to leave out the task states listed in the
 * workloadStateEx task parameter.
 */
package kd.ssc.task.dis;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;

/**
 * Conditions shared by every workload count (distribution, ask task, user workload screens).
 */
public class WorkLoadUtil {

    /**
     * 工作负载统计排除的任务状态，任务参数 workloadStateEx，多个状态以逗号分隔
     *
     * @return 排除这些状态的条件；未设置参数时为null，即不排除
     */
    public static QFilter getWorkloadStateExFilter() {
        String stateEx = TaskParamHelper.getTaskParamByName("workloadStateEx");
        if (StringUtils.isBlank(stateEx)) {
            return null;
        }
        List<String> states = new ArrayList<>();
        for (String state : stateEx.split(",")) {
            // Blank pieces are skipped and each state is trimmed, so " A, ,B " gives A and B. A
            // value made only of commas returns null, the same as an unset parameter.
            if (StringUtils.isNotBlank(state)) {
                states.add(state.trim());
            }
        }
        if (states.isEmpty()) {
            return null;
        }
        return new QFilter("state", "not in", states);
    }
}
