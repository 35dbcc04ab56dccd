/*
 * Runs as a scheduled job that keeps the pre-distribution results in line with the tasks that
 * still wait for distribution. It reads the ids of tasks waiting for distribution or in
 * distribution error, and the task ids that already have a result. Results whose task is no longer
 * waiting are deleted. Waiting tasks without a result are grouped by shared service center, and a
 * pre-distribution executor is run for each center in turn.
 */
package kd.ssc.task.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.eventSend.poolexecutor.PreDistributionPoolExecutor;

/**
 *@Description 预分配-定时任务，扫描待分配的任务，执行预分配程序，并保存结果
 *
 */
public class PreDistributionSchedule extends AbstractTask {

    /**
     * Example: waiting tasks {1,2,3} and existing results for {2,4}. The result of task 4 is
     * deleted, task 2 keeps its result, and tasks 1 and 3 are pre-distributed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //1、获取所有待分配的任务id  查询任务表 待分配的任务
        List<Long> toDealTaskIds = this.getToDealTaskIds();
        //2、获取所有已有预分配结果的任务id   查询预分配结果表 待分配的任务
        List<Long> preDisTaskIds = this.getPreDisTaskIds();
        //3、删除所有已经分配了的任务的预分配结果
        this.deletePreDisResult(toDealTaskIds,preDisTaskIds);
        //4、对于预分配结果表内没有的待分配的任务 执行预分配程序
        this.predisTask(toDealTaskIds,preDisTaskIds);

    }

    /**
     * 预分配任务
     * @param toDealTaskIds 待分配的任务id
     * @param disTaskIds 已有预分配结果的任务id
     */
    private void predisTask(List<Long> toDealTaskIds, List<Long> disTaskIds) {

        //1、获取需要重新预分配的任务id
        List<Long> preDisTaskIds = new ArrayList<>(toDealTaskIds);
        // Leaves only the waiting tasks that have no result yet; tasks that already have a result
        // are not recomputed.
        preDisTaskIds.removeAll(disTaskIds);
        if(preDisTaskIds.isEmpty()){
            return;
        }
        //2、将任务id按中心分组
        Map<Long, List<Long>> preDistMap = this.getPreDistMap(preDisTaskIds);
        if(preDistMap.isEmpty()){
            return;
        }
        //3、根据中心执行预分配
        for(Map.Entry<Long, List<Long>> entry : preDistMap.entrySet()){
            Long sscId = entry.getKey();
            List<Long> taskIds = entry.getValue();
            // One executor per center gets that center's task ids. run() is called directly, so
            // centers are handled one after another on this thread.
            PreDistributionPoolExecutor executor = new PreDistributionPoolExecutor(sscId ,taskIds);
            executor.run();
        }
    }

    /**
     * 将任务按中心id分组
     * @param preDisTaskIds
     * @return Map< key = 中心id , value = 该中心的任务id集合 >
     */
    private Map<Long, List<Long>> getPreDistMap(List<Long> preDisTaskIds){
        String selectFields = "id,sscid";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in",preDisTaskIds);
        // Looks up each task's center; an id whose task no longer exists is left out of every
        // group.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task",selectFields ,qFilters);
        if(tasks == null || tasks.isEmpty()){
            return new HashMap<>();
        }

        Map<Long , List<Long>> preDistMap = new HashMap<>();
        for(DynamicObject task : tasks){
            Long sscId = task.getLong("sscid");
            Long taskId = task.getLong("id");
            List<Long> taskIds = preDistMap.computeIfAbsent(sscId , v -> new ArrayList<>());
            // Keeps each task id only once within its center's list.
            if(!taskIds.contains(taskId)) {
                taskIds.add(taskId);
            }
        }

        return preDistMap;
    }

    /**
     * 删除不需要预分配的任务预分配结果
     * @param toDealTaskIds
     * @param preDisTaskIds
     */
    private void deletePreDisResult(List<Long> toDealTaskIds, List<Long> preDisTaskIds) {
        List<Long> deleteTaskIds = new ArrayList<>(preDisTaskIds);
        // Task ids with a result that are neither waiting nor in distribution error; their results
        // are deleted.
        deleteTaskIds.removeAll(toDealTaskIds);
        if(deleteTaskIds.isEmpty()){
            return;
        }
        //删除干扰数据
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("taskid","in",deleteTaskIds);
        // Deletes every result row of those tasks.
        DeleteServiceHelper.delete("task_predis_result", qFilters);
    }


    /**
     * 获取所有已有预分配结果的任务id
     */
    private List<Long> getPreDisTaskIds(){
        // A null filter reads every result row. A task can have several rows, hence the distinct
        // below.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_predis_result", "taskid", null);
        if(tasks == null || tasks.isEmpty()){
            return Collections.emptyList();
        }
        List<Long> taskIds = tasks.stream().map(d -> d.getLong("taskid"))
                .distinct()
                .collect(Collectors.toList());

        return taskIds;
    }

    /**
     * 获取所有待分配的任务id
     */
    private List<Long> getToDealTaskIds(){
        List<String> toDealStates = new ArrayList<>();
        // Tasks waiting for distribution and tasks whose distribution failed are both treated as
        // still to be pre-distributed.
        toDealStates.add(TaskStateEnum.TO_BE_DIS.getValue());  //待分配
        toDealStates.add(TaskStateEnum.DIS_EXCEPTION.getValue());  //分配异常
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("state","in",toDealStates));
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id", qFilters.toArray(qFilters.toArray(new QFilter[]{})));
        if(tasks == null || tasks.isEmpty()){
            return Collections.emptyList();
        }
        // Returns an immutable empty list when no task matches. Callers copy the lists before
        // calling removeAll, so the returned lists are never modified.
        return tasks.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
    }


}
