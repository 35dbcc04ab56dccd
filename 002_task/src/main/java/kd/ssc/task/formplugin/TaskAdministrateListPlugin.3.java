package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * List plugin for the task administration page. It trims filter and combo options by task pool
 * type, and it blocks toolbar actions on tasks in the processing pool that already have a history
 * record.
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener,ItemClickListener {

    private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);

    private List<FilterColumn> listFilterColumns = new ArrayList<>();

    private List<FilterColumn> fastFilterColumn = new ArrayList<>();

    private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);

    /**
     * When true, the next filterContainerInit rebuilds the common filters once and then clears the
     * flag.
     */
    private boolean isFirstInitialForCommonFilter = false;
    private static String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";

    private List<Map<String, List<Object>>> customlist = null;

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String fieldKey = args.getListFieldKey();
        if ("state".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            List<String> notNeedShowStates = Arrays.asList(TaskStateEnum.CHECKING.getValue(), TaskStateEnum.RECTIFYING.getValue(), TaskStateEnum.REVIEW.getValue(),
                    TaskStateEnum.PAUSE_CHECKING.getValue(), TaskStateEnum.PAUSE_RECTIFYING.getValue(),
                    TaskStateEnum.PAUSE_REVIEW.getValue(), TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), TaskStateEnum.FLOWBACK.getValue());
            comboItems.removeIf(p -> notNeedShowStates.contains(p.getValue()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        removeFilterColumn(listFilterColumns, Collections.singletonList("applytime"));
        CommonFilterUtil.setCanRemove(listFilterColumns, false);

        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            reBuildCommonFilter();
        }

        // Any non-null value counts, including "false", which reBuildCommonFilter writes when a
        // permission check fails. The check must follow the rebuild because the rebuild is what
        // writes it. The page then closes and the team-leader form opens instead, so the fast and
        // scheme filters are left as they were.
        String isRight = getPageCache().get("isright");
        if (isRight != null) {
            getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("caption", ResManager.loadKDString("任务管理列表", "TaskAdministrateListPlugin_253", "ssc-task-formplugin",new Object[0]));
            TeamLeaderApi.showForm(getView(), paramMap);
            return;
        }
        // 移除快速查找条件
        fastFilterColumn = args.getFilterContainerInitEvent().getFastFilterColumns();
        List<String> needRemoveColumnNameList = Arrays.asList("orignalperson.name","reformperson.name","expenseitem","supplier","billno");
        removeFilterColumn(fastFilterColumn,needRemoveColumnNameList);

        schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
    }

    private void removeFilterColumn(List<FilterColumn> filterColumns, List<String> needRemoveColumnNameList) {
        if (!CollectionUtils.isEmpty(filterColumns)) {
            filterColumns.removeIf(c -> needRemoveColumnNameList.contains(c.getFieldName()));
        }
    }

    //首次进入时重建常用过滤条件，无权限时记录到页面缓存
    private void reBuildCommonFilter(){
        // Every common filter column is assumed to be a CommonFilterColumn. The first admin field
        // that fails its check stops the loop, and the defaults, column removal and button setup
        // below are all skipped.
        for (int k = 0; k < listFilterColumns.size(); k++) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) listFilterColumns.get(k);

            if (TaskCommonFilterFactory.getAdminFieldSet().contains(commonFilterColumn.getFieldName())) {
                TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, getPageCache(), getView(), (FilterContainer) getControl("filtercontainerap"));
                service.invokeAuditAdmin(commonFilterDTO);
                if (!commonFilterDTO.isRight()) {
                    getView().getPageCache().put("isright", "false");
                    return;
                }

            }
        }
        // Time-column defaults are set before rmvFilterByPooltype removes the unused time columns.
        setTimeFilterColsByPoolType(listFilterColumns,customlist);
        rmvFilterByPooltype();
        hideVoucherBtn();
        setImageButton();
        setDeleteButton();
        setAdminMainButton();
    }

    /**
     * The four quality and expiry columns are always removed. Time columns are trimmed only when a
     * pooltype column exists: upload-image and to-be-distributed keep taskcreatetime, processing
     * keeps receivetime, and complete keeps completetime. A null or other pool type keeps all
     * three.
     */
    private void rmvFilterByPooltype(){
        String poolType = this.getPageCachePooltype();
        Set<String> needRemoveCols = new HashSet<>(4);
        needRemoveCols.add("expirestate");
        needRemoveCols.add("qualitysamplelibrary.checkscheme.name");
        needRemoveCols.add("qualitysamplelibrary.number");
        needRemoveCols.add("qualitystate");

        // The size is read once. The loop never changes the list and breaks at the first pooltype
        // column.
        for(int i = 0,size = listFilterColumns.size(); i < size; i++) {
            CommonFilterColumn  filterColumn = (CommonFilterColumn) listFilterColumns.get(i);
            if (!filterColumn.getFieldName().equals("pooltype")) {
                continue;
            }
            if (!TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType) && !TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                    needRemoveCols.add("taskcreatetime");
                    needRemoveCols.add("completetime");
                }else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                    needRemoveCols.add("taskcreatetime");
                    needRemoveCols.add("receivetime");
                }
            }else {
                needRemoveCols.add("receivetime");
                needRemoveCols.add("completetime");
            }
            break;
        }
        if (!needRemoveCols.isEmpty()) {
            listFilterColumns.removeIf(o -> needRemoveCols.contains(o.getFieldName()));
        }
    }

    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter,List<Map<String, List<Object>>> customlist) {
        Set<String> timeFieldSet = TaskCommonFilterFactory.getAdminTimeFieldSet();
        String pooltype = this.getPageCachePooltype();
        // An empty pool type is treated as to-be-distributed here. rmvFilterByPooltype has no such
        // fallback.
        if (StringUtils.isEmpty(pooltype)) {
            //重置为默认池：待分配
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        final String tasktime = "taskcreatetime";
        final String receivetime = "receivetime";
        final String completetime = "completetime";

        String timeFieldName = tasktime;
        TaskPoolTypeEnum poolTypeEnum = TaskPoolTypeEnum.getTaskPoolType(pooltype);
        switch (poolTypeEnum) {
            case PROCESSING:
                timeFieldName = receivetime;
                break;
            case COMPLETE:
                timeFieldName = completetime;
                break;
            default:
                break;
        }
        // This throws IllegalArgumentException when the view has no show parameter or no custom
        // parameters.
        Map<String, Object> paramMap = this.getCustomParams();
        String is_firstFromHeadpage = this.getPageCacheByKey(IS_FIRSTTIME_FROM_INDEX);
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (!timeFieldSet.contains(columnName)) {
                continue;
            }

            //首页过来，设置默认时间为今天/本月
            if ("true".equals(is_firstFromHeadpage) && completetime.equals(timeFieldName)) {
                String isToday = (String) paramMap.get("isToday");
                if ("true".equals(isToday)) {
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.TODAY.getId());
                }
                else if("false".equals(isToday)){
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.THISMONTH.getId());
                }
            }
            // For each time column, every custom entry that names any of the three time fields
            // hands its whole value list to this column. That field name is then rewritten in
            // place to the current pool's time field, so later time columns still match it.
            if(null != customlist) {
                for (Map<String, List<Object>> customMap : customlist) {
                    List<Object> listValue = customMap.get("Value");//自定义参数值
                    List<Object> listFieldName = customMap.get("FieldName");//自定义参数键
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if (tasktime.equals(listFieldName.get(j)) || receivetime.equals(listFieldName.get(j)) || completetime.equals(listFieldName.get(j))) {
                            commonFilterColumn.setDefaultValues(listValue);
                            listFieldName.set(j, timeFieldName);
                        }

                    }
                }
            }

        }
    }

    /**
     * 获取页面参数
     * @return map key为参数名称 value为参数值
     */
    private Map<String, Object> getCustomParams(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null && formShowParameter.getCustomParams() != null){
            return formShowParameter.getCustomParams();
        }
        throw new IllegalArgumentException(ResManager.loadKDString("formShowParameter参数对象为空", "TaskAdministrateListPlugin_1", "ssc-task-formplugin",new Object[0]));
    }

    /**
     * 获取自定义参数值
     * @param key 参数名称
     * @return 参数值，不存在时为null
     */
    private String getCustomParamaterValue(String key){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null && formShowParameter.getCustomParams() != null){
            Object value = formShowParameter.getCustomParams().get(key);
            return value != null ? value.toString() : null;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("formShowParameter参数对象为空", "TaskAdministrateListPlugin_1", "ssc-task-formplugin",new Object[0]));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String pooltype = getPageCachePooltype();
        // These toolbar items skip the completion check.
        HashSet<String> notCheckedSt=new HashSet<>(4);
        notCheckedSt.add("admin_delete");
        notCheckedSt.add("refresh");
        notCheckedSt.add("admin_statetracker");
        notCheckedSt.add("admin_exportexcel");
        //仅处理中的任务池检查所选任务是否已处理完成
        if(!TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype) || notCheckedSt.contains(itemKey)){
            return;
        }

        BillList bilList = ((BillList) getControl("billlistap"));
        ListSelectedRowCollection selected = bilList.getSelectedRows();
        if (CollectionUtils.isEmpty(selected)) {
            return;
        }

        // A task counts as completed once task_taskhistory holds a row whose sourcetaskid matches
        // it. Example: if tasks 1 and 2 are selected and only task 2 has history, the action is
        // cancelled with task 2's bill number.
        Object[] taskIds = selected.getPrimaryKeyValues();
        Map<Long,String> completeTaskMap = queryIsCompleteTask(taskIds);

        for (ListSelectedRow row : selected) {
            // This assumes the primary keys are Long. Otherwise the map lookup misses or the cast
            // fails.
            Long taskId = (Long)row.getPrimaryKeyValue();
            String billNumber =  completeTaskMap.get(taskId);
            if (StringUtils.isNotEmpty(billNumber)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("单据号“%s”的任务已处理完成，不能再进行处理，请刷新页面。", "TaskAdministrateListPlugin_4", "ssc-task-formplugin",new Object[0]),billNumber));
                // The first completed task found cancels the whole action. Only that task's bill
                // number is shown.
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 查询任务是否已经处理
     * @param taskIds 任务id
     * @return 已处理任务的id与单据号
     */
    private  Map<Long,String> queryIsCompleteTask(Object[]  taskIds){
        Map<Long,String> completeTaskMap =new HashMap<>();
        // A null or empty id array returns an empty map without querying.
        if (taskIds == null || taskIds.length <= 0) {
            return completeTaskMap;
        }
        log.info("Optimize queryIsCompleteTask() begin");
        long begin = System.currentTimeMillis();

        QFilter filter = new QFilter("sourcetaskid", "in", taskIds);
        // The try-with-resources block closes the DataSet even if reading a row fails.
        try (DataSet userGroupDataSet = QueryServiceHelper.queryDataSet("queryIsCompleteTask",
                "task_taskhistory",
                "sourcetaskid, billnumber",
                new QFilter[] {filter}, null);
        ) {
            for (Row historyTask : userGroupDataSet) {
                Long taskId = historyTask.getLong("sourcetaskid");
                String billNumber = historyTask.getString("billnumber");
                // When there are several history rows for one task, the last row read supplies the
                // bill number.
                completeTaskMap.put(taskId,billNumber );
            }

        }
        long end = System.currentTimeMillis();
        log.info("Optimize queryIsCompleteTask() end :{}ms completeTaskMap = {}", end - begin, completeTaskMap.size());
        return completeTaskMap;
    }

}
