/*
 * Runs the quality-check task list page. It keeps the grid, the filter panel and the toolbar in
 * step with the chosen shared service center, task pool, check scheme and bill types, and it
 * carries out the toolbar actions on the selected tasks. Most shared state sits in the page cache
 * (pool type, center id, scheme id, bill type JSON, selected task ids, identity) and in the
 * filter-column and list-column fields. A filter search writes the user's choices to the cache,
 * rebuilds the common filters, resets the toolbar and points the grid at either the live task
 * entity or the history entity; setFilter then reads the cache to narrow the query. Each action
 * checks the selection and the permission, validates task state, and then asks for confirmation or
 * opens a dialog; confirmCallBack and closedCallBack do the writes, log them and refresh the list.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;
import kd.ssc.task.util.SscLicenseUtil;

/**
 *
 * 质检任务管理列表插件
*
 */
public class QualityCheckManagementListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    private static final Log log = LogFactory.getLog(QualityCheckManagementListPlugin.class);

    /**
     * Set to true by afterCreateNewData and cleared by the first filterContainerInit that sees it,
     * so the common filters and the toolbar are built once on page load and not again when the
     * filter container is re-initialised later.
     */
    private boolean isFirstInitialForCommonFilter = false;

    /**
     * Replaced by setMetaData each time the grid switches entity, handed to the platform in
     * beforeCreateListColumns, and walked by setColumnVisable to decide which columns are shown.
     */
    private List<IListColumn> listColumns = new ArrayList<>();

    /**
     * Captured in filterContainerInit; later methods edit these lists in place by removing
     * columns, setting defaults and replacing combo items, instead of building new ones.
     */
    private List<FilterColumn> listFilterColumns = new ArrayList<>();
    private List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);
    /**
     * 快捷多选字段，质检方案
     */
    private String qualityCheckFilter = "qualitysamplelibrary.checkscheme.name";
    /**
     * 快捷多选字段，抽检样本库
     */
    private String qualityLibraryFilter = "qualitysamplelibrary.number";

    /**
     * Maps each guarded toolbar item key to the permission item id that permission() passes to the
     * permission check. A key that is not in the map yields a null permission id.
     */
    private static Map<String, String> permissionMap = new HashMap<>(7);
    static {
        permissionMap.put("quality_delete", "4715e1f1000000ac");
        permissionMap.put("quality_assignimme", "3FM3FR5W5OOB");
        permissionMap.put("quality_assigntask", "2STQTJ0/14T6");
        permissionMap.put("quality_returnassigntask", "16G+3Q55J2QA");
        permissionMap.put("quality_viewphoto", "/KT4ZAX6VRY0");
        permissionMap.put("quality_qingviewlist", "16G+83U7CY=/");
        permissionMap.put("quality_export", "4730fc9f000004ae");
        permissionMap.put("quality_recycle", "350U13O0WKB+");
        permissionMap.put("quality_cancelrecycle", "350UZ94KHS0L");
        permissionMap.put("quality_pause", "3D0XKLZXMPM8");
        permissionMap.put("quality_cancelpause", "3D0XNHQU6KKI");
        permissionMap.put("quality_discard", "3G+67S/Q53RL");
    }
    /**
     * Batch size used by splitTaskIdList, so each "in" query in openRedistributeForm carries at
     * most 1000 task ids.
     */
    private static final int RUNPAGESIZE = 1000;
    /**
     * Page-cache key for the bill type ids picked in the common filter, stored as a JSON list of
     * longs; imageDisplayCtrl reads it to decide whether the view-image button is shown.
     */
    private static final String BILL_TYPE_JSON = "billTypeJson";

    @Override
	public void beforeBindData(EventObject e) {
    	// 栏目页签--或查询，不能使用
    	FilterContainer filterContainerAp = this.getControl("filtercontainerap");
    	// The listener resets query-by-or to false on every event, so the filter container always
    	// combines its conditions with AND.
    	filterContainerAp.addQueryByOrListener(event -> event.setQueryByOr(false));
	}

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base class builds the filters first; the conditions below are appended to the same
        // list, so they narrow whatever the user chose.
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Only rows linked to a quality sample library (id greater than 0) appear, which keeps
        // ordinary tasks out of this list.
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary", ">", 0);
        filters.add(filterQualityCheckTask);
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
        // Appending "" turns a missing cache entry into the text "null", so the "0" test below
        // matches only when the scheme key was stored as "0" explicitly.
        String schemeId = getPageCache(somSchemeIdKey) + "";
        String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // A cached scheme id of "0" together with a known center means the plain check-scheme
        // condition is swapped for one on the smart check scheme, covering every smart scheme that
        // belongs to the center.
        if (schemeId.equals("0") && StringUtils.isNotBlank(sscId)) {
            QFilter qFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
            // A limit of -1 collects every matching smart scheme id rather than a single page of
            // them.
            List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("task_smartcheckscheme",
                    new QFilter[] {qFilter}, null, -1);
            QFilter delFilter = null;
            // Only the first condition on checkscheme.id is removed; the loop stops at the first
            // match.
            for (QFilter filter : filters) {
                if (filter.getProperty().equals("qualitysamplelibrary.checkscheme.id")) {
                    delFilter = filter;
                    break;
                }
            }
            if (delFilter != null) {
                filters.remove(delFilter);
            }
            filters.add(new QFilter("qualitysamplelibrary.smartcheckscheme.id", "in", schemeIds));
        }
        // 判断人员是否是组长
        String pageCacheByKey = getPageCache("identity");
        // Any identity other than "sysadmin", including a missing one, limits the list to the
        // groups the current user manages. For example, a user managing groups 7 and 9 sees only
        // tasks whose usergroup is 7 or 9, and never tasks with group 0.
        if (!"sysadmin".equals(pageCacheByKey)) {
            // 增加过滤条件，只显示当前用户所管理组的任务
            QFilter leaderGroupFilter = new QFilter("usergroup", "!=", 0L);
            // 当前操作人id
            String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
            // 获取当前用户管理的组
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, currUserId);
            QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
            filters.add(leaderGroupFilter);
            filters.add(leaderGroupFilter2);
        }

        // 按照创建时间倒序排列
        e.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 基础资料选择器 多选
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
        schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        // These fields are taken out of both the common and the fast filters; the scheme filters
        // get their own, different removal list further down.
        List<String> needRemoveColumnNameList = Arrays.asList(
                "expirestate",
                "creator.name",
                "personid.name",
                "applytime",
                "expenseitem",
                "supplier",
                "billno");
        CommonFilterUtil.setCanRemove(listFilterColumns,false);
        removeFilterForCheck(listFilterColumns, needRemoveColumnNameList);
        removeFilterForCheck(fastFilterColumns, needRemoveColumnNameList);
        List<String> schemeRemove = Arrays.asList(
                "applytime",
                "costdept.name",
                "expenseamount",
                "expenseitem",
                "supplier"
        );
        removeFilterForCheck(schemeFilterColumns, schemeRemove);
        // 只有首次需要构造列表字段，如果是切换小标签时，不需要处理
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            reBuildCommonFilter(listFilterColumns, null);
            handleToolBarState(this.getView());
        }
        // When an "isright" entry is present in the page cache, this list closes itself and a
        // team-leader form opens in its place with the list caption.
        String isright = getPageCache().get("isright");
        if (isright != null) {
            this.getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("caption", ResManager.loadKDString("质检任务管理列表", "QualityCheckManagementListPlugin_64",
                    "ssc-task-formplugin", new Object[0]));
            TeamLeaderApi.showForm(this.getView(), paramMap);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        /** 自定义listUserconfig,使列表在切换pageId时，可以缓存住刷新设置的每页条数 */
        if (getPageCache("setListUserConfig") != null) {
            BillList billList = this.getControl("billlistap");
            ListUserConfig instance = new ListUserConfig();
            instance.setPageRows(billList.getPageRow());
            instance.store("qualitytask-admin");
            PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
        } else {
            this.setPageCache("setListUserConfig", "1");
        }
        //页面初始化时判断是历史任务还是共享任务
        String poolType = getPageCache("pooltype");
        // 完成任务时
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            // A cached pool type that the completed pool's value contains (tested with contains)
            // sends the grid to the history entity; otherwise it reads live tasks.
            switchGridBillFormID("task_taskhistory", listFilterColumns);
        } else {
            switchGridBillFormID("task_task", listFilterColumns);
        }
        // The columns that switchGridBillFormID just rebuilt through setMetaData are handed over,
        // so the column set follows the entity selected above.
        args.setListColumns(listColumns);
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        // 小标签过滤的任务--状态
        String fieldKey = args.getListFieldKey();
        // In the state dropdown, values that map to no TaskStateEnum and the nine listed states
        // are removed. What remains are the states that apply to quality-check tasks.
        if ("state".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            List<TaskStateEnum> notNeedShowStates = Arrays.asList(
                    TaskStateEnum.TO_UPLOAD_IMAGE,
                    TaskStateEnum.TO_BE_AUDIT,
                    TaskStateEnum.PAUSE,
                    TaskStateEnum.RESCAN,
                    TaskStateEnum.REUPLOAD_IMAGE,
                    TaskStateEnum.AUDIT_PASSED,
                    TaskStateEnum.AUDIT_NOTPASSED,
                    TaskStateEnum.CANCEL,
                    TaskStateEnum.FLOWBACK
                    );
            comboItems.removeIf(p -> {
                TaskStateEnum taskState = TaskStateEnum.getTaskState(p.getValue());
                return taskState == null || notNeedShowStates.contains(taskState);
            });
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // These flags record which common filter the user just changed; the loops below read them
        // to decide which dependent filter values to empty.
        boolean isCleared = false;
        boolean isClearLibrary = false;
        boolean isClearGroup = false;
        boolean isRequiredClearState = false;
        boolean selectCurMonthOnSearchClick = false;
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
        // Describes only the common filter that changed in this search; the first FieldName entry
        // identifies it.
        Map<String, List<Object>> curCommonFilterMap = args.getCurrentCommonFilter();
        // 这些字段如果为空，value应直接设置为空数组，否则查询起来无效
        List<String> nullFieldValues = Arrays.asList(
                "tasktypeid.id",
                "orgid.id",
                "billtype.id",
                "qualitysamplelibrary.checkscheme.id"
        );
        if (curCommonFilterMap != null) {
            List<Object> curFieldNames = curCommonFilterMap.get("FieldName");
            String curComFieldName = curFieldNames.get(0).toString();
            // A change of center or group empties the task type, org, bill type and scheme values
            // and the sample library. A center change also resets the group, and it blanks the
            // cached scheme id so reBuildCommonFilter takes the createSmartLibraryFilter2 branch.
            if ("sscid.id".equals(curComFieldName)
            || "usergroup.id".equals(curComFieldName)) {
                isCleared = true;
                // 切换共享中心时清空组长
                if ("sscid.id".equals(curComFieldName)) {
                    isClearGroup = true;
                    // 质检方案参数需要清空
                    setPageCache(somSchemeIdKey, "");
                }
            } else if ("qualitysamplelibrary.checkscheme.id".equals(curComFieldName)) {
                // 方案发生变更
                isClearLibrary = true;
                // A scheme change caches the first chosen scheme id, which setFilter and the
                // library dropdown read, and marks the sample library value for clearing.
                List<Object> curValues = curCommonFilterMap.get("Value");
                setPageCache(somSchemeIdKey, curValues.get(0).toString());
            } else if ("pooltype".equals(curFieldNames.get(0))) {
                // A pool change empties the state filter, because states differ by pool. Switching
                // to the completed pool also arranges for completetime to default to this month at
                // the end of the method.
                isRequiredClearState = true;
                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curCommonFilterMap.get("Value").get(0))) {
                    selectCurMonthOnSearchClick = true;
                }
            } else if ("billtype.id".equals(curFieldNames.get(0))) {
                // 如果是单据类型就把值缓存
                List<Object> values = curCommonFilterMap.get("Value");
                // Only non-empty strings are kept and parsed to longs. For example, values "1001",
                // "" and 5 give [1001], which is stored as the JSON "[1001]".
                List<String> collect = values.stream().filter(p -> p instanceof String)
                        .map(Object::toString)
                        .filter(kd.bos.util.StringUtils::isNotEmpty)
                        .collect(Collectors.toList());
                List<Long> billTypeIdList = collect.stream().map(Long::parseLong).collect(Collectors.toList());
                getPageCache().put(BILL_TYPE_JSON, SerializationUtils.toJsonString(billTypeIdList));
            }
        }
        ListView view = (ListView) getView();
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // "customfilter" holds the common-filter entries and "schemefilter" holds the saved-scheme
        // entries; each entry has parallel FieldName and Value lists.
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        //获取所有自定以查询条件
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        //获取所有方案查询条件
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        //根据范围查询对应的单据
        String billFormId = "task_task";

        // Walks every field pair of each common-filter entry and caches the pool, center and group
        // values that later steps read.
        if (null != customlist && customlist.size() > 0) {
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> filterMap = customlist.get(i);
                List<Object> listValue = filterMap.get("Value");
                List<Object> listFieldName = filterMap.get("FieldName");
                String fieldName = null;
                String fieldValue = null;

                String curFieldName = listFieldName.get(0).toString();
                for (int j = 0; j < listFieldName.size(); j++) {
                    fieldName = listFieldName.get(j).toString();
                    fieldValue = listValue.get(j).toString();
                    if ("pooltype".equalsIgnoreCase(fieldName)) {
                        // 完成任务时
                        if(TaskPoolTypeEnum.COMPLETE.getValue().contains(fieldValue)){
                            billFormId = "task_taskhistory";
                        }
                        // The pool value is cached as given; the grid entity is chosen from
                        // billFormId after both loops.
                        setPageCache("pooltype", fieldValue);
                    } else if("sscid.id".equalsIgnoreCase(fieldName) || "sscid.name".equalsIgnoreCase(fieldName)) {
                        // The center value is cached whether the field arrives as id or as name.
                        setPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID", fieldValue);
                    } else if("usergroup.id".equals(fieldName)) {
                        // 为当前选中的组长赋值
                        String key = (String)listValue.get(0);
                        setPageCache("usergroupid", key);
                    }
                }
                // Clearing empties the entry's value list in place, so the search runs without it.
                // The state test reads fieldName, which holds the last field name of the entry
                // after the inner loop. Clearing any of the four listed fields also drops the
                // cached bill type JSON.
                if (nullFieldValues.contains(curFieldName) && isCleared) {
                    listValue.clear();
                    getPageCache().put(BILL_TYPE_JSON, "");
                } else if ("qualitysamplelibrary.id".equals(curFieldName) && (isCleared || isClearLibrary)) {
                    // 清空样本库
                    listValue.clear();
                } else if (isRequiredClearState && "state".equals(fieldName)) {
                    // 清空状态查询条件
                    listValue.clear();
                }
            }
        }
        if (null != schemelist && schemelist.size() > 0) {
            for (int i = 0; i < schemelist.size(); i++) {
                Map<String, List<Object>> schemeMap = schemelist.get(i);
                List<Object> listValue = schemeMap.get("Value");
                List<Object> listFieldName = schemeMap.get("FieldName");
                // Scheme filters can also set the pool and so the grid entity. An empty center
                // here stops the search before filters are rebuilt or the grid is switched.
                if ("pooltype".equals(listFieldName.get(0))) {
                    String pooltype = listValue.get(0).toString();
                    setPageCache("pooltype", pooltype);
                    if(TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)){
                        billFormId = "task_taskhistory";
                    }
                } else if ("sscid.id".equals(listFieldName.get(0))) {
                    if (null == listValue.get(0) || StringUtils.isEmpty(listValue.get(0).toString())) {
                        view.showTipNotification(ResManager.loadKDString("请选择共享中心。",
                                "QualityCheckManagementListPlugin_0", "ssc-task-formplugin"));
                        return;
                    }
                }
            }
        }
        // Order matters: the filters are rebuilt from the values just cached, then the group
        // default is set, then the toolbar, and the entity switch comes last because it rebuilds
        // metadata and columns from the final pool.
        reBuildCommonFilter(listFilterColumns, customlist);
        // 根据参数的清空组长，给组长设置默认值
        setUserGroupDefault(isClearGroup, customlist);
        handleToolBarState(view);
        //根据范围动态生成表格对应单据
        switchGridBillFormID(billFormId, listFilterColumns);
        // 完成列表下，完成时间默认查询本月
        if (null != customlist && selectCurMonthOnSearchClick) {
            for (Map<String, List<Object>> customMap : customlist) {
                if ("completetime".equals(customMap.get("FieldName").get(0))) {
                    // Runs after the entity switch and overwrites the completetime entry's value
                    // with the this-month compare type, so a completed list opens on the current
                    // month.
                    customMap.put("Value", Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
                }
            }
        }
    }

    /**
     * 清空组长后，组长给默认值
     * @param isRequiredClearGroup 是否是清空组长查询
     * @param customlist 自定义查询条件
     */
    private void setUserGroupDefault(boolean isRequiredClearGroup, List<Map<String, List<Object>>> customlist) {
        // Acts only after a center change. The first usergroup.id entry gets an empty value for
        // sysadmin, or else the first option of the group dropdown, which is also set as the
        // column default. If that dropdown has no options, the method returns and leaves the
        // entry's value as it was.
        if (!isRequiredClearGroup) {
            return;
        }
        for (Map<String, List<Object>> customMap : customlist) {
            List<Object> listValue = customMap.get("Value");
            List<Object> listFieldName = customMap.get("FieldName");
            String fieldName = (String) listFieldName.get(0);
            if (!"usergroup.id".equals(fieldName)) {
                continue;
            }
            String defaultValue = "";
            // Scans every column for the usergroup.name one; a column whose name differs leaves
            // defaultValue as "".
            for (int k = 0; k < listFilterColumns.size(); k++) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)listFilterColumns.get(k);
                if ("usergroup.name".equals(commonFilterColumn.getFieldName())) {
                    IPageCache pageCache = getPageCache();
                    String identity = pageCache.get("identity");
                    if ("sysadmin".equals(identity)) {
                        commonFilterColumn.setDefaultValue(defaultValue);
                    } else {
                        List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                        if (comboItems == null || comboItems.size() == 0) {
                            return;
                        }
                        defaultValue = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(defaultValue);
                    }
                }
            }
            // Replaces the first value in place, so the entry must already hold at least one
            // value; the break stops after the first group entry.
            listValue.set(0, defaultValue);
            break;

        }
    }

    /**
     * 查看影像
     *
     * @param selectedRowId 选择的行id
     */
    private void viewPhoto(Object selectedRowId) {
        // 目前单选
        String poolType = getPageCache("pooltype");
        // Uses an equality test on the completed pool to choose the history query, and reads the
        // billid, image number and bound bill type from the first returned row.
        boolean isHistoryTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
        DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, isHistoryTask);
        String billid = (String) selectedRowData.get(0).get("billid");
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        String isEdit = "0";
        // Passes "0" as the edit flag to the image viewer.
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList grid = this.getControl("billlistap");
        // Read once per click, so every branch below works on the rows selected at the moment of
        // the click.
        ListSelectedRowCollection selectedRows = grid.getSelectedRows();
        switch (itemKey) {
            case "quality_delete":
                // Guarded actions follow one pattern: a tip and stop when nothing is selected,
                // then the permission check, then the action itself or a permission error.
                if (selectedRows == null || selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    break;
                }
                if (this.permission(itemKey)) {
                    this.delete();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“删除”的权限。",
                            "QualityCheckManagementListPlugin_29", "ssc-task-formplugin"));
                }
                break;
            // Refresh needs neither a selection nor a permission.
            case "refresh":
                this.refreshBillList();
                break;
            case "quality_assignimme":
                if (selectedRows == null || selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    break;
                }

                if (this.permission(itemKey)) {
                    assign(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“立即分配”的权限。",
                            "QualityCheckManagementListPlugin_30", "ssc-task-formplugin"));
                }
                break;
            // Light analysis needs no selection; it works from the list's current general filter.
            case "quality_qingviewlist":

                if (this.permission(itemKey)) {
                    this.qingView();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“轻分析”的权限。",
                            "QualityCheckManagementListPlugin_31", "ssc-task-formplugin"));
                }
                break;
            case "quality_export":
                if (this.permission(itemKey)) {
                    // Export runs the platform's select-fields export operation on the list.
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“导出”的权限。",
                            "QualityCheckManagementListPlugin_32", "ssc-task-formplugin"));
                }
                break;
            case "quality_returnassigntask":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    reAssign(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“重分配”的权限。",
                            "QualityCheckManagementListPlugin_33", "ssc-task-formplugin"));
                }
                break;
            case "quality_viewphoto":
                // Viewing images needs exactly one selected row, because viewPhoto reads a single
                // task.
                if (selectedRows.size() > 1 || selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。",
                            "QualityCheckManagementListPlugin_1", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    this.viewPhoto(selectedRows.get(0).getPrimaryKeyValue());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“查看影像”的权限。",
                            "QualityCheckManagementListPlugin_28", "ssc-task-formplugin"));
                }
                break;
            case "quality_recycle":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    recycle(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“回收”的权限。",
                            "QualityCheckManagementListPlugin_40", "ssc-task-formplugin"));
                }
                break;
            case "quality_cancelrecycle":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    cancelRecycle(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“取消回收”的权限。",
                            "QualityCheckManagementListPlugin_41", "ssc-task-formplugin"));
                }
                break;
            case "quality_pause":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    this.qualityPause(selectedRows);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“暂挂”的权限。",
                            "QualityCheckManagementListPlugin_43", "ssc-task-formplugin"));
                }
                break;
            case "quality_cancelpause":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    // Cancel-pause has no dialog, so the list is refreshed straight away; a pause
                    // is refreshed in closedCallBack once its reason dialog returns.
                    this.qualityCancelPause(selectedRows);
                    this.refreshBillList();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“取消暂挂”的权限。",
                            "QualityCheckManagementListPlugin_44", "ssc-task-formplugin"));
                }
                break;
            case "quality_assigntask":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "QualityCheckManagementListPlugin_34", "ssc-task-formplugin"));
                    return;
                }
                if (this.permission(itemKey)) {
                    assignTask(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“任务分配”的权限。",
                            "QualityCheckManagementListPlugin_47", "ssc-task-formplugin"));
                }
                break;
            case "quality_discard":
                // Discard stops silently when nothing is selected, without a tip.
                if (selectedRows.size() == 0) {
                    return;
                }
                if (this.permission(itemKey)) {
                    discardTask(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“质检任务管理”的“废弃”的权限。",
                            "QualityCheckManagementListPlugin_51", "ssc-task-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重新分配
     *
     * @param selectedRowIds 选择的行id
     */
    private void reAssign(Object[] selectedRowIds) {
        // Re-assignment needs every selected task to be in the processing pool; any other pool
        // rejects the whole selection.
        if (isUnHandingTask(selectedRowIds)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("只有处理中环节的任务才允许重分配，请重新选择。",
                            "QualityCheckManagementListPlugin_12", "ssc-task-formplugin"));
            return;
        }

        // The primary keys are cast to Long, so the list's keys must be longs.
        List<Long> taskidList = new ArrayList<>(10);
        StringBuilder sbTaskId = new StringBuilder();
        for (Object selectedRow : selectedRowIds) {
            taskidList.add((Long)selectedRow);
            sbTaskId.append(selectedRow);
            sbTaskId.append(',');
        }
        // Drops the trailing comma. For example, ids 11 and 12 are cached as "11,12", which
        // closedCallBack splits back into a set.
        if (sbTaskId.length() > 0) {
            sbTaskId.deleteCharAt(sbTaskId.length() - 1);
        }
        getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
        openRedistributeForm(taskidList, "redistributetask");
   }

    /**
     * 任务分配
     * @param selectedRowIds 任务id
     */
    private void assignTask(Object[] selectedRowIds) {
        // Only unrecycled tasks in the to-be-distributed pool may be assigned by hand; the
        // "distributetask" callback then moves them into processing.
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅待分配状态的质检任务支持分配。",
                    "QualityCheckManagementListPlugin_10", "ssc-task-formplugin"));
            return;
        }
        List<Long> taskidList = new ArrayList<>(10);
        StringBuilder sbTaskId = new StringBuilder();
        for (Object selectedRow : selectedRowIds) {
            taskidList.add((Long)selectedRow);
            sbTaskId.append(selectedRow);
            sbTaskId.append(',');
        }
        if (sbTaskId.length() > 0) {
            sbTaskId.deleteCharAt(sbTaskId.length() - 1);
        }
        getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
        openRedistributeForm(taskidList, "distributetask");
    }

    /**
     * 丢弃任务
     * @param selectedRowIds 选中的行id
     */
    private void discardTask(Object[] selectedRowIds) {
        // Discard accepts only tasks in the to-be-distributed pool; the write happens in the
        // "btndiscard" branch of confirmCallBack.
        if (isUnNeedToDoTask(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅待分配状态的质检任务支持分配。",
                    "QualityCheckManagementListPlugin_10", "ssc-task-formplugin"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btndiscard", this);
        String strDeleteConfirmTip = ResManager.loadKDString("废弃质检任务操作不可逆，确认废弃选择的质检任务吗？",
                "QualityCheckManagementListPlugin_52", "ssc-task-formplugin");
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }


    /**
     * 轻分析
     */
    private void qingView() {
        BillList list = this.getControl("billlistap");
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        String pooltype = getPageCache("pooltype");
        // The serialized general filter lets the analysis page reproduce this list's current rows.
        String qFilter = getGeneralFiler(list);
        // The completed pool points the analysis at the history entity, using the same contains
        // test as elsewhere.
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        showParameter.setCustomParam("pooltype", pooltype);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = this.getView().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        FormShowParameter parent = this.getView().getFormShowParameter();
        // The new tab gets this view's parent page id, not this view's own page id, which travels
        // separately as the "pageId" parameter.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 分配
     */
    private void assign(Object[] selectedRowIds) {
        // Same state gate as manual assignment; on confirmation the "btnassigntask" branch runs
        // automatic distribution.
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅待分配状态的质检任务支持分配。",
                    "QualityCheckManagementListPlugin_10", "ssc-task-formplugin"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btnassigntask", this);
        String strDeleteConfirmTip = ResManager.loadKDString("您所选质检任务将分配给质检员，确认执行？",
                "QualityCheckManagementListPlugin_11", "ssc-task-formplugin");
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    /**
     * 删除--仅待分配状态的任务支持删除
     */
    private void delete() {
        // No state check happens before the prompt; whether the tasks may be deleted is checked
        // after confirmation in confirmCallBack.
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("deleteTask", this);
        String strDeleteConfirmTip = ResManager.loadKDString("确认删除当前记录？删除后无法恢复。",
                "QualityCheckManagementListPlugin_8", "ssc-task-formplugin");
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    /**
     * 回收 ---对正在质检的任务进行回收
     */
    private void recycle(Object[] selectedRowIds) {
        // Recycling needs every selected task to be in the checking state.
        if (isUnChecking(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待质检状态的质检任务进行回收。",
                    "QualityCheckManagementListPlugin_36", "ssc-task-formplugin"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btnrecycle", this);
        String strDeleteConfirmTip = ResManager.loadKDString("确认要执行回收操作吗？",
                "QualityCheckManagementListPlugin_37", "ssc-task-formplugin");
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    /**
     * 取消回收--对正在回收进行取消回收操作
     */
    private void cancelRecycle(Object[] selectedRowIds) {
        // Cancel-recycle needs every selected task to be in the recycle state.
        if (isUnRecycle(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择回收状态的质检任务取消回收。",
                    "QualityCheckManagementListPlugin_38", "ssc-task-formplugin"));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btncancelrecycle", this);
        String strDeleteConfirmTip = ResManager.loadKDString("确认要执行取消回收操作吗？",
                "QualityCheckManagementListPlugin_39", "ssc-task-formplugin");
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }
    /**
     * 确认提示框返回值
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Each branch acts only on a Yes result and reads the selection again from the grid, so it
        // works on the rows selected at confirmation time.
        super.confirmCallBack(event);

        if ("deleteTask".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                List<Object> ids = new ArrayList<>();
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }
                // Deletion is refused when any selected task sits outside the to-be-distributed
                // pool, whether in the live entity or the history entity.
                if (isExistedUnToDoTasks(ids)) {
                    getView().showTipNotification(ResManager.loadKDString("只有“待分配”状态的质检任务才可以被删除。",
                            "QualityCheckManagementListPlugin_13", "ssc-task-formplugin"));
                    return;
                }
                // 更新质检数量
                try(TXHandle h = TX.required()) {
                    // Joins the current transaction or starts one, so the delete, the log rows and
                    // the sample library counter changes commit or roll back together.
                    try {
                        if (ids.size() > 0) {
                            QFilter longNumberQfilter = new QFilter("id", "in", ids);
                            // The per-library task counts are read before the delete, because they
                            // come from the tasks that are about to disappear.
                            Map<Long, Integer> libIdAndTaskNum = TaskQueryServiceHelper.getQualitySampleLibraryId(ids);
                            // The log runs before the delete because it loads each task's bill
                            // number from task_task; a failure to write it lands in the catch and
                            // rolls the delete back.
                            addLog4DeletedTask(ids);
                            DeleteServiceHelper.delete("task_task", new QFilter[] {longNumberQfilter});
                            List<Long> libIdList = new ArrayList<>();
                            // Each library's counter is adjusted by the number of its deleted
                            // tasks; for example, three deleted tasks from library A lead to one
                            // call with A and 3.
                            libIdAndTaskNum.forEach((key, value) -> {
                                QualityCheckSchemeUtil.changeQualitySampleLib(key, value);
                                libIdList.add(key);
                            });
                            // 样本库下没有待分配任务时，重新计算计划完成时间
                            setPlanFinishTimeIfNotExistTask(libIdList);
                            getView().showSuccessNotification(
                                ResManager.loadKDString("删除成功。", "QualityCheckManagementListPlugin_14",
                                        "ssc-task-formplugin"));
                            getView().invokeOperation("refresh");
                        }
                    } catch (Exception e) {
                        // Marks the shared transaction for rollback, so no deletion or counter
                        // change survives, then reports the failure and refreshes the list.
                        h.markRollback();
                        getView().showErrorNotification(
                                ResManager.loadKDString("删除失败。", "QualityCheckManagementListPlugin_15", "ssc-task-formplugin"));
                        getView().invokeOperation("refresh");
                        log.error("任务删除失败", e);
                    }
                }
            }
        } else if ("btnassigntask".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                // Runs automatic distribution over the selected ids and then asks
                // QualityCheckSchemeUtil for the outcome code.
                QFilter filterId = new QFilter("id", "in", selectedRowIds);
                // 开始分配
                new TaskAutoDisTaskPro().autdoDis(filterId, DisTaskSourceEnum.AUTO_DIS_3, true);
                // 获得分配结果
                int count = QualityCheckSchemeUtil.getDispatcherResult(selectedRowIds);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("立即分配",
                        "QualityCheckManagementListPlugin_62", "ssc-task-formplugin");
                // The operation log is written whatever the outcome code turns out to be.
                addLog("assignTask", opName, Arrays.asList(selectedRowIds));
                // A code of 2 gives the full-success message, 1 the partial message, and any other
                // value the failure message.
                if (count == 2) {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("质检任务已分配成功。", "QualityCheckManagementListPlugin_16",
                                    "ssc-task-formplugin"));
                } else if (count == 1) {
                    getView().showTipNotification(ResManager
                            .loadKDString("您选择的质检任务部分分配成功，可联系管理员查看原因。",
                                    "QualityCheckManagementListPlugin_17", "ssc-task-formplugin"));
                } else {
                    getView().showErrorNotification(ResManager
                            .loadKDString("质检任务分配失败。请检查员工在岗情况和任务分配规则配置。",
                                    "QualityCheckManagementListPlugin_18", "ssc-task-formplugin"));
                }
                this.refreshBillList();
            }
        } else if ("btnrecycle".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,pooltype,state,personid,expirestate,qualitysamplelibrary";
                DynamicObject[] recycleIds =
                        BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[] {qFilter});
                // Recycled tasks go back to the to-be-distributed pool in the recycle state with
                // no assignee and expire state "1", which is why the undistributed toolbar shows
                // cancel-recycle.
                Object state = TaskStateEnum.RECYCLE.getValue();
                Object pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject lib = recycleIds[i];
                    lib.set("pooltype", pooltype);
                    lib.set("state", state);
                    lib.set("personid", 0);
                    lib.set("expirestate", "1");
                }
                // The sample libraries are updated only after the task rows are saved.
                SaveServiceHelper.save(recycleIds);
                // 更新质检样本库的质检状态
                for (int i = 0; i < recycleIds.length; i++) {
                    // One library update runs per task, so a library shared by three recycled
                    // tasks is updated three times.
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                List<Object> ids = Arrays.stream(recycleIds)
                    .map(r -> r.get("id"))
                    .collect(Collectors.toList());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("回收",
                        "QualityCheckManagementListPlugin_60", "ssc-task-formplugin");
                addLog("recycle", opName, ids);
                String msg;
                // The count shown is the number of tasks loaded and saved, not the number
                // selected.
                msg = String.format(
                        ResManager.loadKDString("任务回收成功%s条。", "TaskAdministrateListPlugin_35", "ssc-task-formplugin"),
                        recycleIds.length);
                this.getView().showSuccessNotification(msg, 2000);

                this.refreshBillList();
            }
        } else if ("btncancelrecycle".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,qualitysamplelibrary,state";
                DynamicObject[] recycleIds =
                        BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[] {qFilter});
                // 按普通质检方案和智能质检方案分别提取方案id
                Map<Long, Long> qualityCheckSchemeIds = new HashMap<>(16);
                // Tasks are split by the library's issmart flag, because plain and smart schemes
                // live in different entities; both maps are keyed by task id.
                Map<Long, Long> smartQualityCheckSchemeIds = new HashMap<>(16);
                for (int i = 0; i < recycleIds.length; i++) {
                    boolean isSmart = (Boolean)recycleIds[i].get("qualitysamplelibrary.issmart");
                    if (!isSmart) {
                        Long taskId = (Long)recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long)recycleIds[i].get("qualitysamplelibrary.checkscheme.id");
                        qualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    } else {
                        Long taskId = (Long)recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long)recycleIds[i].get("qualitysamplelibrary.smartcheckscheme.id");
                        smartQualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    }
                }
                Set<Object> ids = new HashSet<>(recycleIds.length);
                // Each task is counted once its state has been saved, including when the scheme's
                // method matched neither branch and the state stayed as loaded.
                int successCount = 0;
                Iterator<Map.Entry<Long,Long>> iterator = qualityCheckSchemeIds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long,Long> entry = iterator.next();
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load(
                        "task_qualitycheckscheme", disMethods, new QFilter[] {filter});
                    // Reads the first scheme row, so the task's scheme must exist. Method "0"
                    // sends the task to manual distribution and "1" to automatic distribution.
                    String disMethod = (String)idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load(
                            "task_task", state, new QFilter[] {qfilter});
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    // One save per task; the smart loop below does the same against the smart
                    // scheme entity.
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }
                Iterator<Map.Entry<Long,Long>> it = smartQualityCheckSchemeIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long,Long> entry = it.next();
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load("task_smartcheckscheme", disMethods,
                            new QFilter[] {filter});
                    String disMethod = (String)idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load(
                            "task_task", state, new QFilter[] {qfilter});
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }
                // 更新质检样本库的质检状态
                for (int i = 0; i < recycleIds.length; i++) {
                    // Each task's library is refreshed once per task, the same as in the recycle
                    // branch.
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                MultiLangEnumBridge opName = new MultiLangEnumBridge("取消回收",
                        "QualityCheckManagementListPlugin_59", "ssc-task-formplugin");
                // The ids collected above are logged; they are taken from both maps, so plain and
                // smart tasks are both included.
                addLog("cancelRecycle", opName, new ArrayList<>(ids));
                String msg;
                msg = String.format(
                        ResManager.loadKDString("取消回收成功%s条。", "QualityCheckManagementListPlugin_42", "ssc-task-formplugin"),
                        successCount);
                this.getView().showSuccessNotification(msg, 2000);

                this.refreshBillList();
            }
        } else if ("btndiscard".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,pooltype,state,qualitysamplelibrary";
                DynamicObject[] discardTasks =
                        BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[] {qFilter});
                // Discarded tasks move to the completed pool in the discard state.
                Object state = TaskStateEnum.DISCARD.getValue();
                Object poolType = TaskPoolTypeEnum.COMPLETE.getValue();
                for (int i = 0; i < discardTasks.length; i++) {
                    DynamicObject task = discardTasks[i];
                    task.set("pooltype", poolType);
                    task.set("state", state);
                }
                // Runs in a new transaction of its own, closed in the finally block below, so a
                // rollback covers only the discard writes.
                TXHandle txHandle = TX.requiresNew("som_do_qualitymanagement_discard");
                try {
                    SaveServiceHelper.save(discardTasks);
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("废弃",
                            "QualityCheckManagementListPlugin_57", "ssc-task-formplugin");
                    addLog("discard", opName,
                            Arrays.stream(discardTasks).map(d -> d.get("id")).collect(Collectors.toList()));
                    // 保存历史任务记录
                    for (DynamicObject discardId : discardTasks) {
                        // Each discarded task is also written to history through
                        // QualityTaskHelper, inside the same transaction.
                        QualityTaskHelper.saveQualityHistoryTask(discardId.getLong("id"));
                    }
                    // 更新抽检方案对应任务数量，检查方案是否完成质检
                    Map<Long, Integer> libTasks = new HashMap<>();
                    // Counts discarded tasks per library. For example, tasks in libraries A, A and
                    // B give A=2 and B=1, passed as "addnum".
                    for (int i = 0; i < discardTasks.length; i++) {
                        DynamicObject idData = discardTasks[i];
                        Long id = (Long)idData.get("qualitysamplelibrary.id");
                        libTasks.compute(id, (k, v) -> v == null ? 1 : v + 1);
                    }
                    libTasks.forEach((lib, addNum) -> {
                        Map<String, Object> changeData = new HashMap<>(3);
                        changeData.put("addnum", addNum);
                        // A library that counts as complete gets state "4" and a completion time
                        // of now; otherwise its state is recomputed. The expire state is
                        // recomputed in both cases.
                        if (QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(lib)) {
                            changeData.put("checkcompletetime", new Date());
                            changeData.put("state", "4");
                        } else {
                            changeData.put("state", QualityCheckSchemeUtil.getLibState(lib));
                        }
                        changeData.put("expirestate", QualityCheckSchemeUtil.getLibExpireState(lib));
                        QualityCheckSchemeUtil.changeQualitySampleLib(lib, changeData);
                    });
                } catch (Exception e) {
                    // Rolls back the discard, reports the failure and returns, so neither the
                    // success message nor the refresh runs.
                    txHandle.markRollback();
                    getView().showErrorNotification(ResManager.loadKDString(
                        "废弃失败。", "QualityCheckManagementListPlugin_54", "ssc-task-formplugin"));
                    log.error("废弃失败。", e);
                    return;
                } finally {
                    if (txHandle != null) {
                        txHandle.close();
                    }
                }
                String msg = String.format(
                    ResManager.loadKDString("任务废弃成功%s条。",
                            "QualityCheckManagementListPlugin_53", "ssc-task-formplugin"),
                    discardTasks.length);
                this.getView().showSuccessNotification(msg);
                this.refreshBillList();
            }
        }
    }

    private void addLog4DeletedTask(List<Object> deletedTaskIds) {
        IFormView view = getView();
        String appNumber = view.getFormShowParameter().getAppId();
        // A single space stands in for the app id when the form has no app number or the number
        // resolves to no app.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        // The log object is the view's own entity, and every row names the bill number of one
        // deleted task.
        String entityId = view.getEntityId();

        MultiLangEnumBridge opName =
            new MultiLangEnumBridge("删除任务", "QualityCheckManagementListPlugin_55", "ssc-task-formplugin");
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务单据编号%s，删除成功。", "TaskAdministrateListPlugin_86",
            "ssc-task-formplugin");

        Map<Long, String> taskBillNumMap = getTaskBillNumMap(deletedTaskIds);

        List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTaskIds.size());
        for (Object taskId : deletedTaskIds) {
            OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
            opLogAppInfo.setBizAppID(appId);
            opLogAppInfo.setBizObjID(entityId);
            opLogAppInfo.setOpName("deleteTask", opName);
            // The id is used as a map key, so it must be a Long for its bill number to be found; a
            // missing entry puts null in the description.
            opLogAppInfo.setOpDesc(opDes, new String[] {taskBillNumMap.get(taskId)});
            appLogInfoList.add(opLogAppInfo);
        }

        // Nothing here catches errors, so a failed batch write propagates to the caller's
        // transaction.
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    private Map<Long, String> getTaskBillNumMap(List<Object> taskIds) {
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billnumber";
        // Only task_task is queried, so ids found only in history yield no entry. Ids are unique
        // keys, so toMap meets no duplicate keys.
        DynamicObject[] taskList =
            BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
        return Arrays.stream(taskList)
            .collect(
                Collectors.toMap(dyo -> dyo.getLong("id"), dyo -> dyo.getString("billnumber")));
    }
    /**
     * 样本库下不存在待分配任务时，按最晚接收时间设置计划完成时间
     * @param libIdList 库id
     */
    private void setPlanFinishTimeIfNotExistTask(List<Long> libIdList) {
        HashMap<Long, Date> receiveTimeMap = new HashMap<>();
        // A library that still has any to-be-distributed task is skipped; only libraries with none
        // left get a new planned finish time.
        for (Long libId: libIdList) {
            QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
            QFilter filterProcess = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
            // 存在未分配的任务则跳过
            if (QueryServiceHelper.exists("task_task", new QFilter[] {filterLibId, filterProcess})) {
                continue;
            }
            // Processing tasks are read from task_task and completed ones from task_taskhistory. A
            // library with neither is skipped and keeps its planned time.
            QFilter filterTask = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
            QFilter filterTaskHistory = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
            DynamicObjectCollection taskList = QueryServiceHelper.query("task_task",
                    "id,receivetime,qualitysamplelibrary",
                    new QFilter[] {filterLibId, filterTask});
            DynamicObjectCollection taskHistoryList = QueryServiceHelper.query("task_taskhistory",
                    "id,receivetime,qualitysamplelibrary",
                    new QFilter[] {filterLibId, filterTaskHistory});
            if (taskList.isEmpty() && taskHistoryList.isEmpty()) {
                continue;
            }
            // Keeps the latest receive time per library across both lists. For example, 09:00 and
            // 10:30 leave 10:30.
            for (DynamicObject dynamicObject : taskList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                } else if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime")) < 0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                }
            }
            for (DynamicObject dynamicObject : taskHistoryList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                } else if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime")) < 0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                }
            }
        }
        for (Map.Entry<Long, Date> entry: receiveTimeMap.entrySet()) {
            DynamicObject checkScheme =
                    QualityCheckSchemeUtil.getQualityCheckScheme(Long.parseLong(entry.getKey() + ""));
            // The planned finish time is derived from the library's check scheme and that latest
            // receive time.
            Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, entry.getValue());
            // A new object carrying only the id and planFinishTime is passed to update, so only
            // that field is written.
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", entry.getKey());
            dyo.set("planFinishTime", planFinishTime);
            SaveServiceHelper.update(new DynamicObject[] {dyo});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return means the dialog was closed without a result, so nothing is changed.
        if (returnData ==  null) {
            return;
        }
        if ("redistributetask".equalsIgnoreCase(actionId) || "distributetask".equalsIgnoreCase(actionId)) {
            boolean isReDis = "redistributetask".equalsIgnoreCase(actionId);
            try {
                // Task ids come from the comma-joined string cached by assignTask or reAssign just
                // before the dialog opened.
                String taskIdStr = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID");
                String[] taskIds = StringUtils.split(taskIdStr, ",");
                Set<Long> taskIdSet = new HashSet<>(16);
                for (String taskId:taskIds) {
                    taskIdSet.add(Long.valueOf(taskId));
                }
                QFilter filterId = new QFilter("id", "in", taskIdSet);
                DynamicObject[] tasks = BusinessDataServiceHelper.load(
                        "task_task",
                        "id,personid,usergroup,orignalperson,receivetime,state,reformperson,matchrule,pooltype,qualitysamplelibrary.id",
                        new QFilter[] {filterId});
                // If none of the cached tasks can be loaded, an error is shown and nothing is
                // saved.
                if (null == tasks || tasks.length == 0) {
                    if (isReDis) {
                        getView().showErrorNotification(
                            ResManager.loadKDString("质检任务重分配失败。原因：未获取到您选择的质检任务信息。",
                                    "QualityCheckManagementListPlugin_19", "ssc-task-formplugin"));
                    } else {
                        getView().showErrorNotification(
                            ResManager.loadKDString("质检任务分配失败。原因：未获取到您选择的质检任务信息。",
                                    "QualityCheckManagementListPlugin_48", "ssc-task-formplugin"));
                    }
                    return;
                }
                //记录日志
                if (isReDis) {
                    // The log is written before the tasks are updated, using the ids that were
                    // loaded.
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("重分配",
                            "QualityCheckManagementListPlugin_58", "ssc-task-formplugin");
                    addLog("reDistributeTask", opName,
                            Arrays.stream(tasks).map(t -> t.get("id")).collect(Collectors.toList()));
                } else {
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("任务分配",
                            "QualityCheckManagementListPlugin_61", "ssc-task-formplugin");
                    addLog("distributeTask", opName,
                            Arrays.stream(tasks).map(t -> t.get("id")).collect(Collectors.toList()));
                }
                for (DynamicObject item:tasks) {
                    // The dialog returns "person_group". For example, "1001_2002" assigns person
                    // 1001 in group 2002.
                    String[] splits = ((String)returnData).split("_");
                    item.set("personid", splits[0]);
                    // 如果要分配的人的原环节是整改中或者暂挂整改中，那么分配后，整改人是当前人员
                    String taskState = item.getString("state");
                    // Tasks in rectifying or paused rectifying get the new person as the
                    // rectifier; every other task records the new person as the original handler.
                    if (taskState.equals(TaskStateEnum.RECTIFYING.getValue()) ||
                            taskState.equals(TaskStateEnum.PAUSE_RECTIFYING.getValue())) {
                        item.set("reformperson", splits[0]);
                    } else {
                        item.set("orignalperson", splits[0]);
                    }
                    item.set("usergroup", splits[1]);
                    item.set("receivetime", new Date());
                    // 清空匹配规则
                    item.set("matchrule", 0L);
                    // Only first-time distribution moves a task into the checking state and the
                    // processing pool; re-assignment keeps both as they were.
                    if (!isReDis) {
                        item.set("state", TaskStateEnum.CHECKING.getValue());
                        item.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
                    }
                }
                SaveServiceHelper.save(tasks);
                // Plan end times are set only for first-time distribution.
                if ("distributetask".equalsIgnoreCase(actionId)) {
                    QualityCheckSchemeUtil.setPlanEndTime(tasks);
                }
                // 只有关联质检库的任务才更新样本库
                Set<Long> libs = Arrays.stream(tasks)
                        .filter(t -> t.getLong("qualitysamplelibrary.id") != 0)
                        .map(t -> t.getLong("qualitysamplelibrary.id"))
                        .collect(Collectors.toSet());
                // Libraries with id 0 are filtered out above, and each distinct library is
                // refreshed once.
                libs.forEach(l -> QualityCheckSchemeUtil.changeQualitySampleLib(l, 0));
                if (isReDis) {
                    getView().showSuccessNotification(
                        ResManager.loadKDString("质检任务重分配成功。", "QualityCheckManagementListPlugin_20", "ssc-task-formplugin"),
                                3000);
                } else {
                    getView().showSuccessNotification(
                            ResManager.loadKDString("质检任务已成功分配。", "QualityCheckManagementListPlugin_49", "ssc-task-formplugin"),
                            3000);
                }
                // 需要刷新下视图
                this.refreshBillList();
            } catch (Exception exp) {
                // On any error the list is refreshed so it shows what was actually stored.
                if (isReDis) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("质检任务重分配失败。", "QualityCheckManagementListPlugin_21", "ssc-task-formplugin"));
                } else {
                    getView().showErrorNotification(
                            ResManager.loadKDString("质检任务分配失败。", "QualityCheckManagementListPlugin_50", "ssc-task-formplugin"));
                }
                getView().invokeOperation("refresh");
            }
        } else if ("action_quality_pause".equals(actionId)) {
            // The pause dialog's result map is handed to the helper, which applies the pause; the
            // list is refreshed afterwards.
            QualityApprovalPendingHelper.qualityPauseAction(getView(), (Map) returnData);
            refreshBillList();
        }
    }

    /**
     * 初始化事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Marks the first init and seeds the cached pool type that the column and toolbar setup
        // read.
        super.afterCreateNewData(e);
        /** 表示此时是首次初始化 */
        isFirstInitialForCommonFilter = true;
        //初始化时判断是历史任务还是共享任务
        Map<String, Object> params = getCustomParams();
        List poolTypeList = params.get("pooltype") == null ? null : (List)params.get("pooltype");
        // The first entry of the "pooltype" custom parameter wins; without it the list opens on
        // the to-be-distributed pool.
        if (poolTypeList != null && poolTypeList.size() > 0) {
            setPageCache("pooltype", (String) poolTypeList.get(0));
        } else {
            setPageCache("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        }
    }

    /**
     * 单据列表超链接，打开质检任务
     * @param hyperlinkclickargs 事件对象
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Cancels the platform's default link handling; only subject links open anything.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = this.getView();
        String fieldName = args.getFieldName();
        if ("subject".equals(fieldName)) {
            // 查询超链接对应的id
            ListSelectedRow row = ((BillList)view.getControl("billlistap")).getCurrentSelectedRowInfo();
            if (null == row) {
                view.showTipNotification(ResManager.loadKDString("请选择要查看的质检任务。",
                        "QualityCheckManagementListPlugin_22", "ssc-task-formplugin"));
                return;
            }
            // The task id comes from the current selected row; the pool decides whether the
            // history copy is opened.
            Long taskId = Long.valueOf(row.getPrimaryKeyValue() + "");
            String poolType = getPageCache("pooltype");
            boolean isHisTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
            TaskApprevalHelper.showFormToQualityCheck(view, taskId, isHisTask, null,
                    TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue(), false);
        }
    }

    private void removeFilterForCheck(List<FilterColumn> filterColumns, List<String> needRemoveColumnNameList) {
        // Removes in place from the list it is given, so the caller's list shrinks.
        filterColumns.removeIf(p -> needRemoveColumnNameList.contains(p.getFieldName()));
    }

    private String getPageCache(String key) {
        return this.getPageCache().get(key);
    }

    private void setPageCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    /**
     * 刷新BillList
     */
    private void refreshBillList() {
        BillList list = this.getControl("billlistap");
        // Clearing the selection before refreshing keeps later actions from reading rows that may
        // have changed.
        list.clearSelection();
        list.refresh();
    }

    /**
     * 获取列表通用过滤条件的序列化串
     */
    private String getGeneralFiler(BillList list) {
        List<QFilter> generalfilter = list.generalFilterParameter().getQFilters();
        // Starts from the always-true "1 = 1", so the AND chain has a seed and an empty filter
        // list still serializes to a valid condition.
        QFilter generalqf = new QFilter("1", "=", 1);
        for (QFilter f : generalfilter) {
            generalqf = generalqf.and(f);
        }
        return generalqf.toSerializedString();
    }

    /**
     * *功能简要描述: 根据任务池类型，切换查询表单标识的方法
     */
    private void switchGridBillFormID(String localBillFormId, List<FilterColumn> listFilter) {
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(localBillFormId);
        // The entity id is cleared before setMetaData, which sets it again from the new entity's
        // list metadata.
        billList.setEntityId("");
        billList.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");
        // 设置默认数据元数据
        setMetaData(localBillFormId);
        // billList 赋值常用过滤列的并刷新
        Map<String, List<String>> entryFields = new HashMap<>(1);
        // The cost department, expense item, expense amount and supplier fields come from the
        // billinfoentry entry of the new entity.
        entryFields.put(
                "billinfoentry",
                Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        // The switch helper receives this plugin's filter and column lists, so its changes apply
        // to the lists the rest of the plugin reads.
        switchEntryEntity.setFilterColumns(this.fastFilterColumns, this.listFilterColumns, this.schemeFilterColumns);
        switchEntryEntity.setListColumns(this.listColumns);
        // Column visibility is reapplied last, after setMetaData has replaced listColumns with the
        // new entity's columns.
        switchEntryEntity.switchAction(billList);
        // 单据数据设置完成后重新设置下列表列可见行
        rebuildGridColumn();
    }

    /**
     * 设置 beforeCreateListColumns
     * @param billFormId 表单id
     */
    private void setMetaData(String billFormId) {
        BillList billList = this.getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // When list metadata exists, its page size, entity id and column items are copied onto the
        // grid; a saved "qualitytask-admin" page size then overrides the metadata one.
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);
            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());
            // 优先配置
            ListUserConfig userConfig = ListUserConfig.retrieve("qualitytask-admin");
            if (null != userConfig) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }
        // The column arguments are rebuilt from the updated grid and stored in listColumns for
        // beforeCreateListColumns and rebuildGridColumn.
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        this.listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    /**
     * 处理工具栏状态
     */
    private void handleToolBarState(IFormView view) {
        String poolType = getPageCache("pooltype");
        // An empty pool type is treated like the to-be-distributed pool.
        if(StringUtils.isEmpty(poolType) || TaskPoolTypeEnum.TO_BE_DIS.getValue().equalsIgnoreCase(poolType)) {
            setUndistributedState(view);
        } else {
            setDistributedState(view, poolType);
        }
        // The image button is set after the pool buttons, so its visibility depends only on the
        // center and bill type configuration.
        setImageButton();
    }

    /**
     * 设置未分配的状态
     */
    private void setUndistributedState(IFormView view) {
        // 隐藏
        List<String> hideButtons = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_viewphoto",
                "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more", "admin_repulse", "admin_viewphoto", "admin_pause", "admin_redistribution",
                "admin_qingviewlist", "admin_assigntask", "admin_modifypriority","admin_viewflowchart", "admin_back",
                "admin_cancleback", "admin_more", "maintenance", "identifyinginvoice",
                "quality_returnassigntask", "checkvoucherbtn", "quality_recycle",
                "removemutexcache", "admin_checkvoucher", "quality_pause",
                "quality_cancelpause", "recalctime", "btncirculation", "circulatelog");
        // 显示
        List<String> showButtons = Arrays.asList("quality_discard", "quality_delete",
                "quality_assignimme", "quality_assigntask",
                "quality_qingviewlist", "quality_export", "quality_cancelrecycle");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[29]));
        // Cancel-recycle shows here because recycled tasks are moved back into the
        // to-be-distributed pool.
        view.setVisible(Boolean.TRUE, showButtons.toArray(new String[7]));
    }

    /**
     * 设置分配的状态
     */
    private void setDistributedState(IFormView view, String poolType) {
        // 隐藏
        List<String> hideButtons = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_viewphoto",
                "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                "mytask_qingviewlist", "mytask_more", "admin_repulse", "admin_viewphoto", "admin_pause", "admin_redistribution",
                "admin_qingviewlist", "admin_assigntask", "admin_modifypriority","admin_viewflowchart", "admin_back",
                "admin_cancleback", "admin_more", "maintenance", "identifyinginvoice",
                "quality_delete", "quality_assignimme", "quality_assigntask", "checkvoucherbtn",
                "quality_cancelrecycle", "removemutexcache", "admin_checkvoucher", "recalctime", "quality_discard", "btncirculation", "circulatelog");
        // 显示
        List<String> showButton = Arrays.asList("quality_qingviewlist", "quality_export");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[29]));
        view.setVisible(Boolean.TRUE, showButton.toArray(new String[5]));
        // 处理中状态的按钮
        if (TaskPoolTypeEnum.PROCESSING.getValue().equalsIgnoreCase(poolType)) {
            // Re-assign, recycle, pause and cancel-pause are shown only in the processing pool; in
            // the completed pool they are hidden.
            view.setVisible(Boolean.TRUE, "quality_returnassigntask");
            view.setVisible(Boolean.TRUE, "quality_recycle");
            view.setVisible(Boolean.TRUE, "quality_pause", "quality_cancelpause");
        } else {
            view.setVisible(Boolean.FALSE, "quality_returnassigntask");
            view.setVisible(Boolean.FALSE, "quality_recycle");
            view.setVisible(Boolean.FALSE, "quality_pause", "quality_cancelpause");
        }
    }

    /**
     * 是否存在不是待分配的任务
     */
    private boolean isUnNeedToDoTask(Object ids) {
        ORM orm = ORM.create();
        QFilter filterId = new QFilter("id", "in", ids);
        // True when any selected id is in task_task outside the to-be-distributed pool; ids that
        // are not in task_task do not count.
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        return orm.exists("task_task", new QFilter[] {filterId, filterPoolType});
    }

    /**
     *是否存在不是处理中状态的任务
     * @param ids 已经选择的单据id
     * @return true存在不是处理中状态的任务，反之则为false
     */
    private boolean isUnHandingTask(Object ids) {
        // True when any selected task is outside the processing pool.
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.PROCESSING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[] {filterId, filterPoolType});
    }

    /**
     * 查询选择的单据中是否存在不是质检中的任务
     */
    private boolean isUnChecking(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        // True when any selected task is not in the checking state.
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.CHECKING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[] {filterId, filterState});
    }
    /**
     * 判断选择的单据中是否存在未回收的任务
     * @param ids 已经选择的单据
     * @return true代表存在非回收状态的任务，反之为false
     */
    private boolean isUnRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        // True when any selected task is not in the recycle state.
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[] {filterId, filterState});
    }

    /**
     * 判断选择的单据是否已经回收
     * @param ids 已经选择的单据
     * @return true代表存在已回收的任务，反之为false
     */
    private boolean isRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        // True when any selected task is already in the recycle state.
        QFilter filterState = new QFilter("state", "=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[] {filterId, filterState});
    }

    /**
     * 获取表单显示参数中的自定义参数
     * @return 自定义参数
     */
    private Map<String, Object> getCustomParams() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParams();
    }

    /**
     * 是否存在不是待分配的任务
     * @param ids 任务id
     * @return 存在则为true
     */
    private boolean isExistedUnToDoTasks(List<Object> ids) {
        QFilter filterIds = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        // Checks the live entity first and the history entity only when the live one has no match.
        if (QueryServiceHelper.exists("task_task",
                new QFilter[] {filterIds, filterPoolType})) {
            return true;
        }
        return QueryServiceHelper.exists("task_taskhistory",
                new QFilter[] {filterIds, filterPoolType});
    }

    /**
     * 重新构建公共过滤列
     *
     */
    private void reBuildCommonFilter(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            // Each common filter column is cast to CommonFilterColumn, so every column in the list
            // must be of that type.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            //质检样本库需要单独处理
            if (columnName.equals(qualityLibraryFilter)) {
                // The sample library column's child columns are cleared before its options are
                // rebuilt below.
                filterColumn.getFilterColumns().clear();
            }
            //根据列表和字段名获取相应的逻辑实现类
            if (TaskCommonFilterFactory.getQualityListFieldSet().contains(columnName)) {
                // Fields registered for the quality list are delegated to their own filter
                // service, which gets the page cache, the view and the filter container.
                TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(columnName);
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(), this.getView(),
                        (FilterContainer) this.getControl("filtercontainerap"));
                service.invokeQualityList(commonFilterDTO);
            }
            String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
            // With a center cached, the scheme column gets smart-scheme options for that center.
            if (columnName.equals(qualityCheckFilter) && StringUtils.isNotBlank(sscId)) {
                CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
            }
            String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
            String schemeId = getPageCache(somSchemeIdKey);
            if (columnName.equals(qualityLibraryFilter) && StringUtils.isNotBlank(sscId)) {
                // A scheme id of "0" appends the center's smart libraries to the current options
                // and caches "0" again. An empty scheme id builds a new option list from the
                // current options plus the smart libraries.
                if ("0".equals(schemeId)) {
                    createSmartLibraryFilter(commonFilterColumn, Long.parseLong(sscId));
                    setPageCache(somSchemeIdKey, "0");
                } else if (StringUtils.isEmpty(schemeId)) {
                    createSmartLibraryFilter2(commonFilterColumn, Long.parseLong(sscId));
                }
            }
        }
        //根据池做部分常用过滤字段的过滤
        removeFilterColsByPoolType();
        // Time-field defaults are applied only during a search, when the custom filter list
        // exists.
        if (null != customlist) {
            setTimeFilterColsByPoolType(listFilter, customlist);
        }
    }

    /**
     * 智能方案关联单据 过滤
     * @param filterColumn  filterColunmn
     * @param sscId  ssc id
     */

    private void createSmartLibraryFilter(CommonFilterColumn filterColumn, Long sscId) {
        // Queries sample libraries by the center of their smart scheme, with an issmart condition
        // added; each option shows the library number and carries its id.
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary",
                "id,number,name", new QFilter[] {filters});
        if (sampleLibraries.isEmpty()) {
            return;
        }
        // Adds to the column's existing option list in place instead of replacing it.
        List<ComboItem> hadComboItems = filterColumn.getComboItems();
        sampleLibraries.forEach(lib -> hadComboItems.add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
    }

    /**
     * 智能方案关联单据 过滤
     * @param filterColumn  filterColunmn
     * @param sscId  ssc id
     */

    private void createSmartLibraryFilter2(CommonFilterColumn filterColumn, Long sscId) {
        // Unlike createSmartLibraryFilter, this version copies the current options into a new list
        // and sets that list on the column.
        List<ComboItem> hadComboItems = filterColumn.getComboItems();
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary",
                "id,number,name", new QFilter[] {filters});
        if (sampleLibraries.isEmpty()) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.addAll(hadComboItems);
        sampleLibraries.forEach(lib -> comboItems.add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
        filterColumn.setComboItems(comboItems);
    }

    /**
     * 根据池类型过滤字段
     */
    private void removeFilterColsByPoolType() {
        String poolType = getPageCache("pooltype");
        Set<String> needRemoveCols = new HashSet<>(4);
        // 存在任务池过滤列时，按池类型移除不需要的时间过滤字段
        for(int i =0, size = this.listFilterColumns.size(); i < size; i ++) {
            // Acts only when a pooltype column is present; the loop stops at the first one.
            CommonFilterColumn filterColumn = (CommonFilterColumn)listFilterColumns.get(i);
            if (!filterColumn.getFieldName().equals("pooltype")) {
                continue;
            }
            // Each pool keeps only its own time field. For example, the processing pool keeps
            // receivetime and drops taskcreatetime and completetime; an unknown pool removes
            // nothing.
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                needRemoveCols.add("receivetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("receivetime");
            }
            break;
        }
        if (!needRemoveCols.isEmpty()) {
            this.listFilterColumns.removeIf(o -> needRemoveCols.contains(o.getFieldName()));
        }
    }

    /**
     * 设置汇总查询时间字段的默认值
     *
     */
    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        Set<String> timeFieldSet = TaskCommonFilterFactory.getQuaAdminTimeFieldSet();
        String pooltype = this.getPageCache("pooltype");
        // A missing pool type falls back to the to-be-distributed pool, which uses taskcreatetime.
        if (StringUtils.isEmpty(pooltype)) {
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        //设置时间字段的初始值
        String timeFieldName = "taskcreatetime";
        // Processing maps to receivetime, completed to completetime, and any other pool keeps
        // taskcreatetime.
        TaskPoolTypeEnum poolTypeEnum = TaskPoolTypeEnum.getTaskPoolType(pooltype);
        switch (poolTypeEnum) {
            case PROCESSING:
                timeFieldName = "receivetime";
                break;
            case COMPLETE:
                timeFieldName = "completetime";
                break;
            default:
                break;
        }
        //给默认时间字段赋值
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            //不在相关查询责任池内则直接跳过
            if (!timeFieldSet.contains(columnName)) {
                continue;
            }
            // Only columns in the admin time field set are touched. Each custom entry that names
            // any of the three time fields gives its values to the column as defaults and is
            // renamed to the current pool's field. For example, in the processing pool a
            // taskcreatetime entry becomes receivetime.
            for (Map<String, List<Object>> customMap : customlist) {
                List<Object> listValue = customMap.get("Value");
                List<Object> listFieldName = customMap.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if ("taskcreatetime".equals(listFieldName.get(j)) ||
                            "receivetime".equals(listFieldName.get(j)) ||
                            "completetime".equals(listFieldName.get(j))) {
                        commonFilterColumn.setDefaultValues(listValue);
                        //替换成当前任务池对应的时间字段名
                        listFieldName.set(j, timeFieldName);
                    }
                }
            }
        }
    }

    /**
     * 根据需求需要重新构建列表的字段
     */
    private void rebuildGridColumn() {
        String poolType = getPageCache("pooltype");
        setColumnVisable(this.listColumns, poolType);
    }

    /**
     * 根据列表类型和字段名设置字段可见行
     */
    private void setColumnVisable(List<IListColumn> listColumns, String poolType) {
        List<String> needShowFields = Arrays.asList(
                "fseq",
                "qualitysamplelibrary.number",
                "subject",
                "billtype.name",
                "createtime",
                "receivetime",
                "qualitychecktime",
                "completetime",
                "expirestate",
                "qualityresult",
                "qualitystate",
                "state",
                "autoprocessforcheck",
                "billnumber",
                "creator.number");
        // Copied into an ArrayList because the fixed-size list from Arrays.asList cannot have
        // entries removed.
        needShowFields = new ArrayList<>(needShowFields);

        List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
        String sscId = this.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        boolean flag = false;
        // With no pool type, the full field list stays visible. Non-completed pools drop
        // completetime; the to-be-distributed pool also drops four check-related fields and sets
        // the flag that hides the original-person column.
        if (StringUtils.isNotEmpty(poolType)) {
            if(!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                needShowFields.remove("completetime");
            }
            if(TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                needShowFields.remove("receivetime");
                needShowFields.remove("qualitychecktime");
                needShowFields.remove("expirestate");
                needShowFields.remove("qualityresult");
                flag = true;
            }
        }

        for (IListColumn iListColumn : listColumns) {
            // A merged column is hidden as a whole when one of its children is the person name, or
            // the original person name while the flag is set.
            if (iListColumn instanceof MergeListColumn) {
                List<Control> listColumnsMerges = ((MergeListColumn)iListColumn).getItems();
                for (Control listMergeColumn : listColumnsMerges) {
                    IListColumn listColumn = (IListColumn)listMergeColumn;
                    String key = listColumn.getListFieldKey();
                    if ("personid.name".equalsIgnoreCase(key)) {
                       iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    } else if ("orignalperson.name".equalsIgnoreCase(key)) {
                        if (flag) {
                            iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                        }
                    }
                }
            } else if (iListColumn instanceof DynamicTextListColumn) {
                // Dynamic text columns keep the visibility they already have.
                continue;
            } else  {
                ListColumn listcolumn = (ListColumn)iListColumn;
                String key = listcolumn.getListFieldKey();
                if (needShowFields != null && needShowFields.contains(key)) {
                    listcolumn.setVisible(ListColumnDisplay.show.getValue());
                } else {
                    listcolumn.setVisible(ListColumnDisplay.hide.getValue());
                }
                //处理凭证字段可见性
                if (voucherFields.contains(key)) {
                    // Voucher columns show only when the cached center is of the FI type,
                    // overriding the choice made just above; this step parses the cached center
                    // id.
                    String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
                    if (SSCTypeEnum.FI.getValue().equals(sscType)) {
                        iListColumn.setVisible(ListColumnDisplay.show.getValue());
                    } else {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                }
                // 标题字段设置为超链接
                if ("subject".equals(key)) {
                    // Making subject a hyperlink is what lets billListHyperLinkClick open the
                    // task.
                    listcolumn.setHyperlink(true);
                }
            }
        }
    }

    /**
     * 打开分配/重分配界面
     * @param taskidList 任务id
     * @param closeCallBackId 关闭回调标识
     */
    private void openRedistributeForm(List<Long> taskidList, String closeCallBackId) {
        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();
        Set<Long> userGroupSet = new HashSet<>(8);

        ORM orm = ORM.create();
        String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";
        // Works in batches of at most 1000 ids, so each query's "in" list stays bounded.
        List<List<Long>> taskIdListList = splitTaskIdList(taskidList);
        boolean isRectification = false;
        for (List<Long> taskIdList : taskIdListList) {
            QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
            DynamicObjectCollection taskObjects =
                orm.query("task_task",
                        "id,tasktypeid,billtype,state,orgid,sscid, autoprocess, sourcetaskid,autoprocessforcheck,qualitysamplelibrary,usergroup",
                        new QFilter[] {taskIdFilter});
            Set<Long> libIdSet = taskObjects.stream()
                    .map(dy -> dy.getLong("qualitysamplelibrary"))
                    .collect(Collectors.toSet());
            String approvalType = null;//质检 智能
            String dislueType = null;//重新分配规则
            String tTypeBType = null;
            boolean autoprocess = false;
            boolean quaCheckDisRule = false;
            // Maps each library to its scheme. A task whose library has no scheme is skipped after
            // its group has been recorded, so it adds no entries to the parameter lists.
            Map<Long, DynamicObject> libMapSchemeObject = QualityCheckSchemeUtil.getLibMapSchemeObject(libIdSet);
            DynamicObject dyScheme = null;
            for (DynamicObject taskRow : taskObjects) {
                Long libId = taskRow.getLong("qualitysamplelibrary");
                String state = taskRow.getString("state");
                userGroupSet.add(taskRow.getLong("usergroup"));
                dyScheme = libMapSchemeObject.get(libId);
                if (dyScheme == null) {
                    continue;
                }
                approvalType = dyScheme.getString("isautoprocess");
                dislueType = dyScheme.getString("disrule");
                autoprocess = taskRow.getBoolean("autoprocess");
                // Tasks under the quality rule pass their own task type, bill type, org and
                // center. Others, such as rectification tasks, pass the values of the source
                // history task and mark the dialog as rectification.
                quaCheckDisRule = isQualityCheckDisRule(approvalType, dislueType, autoprocess, state);
                if (quaCheckDisRule) {
                    tTypeBType =
                            taskRow.getString("tasktypeid") + "," + taskRow.getString("billtype");
                    tTypeBTypeList.add(tTypeBType);
                    orgIDList.add(taskRow.getString("orgid"));
                    sscList.add(taskRow.getString("sscid"));
                } else {
                    Long sourcetaskid = taskRow.getLong("sourcetaskid");
                    QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                    DynamicObject taskHistory = orm.queryOne("task_taskhistory", selectFields,
                            new QFilter[] {filterHistoryTaskId});
                    tTypeBType = taskHistory.getString("tasktypeid") + ","
                            + taskHistory.getString("billtype");
                    tTypeBTypeList.add(tTypeBType);
                    orgIDList.add(taskHistory.getString("orgid"));
                    sscList.add(taskHistory.getString("sscid"));
                    isRectification = true;
                }
            }
        }
        // 判断人员是否是组长
        String pageCacheByKey = getPageCache("identity");
        // Users who are not sysadmin can open the dialog only when allMyManageGroup returns true
        // for the centers and groups gathered above; otherwise the method returns without opening
        // anything.
        if (!"sysadmin".equals(pageCacheByKey)) {
            boolean allMyManageGroup = UserGroupUtil.allMyManageGroup(sscList, userGroupSet, this.getView());
            if (!allMyManageGroup) {
                return;
            }
        }
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("operation", null);
        // The type, org and center lists hold one entry per task that had a scheme, in task order.
        parameEdit.setCustomParam("taskdis", taskidList);
        parameEdit.setCustomParam("taskdisParameters", tTypeBTypeList);
        parameEdit.setCustomParam("orgIDList", orgIDList);
        parameEdit.setCustomParam("sscs", sscList);
        parameEdit.setCustomParam("isexceptrebots", true);
        parameEdit.setCustomParam("isRectification", isRectification);
        parameEdit.setCustomParam("identity", pageCacheByKey);
        String formId = TaskUserWorkLoadHelper.getFormId();
        // Row merging is switched off only for the newer workload form id.
        if ("task_userworkload_new".equals(formId)) {
            parameEdit.setCustomParam("ismergerows", false);
        }
        parameEdit.setFormId(formId);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id tells closedCallBack whether this was a distribution or a re-assignment.
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 是否是质检任务分配规则
     * @return 是否是质检任务分配规则
     */
    private boolean isQualityCheckDisRule(String approvalType, String dislueType, boolean autoprocess, String state) {
        // Rectifying and paused rectifying tasks never follow the quality rule.
        if (TaskStateEnum.RECTIFYING.getValue().equals(state) ||
                TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
            return false;
        }
        // 人工
        if ("0".equals(approvalType)) {
            // Manual approval ("0") always follows it. Smart approval ("1") follows it only with
            // rule "0". Mixed approval ("2") follows it with rule "0", or with rule "1" when the
            // task was not auto-processed. For example, type "2", rule "1" and autoprocess true
            // returns false.
            return true;
        }
        // 智能
        if ("1".equals(approvalType)) {
            if ("0".equals(dislueType)) {
                return true;
            }
        } else if ("2".equals(approvalType)) {  // 智能人工混合
            // 优先智能
            if ("0".equals(dislueType)) {
                return true;
            }
            // 人工优先，智能不通过，就是人工
            if (!autoprocess) {
                if ("1".equals(dislueType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 人员的过滤条件，共享中心的过滤条件
     * @param args BeforeFilterF7SelectEvent
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String userId = RequestContext.get().getUserId();
        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();
        String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");

        // With no cached center, no dropdown gets extra conditions.
        if (StringUtils.isNotEmpty(sscId)) {
            switch (name) {
                case "billtype.id":
                    args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                    // 单据类型
                    qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                    break;
                // Libraries are limited to plain or smart schemes of the center; a cached scheme
                // id of "0" adds the issmart condition.
                case "qualitysamplelibrary.id":
                    String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
                    String checkSchemeId = getPageCache(somSchemeIdKey);
                    // 方案
                    QFilter filter = new QFilter("checkscheme.ssccenter", "=", Long.valueOf(sscId));
                    filter.or(new QFilter("smartcheckscheme.ssccenter", "=", Long.valueOf(sscId)));
                    if ("0".equals(checkSchemeId)) {
                        filter.and(new QFilter("issmart", "=", "1"));
                    }
                    qfilters.add(filter);
                    args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                    break;
                case "qualitysamplelibrary.checkscheme.id":
                    qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                    break;
                // 共享中心
                case "sscid.id":
                case "sscid.name":
                    String schemeFilter = this.getPageCache().get("schemeFilter");
                    // 转化为字符串对象集合
                    if(kd.bos.util.StringUtils.isNotEmpty(schemeFilter)) {
                        // The saved center list is narrowed by app type before it becomes the "in"
                        // condition.
                        ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(schemeFilter, String.class);
                        // 过滤共享中心(对应数据库的long类型)
                        HashSet<Long> sscIdLong = new HashSet<>(16);
                        // 常规过滤
                        filterSscBySscTpe(sscIdList, sscIdLong);
                        qfilters.add(new QFilter("id", "in", sscIdLong));
                    }
                    break;
                // 所有组长在当前选择的sscid下
                case "usergroup.id":
                    qfilters.add(new QFilter("createorg", "=", Long.valueOf(sscId)));
                    break;
                // 当前登录人为组长，且当前组长所在的共享中心下
                case "usergroup.name":
                    //控制仅显示当前选择的共享中心下的当前用户是组长的组长
                    List<Long> gids = new ArrayList<>(16);
                    // Center names come from the current control filters and are turned into org
                    // ids. For each center, groups are limited to those where the current user is
                    // an entry flagged as team leader when team-leader mode is on; otherwise all
                    // of the center's groups are allowed.
                    List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
                    QFilter nameFilter = new QFilter("name", "in", sscNames);
                    DynamicObjectCollection ids = QueryServiceHelper.query("bos_org", "id",
                            new QFilter[] { nameFilter });
                    // 控制过滤组长人员
                    if (null != ids && !ids.isEmpty()) {
                        for (DynamicObject obj : ids) {
                            Long sid = obj.getLong("id");
                            QFilter gfilter = new QFilter("createorg", "=", sid);
                            if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sid))) {
                                gfilter.and("entryentity.userfield", "=", Long.valueOf(userId));
                                gfilter.and("entryentity.teamleader", "=", Character.valueOf('1'));
                            }
                            DynamicObjectCollection groupIds =
                                    QueryServiceHelper.query("task_usergroup", "id", new QFilter[] {gfilter});
                            if (null != groupIds && !groupIds.isEmpty()) {
                                gids.addAll(groupIds.stream().map(g -> g.getLong("id")).collect(Collectors.toList()));
                            }
                        }
                    }
                    // Added even when no group was found, in which case the "in" list is empty.
                    qfilters.add(new QFilter("id", "in", gids));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 操作的权限控制
     * @param operationKey 操作的key
     * @return 是否有
     */
    private boolean permission(String operationKey) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            // The app number is turned into an app id; a fixed id is used when the form has no app
            // number.
            appId = BizAppServiceHelp.getAppIdByAppNumber(appId);
        } else {
            appId = "/K1N3DDJX/R9";
        }
        String entityName = "task_doqualitymanagement";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        // The check is made against the cached center id, which is parsed here as a long.
        Long sscId = Long.parseLong(getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        // Only a result of 1 counts as granted.
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = "task_doqualitymanagement";
        boolean hasLicense = SscLicenseUtil.checkGroupLicense5_0(e, formId);
        // When the license check fails, the method returns before the center permission check.
        if (!hasLicense) {
            return;
        }
        // 判断当前用户是否还具备权限
        List<Long> allPermSSC =
                SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId,
                        e.getFormShowParameter().getAppId());
        // The page is cancelled with a message when the user holds this menu's permission in no
        // center.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。",
                    "QualityCheckManagementListPlugin_35", "ssc-task-formplugin"));
        }
    }
    /**
     * 将任务id按每组 RUNPAGESIZE 个拆分
     *
     * @param taskIdList 所有数据
     * @return 分组后的taskIdList 集合
     */
    private List<List<Long>> splitTaskIdList(List<Long> taskIdList) {
        int inputSize = taskIdList.size();
        // For example, 2500 ids give 3 batches: [0,1000), [1000,2000) and [2000,2500). An empty
        // list gives no batches.
        int times = (int)Math.ceil(inputSize * 1.0 / RUNPAGESIZE);
        List<List<Long>> taskIdListList = new ArrayList<>(times);
        int fromIndex = 0;
        int toIndex = Math.min(inputSize, RUNPAGESIZE);

        while (times-- > 0) {
            // [0, min(inputSize, limit))
            taskIdListList.add(taskIdList.subList(fromIndex, toIndex));
            // The batches are subList views of the input, so they share its elements.
            fromIndex = toIndex;
            toIndex = Math.min(inputSize, toIndex + RUNPAGESIZE);
        }
        return taskIdListList;
    }

    /**
     * 质检任务暂挂
     */
    private void qualityPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // States are read from task_task; a selected id that is not there is neither counted nor
        // passed to the dialog.
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection taskDos = QueryServiceHelper.query("task_task",
                "id,state",
                new QFilter[] {idFilter});
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isPause(state)) {
                abnormalQualityTask++;
            }
        }

        // The tip appears only when no loaded task can be paused; otherwise every loaded id,
        // pausable or not, goes to the dialog. If nothing loads, both counts are 0 and the tip
        // shows.
        if (taskIds.size() == abnormalQualityTask) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待质检、待整改或待复核的质检任务。",
                    "QualityCheckManagementListPlugin_45", "ssc-task-formplugin"));
            return;
        }

        openQualityPendingDialog(taskIds);
    }

    /**
     * 打开质检暂挂界面
     *
     * @param taskIds 当前操作的所有任务
     */
    private void openQualityPendingDialog(List<Long> taskIds) {
        // An empty list opens no dialog; the "action_quality_pause" callback applies the result in
        // closedCallBack.
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }
    /**
     * 质检任务取消暂挂
     */
    private void qualityCancelPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection taskDos = QueryServiceHelper.query("task_task",
                "id,state",
                new QFilter[] {idFilter});
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                abnormalQualityTask++;
            }
        }

        // The same all-or-nothing check as pause, using the cancel-pause state test.
        if (taskIds.size() == abnormalQualityTask) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“质检暂挂”、“整改暂挂”或“复核暂挂”的质检任务。",
                            "QualityCheckManagementListPlugin_46", "ssc-task-formplugin"));
            return;
        }

        // The helper cancels the pause and returns a result map; the log is written before the
        // helper presents that result on the view.
        Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("取消暂挂",
                "QualityCheckManagementListPlugin_56", "ssc-task-formplugin");
        addLog("qualityCancelPause", opName, new ArrayList<>(taskIds));
        QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);
    }

    private void addLog(String opKey, MultiLangEnumBridge opName, List<Object> ids) {
        // Null or empty id lists write nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The log object follows the pool: the completed pool logs against the history entity,
        // every other pool against task_task.
        String poolType = getPageCache("pooltype");
        String formId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            formId = "task_taskhistory";
        }
        IFormView view = getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String bizAppID = appId;
        String bizObjID = formId;

        // Bill numbers always come from task_task, so ids that are not there produce no log row.
        Map<Long, String> taskBillNumMap = getTaskBillNumMap(ids);
        MultiLangEnumBridge opDes = new MultiLangEnumBridge(
            "任务单据编号%1$s，%2$s成功。", "QualityCheckManagementListPlugin_63", "ssc-task-formplugin");

        String localOpName = opName.getDescription();
        // One row per bill number; the description takes the bill number and the localized
        // operation name.
        List<AppLogInfo> logs = taskBillNumMap.values().stream().map(row -> {
                OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
                opLogAppInfo.setBizAppID(bizAppID);
                opLogAppInfo.setBizObjID(bizObjID);
                opLogAppInfo.setOpName(opKey, opName);
                opLogAppInfo.setOpDesc(
                    opDes,
                    new String[] {row, localOpName});
                return opLogAppInfo;
            }).collect(Collectors.toList());
        // A failed batch write is only logged and does not propagate to the action that called
        // addLog.
        try {
            LogServiceHelper.addBatchLog(logs);
        } catch(Exception e) {
            log.error(e);
        }
    }

    /**
     * 按应用类型过滤共享中心
     * @param sscIdList 共享中心id(界面的)
     * @param sscIdLong 合格的共享中心id
     */
    private void filterSscBySscTpe(ArrayList<String> sscIdList, HashSet<Long> sscIdLong) {
        String appId = getView().getFormShowParameter().getAppId();
        // A "cusAppId" custom parameter overrides the form's app id when present.
        String cusAppId = (String)getView().getFormShowParameter().getCustomParam("cusAppId");
        // 判断是否存在自定义子应用id
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            Long sscId = Long.valueOf(item);
            // The HSTC app keeps only HR centers; any other app keeps only non-HR centers.
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            //HSTC应用只保留HR类型的共享中心
            if (AppTypeEnum.HSTC.getValue().equals(appId)) {
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else {
                //其他应用只保留非HR类型的共享中心
                if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            }
        }
    }

    /**
     * 前端按钮可见控制
     */
    private void setImageButton() {
        // 根据影像显示配置控制查看影像按钮的可见性
        boolean displayImage = imageDisplayCtrl();
        if (displayImage) {
            this.getView().setVisible(Boolean.TRUE, "quality_viewphoto");
        } else {
            this.getView().setVisible(Boolean.FALSE, "quality_viewphoto");
        }
    }

    /**
     * 影像显示控制
     * @return 是否显示影像
     */
    private boolean imageDisplayCtrl() {
        String sscIdStr = this.getView().getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // The center stays null when none is cached, and that case is logged at info level.
        Long sscId = null;
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            log.info("imageDisplayCtrl()：当前共享任务中心id为空");
        }
        String billTypeJson = this.getView().getPageCache().get(BILL_TYPE_JSON);
        List<Long> billTypeIdList = new ArrayList<>();
        // The bill type list stays empty unless the filter stored a non-empty JSON value.
        if (StringUtils.isNotEmpty(billTypeJson)) {
            billTypeIdList = SerializationUtils.fromJsonString(billTypeJson, List.class);
        }
        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }
}
