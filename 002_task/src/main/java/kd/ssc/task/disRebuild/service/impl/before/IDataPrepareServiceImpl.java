/*
 * Loads unassigned records of the task_task entity so that distribution can pick them up.
 * prepareData picks a loader by the calling source. The three automatic sources go through
 * buildDisTaskFilter and are capped at a row limit from getAutoDisTaskQueryNum. GET_DIS_1 uses a
 * fixed pool and state filter with no row limit. Both loaders sort by task level priority, then
 * creation time.
 */
package kd.ssc.task.disRebuild.service.impl.before;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.ssc.extpoint.disRebuild.IDataPrepareService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;

/**
 * 加载未分配的任务数据供扩展接口进行修改，itemId=IDataPrepareService
 *
 */
public class IDataPrepareServiceImpl implements IDataPrepareService {

    private static final Log log = LogFactory.getLog(IDataPrepareServiceImpl.class);

    @SdkDeprecated
    @Override
    public List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        // A null source returns null rather than an empty list, so callers must check for null.
        if (null == disTaskSource) {
            log.error("加载待分配任务数据扩展接口，调用来源为空");
            return null;
        }
        // Starting from an empty array means an unrecognised source falls through the default
        // branch and yields an empty list.
        DynamicObject[] taskDos = new DynamicObject[0];
        switch (disTaskSource) {
            case AUTO_DIS_1:
            case AUTO_DIS_2:
            case AUTO_DIS_3:
                taskDos = prepareDataByAutoDis(unDisFilter, disTaskSource);
                break;
            case GET_DIS_1:
                taskDos = prepareDataByGetDis(unDisFilter);
                break;
            default:
                log.error("无效分配类型:" + disTaskSource);
                break;
        }
        // The list is a fixed-size view over the loaded array, so adding or removing elements
        // throws.
        return Arrays.asList(taskDos);
    }

    /**
     * 根据自动分配获取任务进行过滤，筛选任务
     */
    private DynamicObject[] prepareDataByAutoDis(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        QFilter unDisTaskFilter = buildDisTaskFilter(unDisFilter, disTaskSource);
        // The limit is read from the parameter table on every call, so a changed setting applies
        // to the next automatic run.
        int taskQueryNum = getAutoDisTaskQueryNum();
        // With the sort and the limit together, only the first taskQueryNum matches in
        // priority/creation order come back. If 15000 tasks match and the limit is 10000, the last
        // 5000 are left for a later run.
        DynamicObject[] taskDos = BusinessDataServiceHelper.load(
            "task_task"
            , "id,tasktypeid,oldtaskstate,state,billtype,receivetime,expirestate,personid,usergroup,sscid,pooltype,billid,source,orgid,"
                + "bizdata_tag,assignid,subject,billnumber,creator.id,qualitystate,orignalperson,qualitysamplelibrary.id,autoprocess,"
                + "hasallocated,sourcetaskid,tasklevelid.priority,billtype.externalerp.number"
            , new QFilter[] {unDisTaskFilter}
            , "tasklevelid.priority,createtime"
            , taskQueryNum);
        return taskDos;
    }

    /**
     * 根据取数分配获取任务进行过滤，筛选任务
     */
    private DynamicObject[] prepareDataByGetDis(QFilter unDisFilter) {
        // Fetch-distribution does not use buildDisTaskFilter. It takes only the to-be-distributed
        // pool, which excludes the upload-image pool used by automatic distribution.
        QFilter toDisfilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // Only tasks waiting for distribution or whose distribution failed qualify, so a failed
        // task can be fetched again.
        QFilter stateFilter = new QFilter("state", "in",
            new String[] {TaskStateEnum.TO_BE_DIS.getValue(), TaskStateEnum.DIS_EXCEPTION.getValue()});
        DynamicObject[] taskDos = BusinessDataServiceHelper.load(
            "task_task"
            , "id,state,tasklevelid,createtime,receivetime,expirestate,personid,pooltype,assignid,subject,source,billtype,"
                + "billtype.id,tasktypeid,tasktypeid.id,creator.id,orgid,billid,sourcetaskid,qualitysamplelibrary.id,"
                + "autoprocess,billnumber"
            , new QFilter[] {toDisfilter, stateFilter, unDisFilter}
            , "tasklevelid.priority,createtime");
        return taskDos;
    }

    /**
     * 根据任务分配类型制作不同的过滤条件过滤符合条件的任务
     */
    private QFilter buildDisTaskFilter(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        //自动分配都是取的分配上传池和待分配的任务
        QFilter imageFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue());
        // Automatic sources accept tasks in either the to-be-distributed pool or the upload-image
        // pool.
        QFilter poolTypeFil = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue()).or(imageFilter);
        // 统一排除回收站任务
        QFilter recycleFil = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        QFilter taskFilter;
        // AUTO_DIS_1 时额外排除待手工分配的任务
        if (disTaskSource.getValue() == DisTaskSourceEnum.AUTO_DIS_1.getValue()) {
            QFilter manualDisFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
            taskFilter = poolTypeFil.and(manualDisFil).and(recycleFil).and(unDisFilter);
        } else {
            taskFilter = poolTypeFil.and(recycleFil).and(unDisFilter);
        }
        return taskFilter;
    }

    // 自动分配任务查询上限数量
    private int getAutoDisTaskQueryNum() {
        // 默认值10000
        int taskQueryNum = 10000;
        // The cap comes from the task_paramcontrol row whose paramname is autoDisTaskQueryNum. A
        // missing row keeps the default.
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("task_paramcontrol", "paramvalue",
                new QFilter[] {new QFilter("paramname", "=", "autoDisTaskQueryNum")});
        if (null == dynamicObject) {
            return taskQueryNum;
        }
        // 小于等于0 ，或大于10000，设置为默认值
        try {
            int num = dynamicObject.getInt("paramvalue");
            // 10000 is both the default and the ceiling. For example, 0 or -5 gives 10000, 20000
            // gives 10000, and 500 gives 500.
            if (num <= 0 || num > taskQueryNum) {
                return taskQueryNum;
            }
            return num;
        } catch (Exception e) {
            log.error("Error on parsing task_paramcontrol, autoDisTaskQueryNum = {}", dynamicObject.get("paramvalue"));
            return taskQueryNum;
        }
    }
}
