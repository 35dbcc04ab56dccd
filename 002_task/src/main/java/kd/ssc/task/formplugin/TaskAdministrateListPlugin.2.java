package kd.ssc.task.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.image.SscImageServiceUtil;

public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	private String billFormId = "task_task";
	private List<FilterColumn> listFilterColumns = new ArrayList<FilterColumn>();
	private List<FilterColumn> fastFilterColumn = new ArrayList<>();
	private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);
	private List<IListColumn> listColumns = new ArrayList<>();

	private List<Map<String, List<Object>>> customlist = null;
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
		super.filterContainerBeforeF7Select(event);
		String userId = RequestContext.get().getUserId();
		String name  = event.getFieldName();
		// 过滤条件
		List<QFilter> qfilters = event.getQfilters();
		//获取SSC共享中心当前所选的ID
		String sscIDStr = getPageCacheByKey("sscid");
		// Without a cached center, no picker gets an extra filter.
		if(StringUtils.isNotEmpty(sscIDStr)){
			//单据类型
			if("billtype.id".equals(name)){
				// Bill types are bounded by "ssccenter" and task types by "orgfield", both set to
				// the cached center.
				qfilters.add(new QFilter("ssccenter","=",Long.valueOf(sscIDStr)));
			}else if("tasktypeid.id".equals(name)){
				//任务类型
				qfilters.add(new QFilter("orgfield","=",Long.valueOf(sscIDStr)));
			}else if("sscid.id".equals(name) || "sscid.name".equals(name)){
				//共享中心
				String schemeFilter  = getPageCache().get("schemeFilter");
				if(StringUtils.isNotEmpty(schemeFilter)){
					// The scheme's center ids are stored as JSON strings, and the ids collected
					// into sscIdLong bound the center picker.
					ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(schemeFilter,String.class);
					HashSet<Long> sscIdLong = new HashSet<>(16);
					filterSscBySscTpe(sscIdList,sscIdLong);
					qfilters.add(new QFilter("id","in",sscIdLong));
				}
			}else if("usergroup.id".equals(name)){
				qfilters.add(new QFilter("createorg","=",Long.valueOf(sscIDStr)));


				//超级管理员或共享中心管理员不做工作组过滤
				//判断当前是否开启了共享中心组内任务功能
				Map<String, Boolean>  paramBatch = TeamLeaderApi.getOpenTeamLeaderByBatch(Collections.singletonList(Long.parseLong(sscIDStr)));
				// Super users and center admins see every group of the center, even in team mode.
				boolean isSuperUserOrSSCAdmin = isSuperUserOrSSCAdmin(sscIDStr,Long.valueOf(userId));
				boolean paramValue = paramBatch.get(sscIDStr);
				if(paramValue && !isSuperUserOrSSCAdmin){
					List<Long> groupIds = queryAuthorizedUserGroupIds(Collections.singletonList(Long.valueOf(sscIDStr)),Long.valueOf(userId),paramBatch);
					if(!CollectionUtils.isEmpty(groupIds)){
						qfilters.add(new QFilter("id","in",groupIds));
					}else{
						// A user with team mode on who leads no group gets an id that can never
						// match, so the picker shows nothing instead of every group.
						qfilters.add(new QFilter("id","=",-1));
					}
				}

			}else if("usergroup.name".equals(name)){
				//获取所选共享中心的名称
				List<Long> gids = new ArrayList<>(16);
				List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
				//查询出所有的共享中心
				QFilter nameFilter = new QFilter("name","in",sscNames);
				DynamicObjectCollection ids = QueryServiceHelper.query("bos_org","id",new QFilter[]{nameFilter});
				if(!CollectionUtils.isEmpty(ids)){
					List<Long> orgIds = ids.stream()
							.map(o -> o.getLong("id"))
							.collect(Collectors.toCollection(()-> new ArrayList<>(ids.size())));
					Map<String, Boolean> paramBatch = TeamLeaderApi.getOpenTeamLeaderByBatch(orgIds);
					List<Long> groupIds = queryAuthorizedUserGroupIds(orgIds,Long.valueOf(userId),paramBatch);
					if(!CollectionUtils.isEmpty(groupIds)) {
						gids.addAll(groupIds);
					}
				}
				// gids stays empty when no org matches the chosen center names.
				qfilters.add(new QFilter("id","in",gids));
			}
		}
	}

	/**
	 * 判断用户是否超级管理员或共享中心管理员
	 * */
	private boolean isSuperUserOrSSCAdmin(String sscId,Long uerId) {
		// The super user check runs first, so the role lookup only runs for other users.
		boolean isSuperUser = PermissionServiceHelper.isSuperUser(uerId);
		if (isSuperUser){
			return true;
		}else {
			boolean isSSCAdmin = TeamLeaderApi.isAdminRole(sscId,uerId,"HXLFBW8ZGNH");
			if (isSSCAdmin){
				return true;
			}
		}
		return false;
	}

	/**
	 * 查询用户在指定共享中心下有权限查看的工作组
	 *  开启工作组的共享中心：用户为组长的工作组；
	 *  未开启工作组的共享中心：全部工作组。
	 *
	 * @param sscIds 共享中心Ids
	 * @param userId 用户id
	 * @param paramBatch 各共享中心是否开启工作组
	 */
	private List<Long> queryAuthorizedUserGroupIds(List<Long> sscIds, Long userId, Map<String, Boolean> paramBatch) {
		// Empty or null input returns an empty list without querying.
		if (sscIds == null || sscIds.isEmpty() || userId == null) {
			return Collections.emptyList();
		}
		List<Long> teamSscIds = new ArrayList<>(16);
		List<Long> notTeamSscIds = new ArrayList<>(16);
		for (Long sscId : sscIds) {
			// Keys are the center id as a string. A center with no entry, or false, is treated as
			// not in team mode, so all of its groups are returned.
			Boolean isTeam = paramBatch.get(String.valueOf(sscId));
			if (isTeam != null && isTeam) {
				teamSscIds.add(sscId);
			} else {
				notTeamSscIds.add(sscId);
			}
		}

		List<Long> groupIds = new ArrayList<>(16);
		// The two id lists split sscIds, so each center's groups come from exactly one of the two
		// queries.
		DynamicObjectCollection groupClct = new DynamicObjectCollection();
		// 是属于工作组的共享中心查询
		if (!teamSscIds.isEmpty()) {
			QFilter filter = new QFilter("createorg", "in", teamSscIds)
					.and("entryentity.userfield", "=", userId)
					.and("entryentity.teamleader", "=", '1');
			groupClct.addAll(QueryServiceHelper.query("task_usergroup", "id", new QFilter[]{filter}));
		}
		// 不是属于工作组模式的共享中心查询
		if (!notTeamSscIds.isEmpty()) {
			QFilter filter = new QFilter("createorg", "in", notTeamSscIds);
			groupClct.addAll(QueryServiceHelper.query("task_usergroup", "id", new QFilter[]{filter}));
		}
		if (!CollectionUtils.isEmpty(groupClct)) {
			groupIds.addAll(groupClct.stream().map(g -> g.getLong("id")).collect(Collectors.toList()));
		}
		return groupIds;
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// 查询前清除特定控件（单据类型...）的已选数据
		clearCustomFilterParam();
		SearchClickEvent searchClickEvent = args.getSearchClickEvent();
		Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();

		customlist = map.get("customfilter");
		List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
		List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
		Map<String, String> cacheMap = new HashMap<>(4);

		String pooltype;
		boolean isRequiredClear = false;
		boolean isRequiredClearGroup = false;
		boolean isRequiredClearState = false;
		boolean selectCurMonthOnSearchClick = false;
		if (customlist != null) {
			Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
			if (curFilterField != null){
				List<Object> curFieldNames = curFilterField.get("FieldName");
				if("sscid.id".equals(curFieldNames.get(0)) || "usergroup.id".equals(curFieldNames.get(0))){
					// Changing the center or the group empties the task type, bill type and org
					// values and blanks the cached bill/task type JSON. Only a center change also
					// resets the group.
					isRequiredClear = true;
					if("sscid.id".equals(curFieldNames.get(0))){
						isRequiredClearGroup = true;
					}
				}else if("pooltype".equals(curFieldNames.get(0))){
					isRequiredClearState = true;
					// Picking the completed pool makes the completion time filter default to this
					// month. That is applied at the end of this method, after the filter has been
					// rebuilt.
					if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curFilterField.get("Value").get(0))){
						selectCurMonthOnSearchClick = true;
					}
				}else if("billtype.id".equals(curFieldNames.get(0))){
					// Only non-empty string values are kept before parsing to Long. The JSON is
					// read later by the upload-image pool check.
					List<String> collect = curFilterField.get("Value").stream().filter(p -> p instanceof String)
							.map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
					List<Long> billTypeIdList = collect.stream().map(Long::parseLong).collect(Collectors.toList());
					getPageCache().put("billTypeJson", SerializationUtils.toJsonString(billTypeIdList));
				}else if ("tasktypeid.id".equals(curFieldNames.get(0))){
					List<String> collect = curFilterField.get("Value").stream().filter(p -> p instanceof String)
							.map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
					List<Long> taskTypeIDList = collect.stream().map(Long::parseLong).collect(Collectors.toList());
					getPageCache().put("taskTypeJson", SerializationUtils.toJsonString(taskTypeIDList));
				}
			}

			// Starts from the cached pool, so it carries over when this search has no pooltype
			// field.
			pooltype = getPageCachePooltype();
			// An empty list returns after the custom params were cleared, but before anything is
			// cached or the grid is switched.
			if(customlist.size()==0)
				return;
			for (Map<String, List<Object>> customMap : customlist) {
				List<Object> listValue = customMap.get("Value");
				List<Object> listFieldName = customMap.get("FieldName");
				String fieldName = (String) listFieldName.get(0);
				if ("pooltype".equals(fieldName)) {
					String key = listValue.get(0).toString();
					if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(key)) {
						pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
						billFormId = "task_task";
					} else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(key)) {
						pooltype = TaskPoolTypeEnum.PROCESSING.getValue();
						billFormId = "task_task";
					} else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(key)) {
						pooltype = TaskPoolTypeEnum.COMPLETE.getValue();
						billFormId = "task_taskhistory";
					} else if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(key)) {
						pooltype = TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue();
						billFormId = "task_task";
						// 查询当前的共享中心跟单据类型下有没有勾选上影像显示
						String sscId = this.getPageCache().get("sscid");
						String billTypeJson = this.getPageCache().get("billTypeJson");
						List<Long> billTypeIdList = new ArrayList<>();
						if(StringUtils.isNotEmpty(billTypeJson)){
							billTypeIdList = (List<Long>)SerializationUtils.fromJsonString(billTypeJson,List.class);
						}
						boolean displayImage = SscImageServiceUtil.imageDisplayCtrl(Long.valueOf(sscId),billTypeIdList);
						if (!displayImage){
							// The filter value itself is rewritten to "to be distributed", so the
							// query that runs and the cached pooltype agree when image display is
							// off for this center and its bill types.
							listValue.set(0,TaskPoolTypeEnum.TO_BE_DIS.getValue());
							pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
						}
					}else  if ("".equals(key)) {
						// An empty pool choice is cached as "-1". A key matching no known pool
						// leaves the earlier pooltype in place.
						pooltype = "-1";
						billFormId = "task_task";
					}
					cacheMap.put("pooltype",pooltype);
				} else if ("sscid.id".equals(fieldName)) {
					if (!CollectionUtils.isEmpty(listValue)) {
						String key = (String) listValue.get(0);
						cacheMap.put("sscid",key);
					}
				}else if ( isRequiredClear && ( "tasktypeid.id".equals(fieldName) || "billtype.id".equals(fieldName) || "orgid.id".equals(fieldName)) ){
					listValue.clear();
					cacheMap.put("billTypeJson","");
					cacheMap.put("taskTypeJson","");
				}else if (isRequiredClearState && "state".equals(fieldName)){
					listValue.clear();
				}else if( "usergroup.id".equals(fieldName)){
					// 共享中心发生变化时清空缓存的工作组
					if (isRequiredClearGroup){
						cacheMap.put("usergroupid","");
					}else if (!CollectionUtils.isEmpty(listValue)) {
						String key = (String) listValue.get(0);
						cacheMap.put("usergroupid",key);
					}
				}
			}
			// The cache is written only after the loop, so reads inside the loop see the previous
			// search: the image check below uses the old "sscid", not one put into cacheMap in
			// this pass.
			getPageCache().put(cacheMap);
			// billFormId is a field, so the form picked here stays in effect for later searches
			// that carry no pool value.
			swichGridBillFormID(billFormId, pooltype);
		} else if (schemelist != null) {
			if(schemelist.size() ==0)
				return;
			// Marks that the last search came from a scheme.
			cacheMap.put("isSchemeFilter","true");
			pooltype = getPageCachePooltype();
			cacheMap.put("pooltype",pooltype);
			for(Map<String,List<Object>> schemeMap : schemelist){
				List<Object> listValue = schemeMap.get("Value");
				List<Object> listFieldName = schemeMap.get("FieldName");
				if("pooltype".equals(listFieldName.get(0))){
					pooltype = listValue.get(0).toString();
					cacheMap.put("pooltype",pooltype);
				}
				if("sscid.name".equals(listFieldName.get(0))){
					// A scheme with no center shows a tip and returns before caching, so nothing
					// from this scheme is stored.
					if(null == listValue.get(0) || StringUtils.isEmpty(listValue.get(0).toString())){
						showTipNotificationFun(ResManager.loadKDString("请选择“共享中心”。", "TaskAdministrateListPlugin_0", "ssc-task-formplugin", new Object[0]));
						return;
					}
				}
			}
			getPageCache().put(cacheMap);
			// Pool values not listed here leave the grid's form id unchanged.
			if( TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype) ) {
				swichGridBillFormID("task_taskhistory", pooltype);
			}else if(TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(pooltype) || TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)
					|| TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(pooltype) || "".equals(pooltype)){
				swichGridBillFormID("task_task", pooltype);
			}
		} else if (fastlist != null) {
			if(fastlist.size() ==0)
				return;
		}

		// Read from the cache because the fast filter branch sets no local pooltype.
		setButtonState(getPageCache().get("pooltype"));

		// 重新构建公共的过滤条件
		reBuildCommonFilter();

		setUserGroupDefault(isRequiredClearGroup);

		// "isright" being present makes this view close and open the team leader form. The column
		// and date handling below is skipped.
		String hasright = getPageCache().get("isright");
		if (hasright != null) {
			getView().close();
			Map<String, String> paramMap = new HashMap<>(16);
			paramMap.put("caption", ResManager.loadKDString("任务管理列表", "TaskAdministrateListPlugin_253", "ssc-task-formplugin", new Object[0]));
			TeamLeaderApi.showForm(getView(),paramMap);
			return;
		}

		List<String> needRemoveColumnNameList = Arrays.asList("orignalperson.name", "reformperson.name");
		removeFilterColumn(this.fastFilterColumn, needRemoveColumnNameList);

		if ( customlist != null && selectCurMonthOnSearchClick ){
			for (Map<String, List<Object>> customMap : customlist) {
				if ("completetime".equals(customMap.get("FieldName").get(0))){
					// Overwrites whatever completion time was chosen with the this-month compare
					// type.
					customMap.put("Value",Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
				}
			}
		}
	}

	/**
	 * Runs only after a center change. In that case customlist was set in the custom filter
	 * branch, so it is not null here.
	 */
	private void setUserGroupDefault(boolean isRequiredClearGroup) {
		if (!isRequiredClearGroup){
			return;
		}
		for (Map<String, List<Object>> customMap : customlist) {
			List<Object> listValue = customMap.get("Value");
			List<Object> listFieldName = customMap.get("FieldName");
			String fieldName = (String) listFieldName.get(0);
			if ("usergroup.id".equals(fieldName)) {
				String defaultValue = "";
				for (int k = 0; k < listFilterColumns.size(); k++) {
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn) listFilterColumns.get(k);
					if ("usergroup.name".equals(commonFilterColumn.getFieldName())) {
						IPageCache pageCache = getPageCache();
						String identity = pageCache.get("identity");
						// sysadmin gets an empty default, and other users get the first group
						// option. With no options the method returns and the filter value stays as
						// it is.
						if ("sysadmin".equals(identity)){
							commonFilterColumn.setDefaultValue(defaultValue);
						}else {
							List<ComboItem> comboItems = commonFilterColumn.getComboItems();
							if ( comboItems == null || comboItems.size() == 0 ){
								return ;
							}
							commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());;
							defaultValue = comboItems.get(0).getValue();
						}
						break;
					}
				}
				if (!CollectionUtils.isEmpty(listValue)){
					listValue.set(0,defaultValue);
				}
				return ;
			}
		}
	}

	/**
	 * 切换单据视图
	 *
	 * @param localBillFormId
	 * @param pooltype
	 */
	private void swichGridBillFormID(String localBillFormId,String pooltype) {

		BillList billList = (BillList) this.getControl("billlistap");
		billList.setBillFormId(localBillFormId);
		// The entity id is emptied before the metadata of the new form is set.
		billList.setEntityId("");
		setMetaData(localBillFormId);
		Map<String, List<String>> entryFields = new HashMap<String, List<String>>(1);
		entryFields.put("billinfoentry", Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));

		SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
		switchEntryEntity.setEntityName(localBillFormId);
		switchEntryEntity.setEntryFileds(entryFields);
		switchEntryEntity.setFilterColumns(fastFilterColumn, listFilterColumns, schemeFilterColumns);
		switchEntryEntity.setListColumns(listColumns);
		switchEntryEntity.switchAction(billList);
		rebuildGridColumn(pooltype);
	}

	private void showTipNotificationFun(String msg) {
		this.getView().showTipNotification(msg);
	}


	private String getPageCachePooltype() {
		return getPageCache().get("pooltype");
	}

	/**
	 * 获取页面缓存中指定key的值
	 * @param key :key值
	 * @return 缓存值
	 * */
	private String getPageCacheByKey(String key) {
		return getPageCache().get(key);
	}

	private void setPageCache(String key,String value){
		this.getPageCache().put(key,value);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// 判断跳转窗是否关闭
		String isRight = this.getPageCache().get("isright");
		if(isRight != null)
			return ;

		// 设置pageRow
		if(getPageCacheByKey("setListUserConfig") != null) {
			BillList billList = (BillList) this.getControl("billlistap");
			ListUserConfig instance = new ListUserConfig();
			instance.setPageRows(billList.getPageRow());
			instance.store("task-admin");
			// 消除缓存
			PageRowCacheUtils.clearPageRowcache(getView().getPageId());
		}
		else {
			setPageCache("setListUserConfig","1");
		}


		String pooltype = getPageCachePooltype();
		// Any pool but completed, null included, uses the task form.
		if( TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype) ) {
			swichGridBillFormID("task_taskhistory", pooltype);
		}else{
			swichGridBillFormID("task_task", pooltype);
		}
		args.setListColumns(listColumns);
	}
}
