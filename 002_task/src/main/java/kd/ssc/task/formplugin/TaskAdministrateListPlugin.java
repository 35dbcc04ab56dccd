/*
 * Drives the task administration list for shared service centers. The page cache holds the
 * selected pool type, the service center id, the chosen bill and task type ids, an identity marker
 * and an isright flag, and most methods read those keys rather than their arguments.
 * afterCreateNewData fills the cache from the caller's custom parameters, the first
 * filterContainerInit rebuilds the common filters and toolbar, beforeCreateListColumns binds the
 * grid to task_task or task_taskhistory by pool type, and setFilter adds the query conditions.
 * filterContainerSearchClick repeats those steps when the user changes a filter. Toolbar clicks
 * pass through itemClick and a per-item permission check, and many actions open a modal form or
 * confirm box whose result comes back through closedCallBack or confirmCallBack.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.common.Expirestate;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.ssc.task.formplugin.util.VoucherUtil;
import java.util.Date;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.enums.TaskSourceTypeEnum;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.formplugin.pojo.TaskStateChangeResult;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.StyleCss;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import java.util.Iterator;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.DataChangeTypeEnum;
import kd.ssc.eventSend.entity.PersonChangeTypeEnum;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;
import kd.ssc.task.util.TaskWorkFlowUtil;
import java.text.ParseException;
import kd.bos.exception.BosErrorCode;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.approveRebuild.PriorityDownAdjustEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.util.DateUtil;
import com.alibaba.fastjson.JSON;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.task.approveRebuild.TaskApproveService;
import kd.ssc.task.approveRebuild.helper.TaskApproveHelper;
import kd.ssc.task.approveRebuild.helper.TaskApproveSuccessHelper;
import kd.ssc.task.delete.util.DeleteTaskUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import org.apache.commons.lang3.math.NumberUtils;

public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	/**
	 * Entity the grid is bound to. filterContainerSearchClick sets it to task_taskhistory when the
	 * completed pool is chosen and to task_task for the other pools, then passes it to
	 * swichGridBillFormID. beforeCreateListColumns and the scheme branch pass literal entity names
	 * instead of reading this field.
	 */
	private String billFormId = "task_task";

	private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);

	private QFilter qFilter = null;

	/**
	 * 列表上显示的普通过滤字段
	 */
	private List<FilterColumn> listFilterColumns = new ArrayList<>();

	/**
	 * Fast-filter columns captured in filterContainerInit. removeFilterColumn prunes this same
	 * list in place, and it is handed to SwitchBillListEntryEntity each time the grid entity is
	 * switched.
	 */
	private List<FilterColumn> fastFilterColumn = new ArrayList<>();

	/**
	 * 单据上的字段
	 */
	private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);

	/**
	 * 列
	 */
	private List<IListColumn> listColumns = new ArrayList<>();

	/**
	 * 是否是首次初始化前端表
	 */
	private boolean isFirstInitialForCommonFilter = false;

	/**
	 * 是否是首次从首页跳转
	 */
	private static String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";

	/**
	 * 所有的已选任务是否都在待质检池中
	 */
	private boolean allIsQuality = false;

	/**
	 * Common-filter values from the latest search click, one map per field with "FieldName" and
	 * "Value" lists; null until the first search. setUserGroupDefault and
	 * setTimeFilterColsByPoolType edit the value lists inside it in place.
	 */
	private List<Map<String, List<Object>>> customlist = null;

	/**
	 * Maps each toolbar item key to the permission item id that permission() passes to
	 * PermissionServiceHelper.checkPermission. The keys must match the case labels in itemClick; a
	 * key missing from this map yields a null permission id.
	 */
	private static Map<String, String> permissionMap = new HashMap<>(32);

	/**
	 * 选择的任务信息
	 */
	private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

	/**
	 * Page-cache key for a JSON array of the bill type ids picked in the common filter.
	 * imageDisplayCtrl and the upload-image branch of filterContainerSearchClick read it, and the
	 * search handler writes the same key as a literal string.
	 */
	private static final String BILL_TYPE_JSON = "billTypeJson";

	/**
	 * Page-cache key for the JSON array of chosen task type ids. It is written on a search click
	 * and reset to an empty string when the service center or work group changes.
	 */
	private static final String TASK_TYPE_JSON = "taskTypeJson";
	static {
		permissionMap.put("admin_delete", "4715e1f1000000ac");
		permissionMap.put("admin_statetracker", "18Z2TYQ4GNJH");
		permissionMap.put("admin_exportexcel", "4730fc9f000004ae");
		permissionMap.put("admin_disrulequery", "16G+KEKP9Z59");
		permissionMap.put("admin_qingviewlist", "16G+83U7CY=/");
		permissionMap.put("admin_viewflowchart", "0K6+MBJ9Z+KL");
		permissionMap.put("admin_repulse", "4730fc9f000000ae");
		permissionMap.put("admin_pause", "18Z1U27R59D+");
		permissionMap.put("admin_cancelpause", "18Z1VTWRE65W");
		permissionMap.put("admin_modifypriority", "18Z1RNEVY8S7");
		permissionMap.put("admin_assigntask", "80513208000000ac");
		permissionMap.put("admin_redistribution", "16G+3Q55J2QA");
		permissionMap.put("admin_back", "13MFT2DDRWN4");
		permissionMap.put("admin_cancleback", "18Z2R=C/O/E4");
		permissionMap.put("admin_viewphoto", "/KT4ZAX6VRY0");
		permissionMap.put("maintenance", "1CLRU1H+I/LX");
		permissionMap.put("identifyinginvoice", "1CLRVKE4QU6T");
		permissionMap.put("removemutexcache", "33TFCV8SOCQC");
		permissionMap.put("admin_checkvoucher", "2DOB9V58MPL=");
		permissionMap.put("recalctime", "3KWKS8IM8/S9");
	}

	/**
	 * Adds a sort listener that turns a sort on the level name into a sort on tasklevelid.priority
	 * with the opposite direction. For example, "tasklevelid.name desc" becomes
	 * "tasklevelid.priority asc". Only the first matching phrase is rewritten, and sort strings
	 * without either phrase are left unchanged.
	 */
	@Override
	public void registerListener(EventObject e) {
		BillList billList = this.<BillList>getControl("billlistap");
		billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
			@Override
			public void accept(ListRowSortEvent e) {
				// The sort info is read fresh from the list's entry state on every sort click. A
				// string already rewritten no longer contains the name phrase, so it is not
				// rewritten again.
				String sortInfo = billList.getEntryState().getSortInfo();
				if (StringUtils.isNotEmpty(sortInfo)) {
					if (sortInfo.contains("tasklevelid.name desc")) {
						String newSortInfo = sortInfo.replaceAll("tasklevelid.name desc", "tasklevelid.priority asc");
						billList.getEntryState().setSortInfo(newSortInfo);
					} else if (sortInfo.contains("tasklevelid.name asc")) {
						String newSortInfo = sortInfo.replaceAll("tasklevelid.name asc", "tasklevelid.priority desc");
						billList.getEntryState().setSortInfo(newSortInfo);
					}
				}
			}
		});
	}

	/**
	 * 设置普通过滤布局为平铺
	 */
	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		args.setNewFilter(false);
	}

	private void filterTaskDataFromHeadPage() {
		BillList list = this.<BillList>getControl("billlistap");
		// Every value comes from getCustomParamaterValue, which returns null for an absent key and
		// throws IllegalArgumentException when the view has no show parameter or custom parameter
		// map.
		String sources = this.getCustomParamaterValue("sources");
		String sscid = this.getCustomParamaterValue("sscid");
		String poolType = this.getCustomParamaterValue("pooltype");
		String expire = this.getCustomParamaterValue("expire");
		String qfilter = this.getCustomParamaterValue("qfilter");

		// Collects all keys locally and writes them to the page cache in one put at the end of the
		// method. Other hooks then see sscid, pooltype, expire and qfilter, plus usergroupid,
		// billtypeid and state when the caller is the business-manage index page.
		Map<String, String> cacheMap = new HashMap<>(5);
		if (StringUtils.isNotEmpty(sscid)) {
			cacheMap.put("sscid", sscid);
			cacheMap.put("isfirstSetSSC", "false");
		}

		// A caller that passes no pool type opens on the to-be-distributed pool. Both the cached
		// value and the button layout use this default.
		if (StringUtils.isEmpty(poolType)) {
			poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
		}
		cacheMap.put("pooltype", poolType);

		// 是否超期
		if (StringUtils.isNotEmpty(expire)) {
			// An expire value of 2 makes getTaskSalesIndexFilter keep only expired tasks.
			// clearCustomFilterParam removes it on the next search, so it affects the first load
			// only.
			cacheMap.put("expire", expire);
		}
		// 自定义过滤条件
		if (StringUtils.isNotEmpty(qfilter)) {
			// A serialized QFilter from the caller. getTaskSalesIndexFilter rebuilds it with
			// QFilter.fromSerializedString, and clearCustomFilterParam drops it on the next
			// search.
			cacheMap.put("qfilter", qfilter);
		}

		// Only the business-manage index page passes a work group, bill type and state. Only that
		// entry also applies the completion-time range from addFilterForHeadPage.
		if ("TaskBusinessManageIndexPlugin".equals(sources)) {
			cacheMap.put("usergroupid", this.getCustomParamaterValue("usergroupid"));

			String billTypeId = this.getCustomParamaterValue("billtypeid");
			if (StringUtils.isNotEmpty(billTypeId)) {
				cacheMap.put("billtypeid", billTypeId);
			}
			String state = this.getCustomParamaterValue("state");
			if (StringUtils.isNotEmpty(state)) {
				cacheMap.put("state", state);
			}
			addFilterForHeadPage();
			// Setting this flag to true tells setTimeFilterColsByPoolType to put a today or
			// this-month default on the completion-time column. setFilter sets it back to false
			// after the first query.
			cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "true");
		} else {
			// Any other entry point starts with an empty filter parameter, which clears whatever
			// filter the list carried.
			FilterParameter filter = new FilterParameter();
			filter.setFilter(null);
			list.setFilterParameter(filter);
			cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "false");
		}
		// 无论来源，都设置按钮状态
		this.setButtonState(poolType);
		this.getPageCache().put(cacheMap);
	}

	/**
	 * 根据池类型,重新设置列的显示隐藏
	 */
	private void rebuildGridColumn(String pooltype) {
		// 对列的动态显示隐藏值进行设置
		this.setColumnVisable(this.listColumns,pooltype);
	}

	/**
	 * 对列的动态显示隐藏值进行设置
	 */
	private void setColumnVisable(List<IListColumn> listColumns,String pooltype) {
		// 根据池类型取得需隐藏的字段
		List<String> needHideFields = this.getHideFields(pooltype);
		// These voucher columns are shown or hidden by service center type alone. The check sits
		// last in the loop, so it overrides the pool-based rule applied just before it.
		List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
		// Parsed only when a voucher column is reached, so a grid with such a column needs sscid
		// in the page cache; Long.parseLong throws NumberFormatException on null.
		String sscId = this.getPageCache().get("sscid");
		for (IListColumn iListColumn : listColumns) {
			// For a merged column, the child keys are inspected but visibility is set on the
			// merged column itself. One matching child therefore hides or shows the whole group,
			// and a later child in the same group can override what an earlier one set.
			if (iListColumn instanceof MergeListColumn) {
				List<Control> listColumnsMerges = ((MergeListColumn) iListColumn).getItems();
				for (Control listMergeColumn : listColumnsMerges) {
					IListColumn listColumn = (IListColumn) listMergeColumn;
					String key = listColumn.getListFieldKey();
					// The group holding the assignee column is hidden for the to-be-distributed
					// and upload-image pools and shown for every other pool.
					if ("personid.name".equals(key)) {
						if ((TaskPoolTypeEnum.TO_BE_DIS.getValue()).equals(pooltype)
								|| (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()).equals(pooltype)) {
							// 隐藏
							iListColumn.setVisible(ListColumnDisplay.hide.getValue());
						} else {
							// 显示
							iListColumn.setVisible(ListColumnDisplay.show.getValue());
						}
					}

					// A group containing orignalperson.name is hidden. The continue only skips the
					// reformperson check for that child and moves on to the next child.
					if("orignalperson.name".equalsIgnoreCase(key)) {
						// 隐藏
						iListColumn.setVisible(ListColumnDisplay.hide.getValue());
						continue;
					}

					if("reformperson.name".equalsIgnoreCase(key)) {
						// 隐藏
						iListColumn.setVisible(ListColumnDisplay.hide.getValue());
					}

				}
				// Merged columns never reach the hide list, the subject hyperlink or the voucher
				// rule below.
				continue;
			}
			// Among dynamic text columns, only schemename is changed (hidden); the others keep
			// their current visibility.
			if (iListColumn instanceof DynamicTextListColumn) {
				DynamicTextListColumn textListColumn = (DynamicTextListColumn) iListColumn;
				if (textListColumn.getKey().equals("schemename")) {
					textListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
				continue;
			}
			String key = iListColumn.getListFieldKey();
			// Makes the subject column a hyperlink; billListHyperLinkClick handles the click by
			// opening the approval page.
			if ("subject".equals(key)) {
				iListColumn.setHyperlink(true);
			}
			// 隐藏某些列
			if (needHideFields != null && needHideFields.contains(key)) {
				// 隐藏
				iListColumn.setVisible(ListColumnDisplay.hide.getValue());
			} else {
				// 显示
				iListColumn.setVisible(ListColumnDisplay.show.getValue());
			}

			// 凭证编号等三个字段具体的业务处理
			if (voucherFields.contains(key)) {
				// 取得共享中心类型
				String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
				// Voucher columns appear only for a finance-type center, whatever the pool.
				// DutyManageDataHelper.getSSCType is called once per voucher column met, so up to
				// three times per rebuild.
				if (SSCTypeEnum.FI.getValue().equals(sscType)) {
					iListColumn.setVisible(ListColumnDisplay.show.getValue());
				} else {
					iListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
			}

		}
	}

	/**
	 * Returns the list keys to hide for a pool type, or null when no branch matches, for example
	 * the "-1" used for an empty pool choice; with null, setColumnVisable shows every plain
	 * column. A null pool or the text "null" is treated like the processing pool. Only the
	 * completed pool shows completetime, firstcostwaittime and costwaittime, and receivetime is
	 * shown for the processing and completed pools.
	 */
	private List<String> getHideFields(String pooltype) {
		List<String> needHideFields = null;
		if ((TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()).equals(pooltype)) {
			needHideFields = Arrays.asList("apprevalmessage", "innermsg", "vouchernumber", "predictdistime",
					"resttime", "expirestate", "receivetime", "completetime", "unpassreasondesc",
					"qualitysamplelibrary.number", "qualitystate", "pooltype", "qualitysamplelibrary.checkscheme.name",
					"billtype.name","qualitychecktime","qualityresult","autoprocessforcheck","tasklevelid.priority","firstcostwaittime","costwaittime");
		} else if ((TaskPoolTypeEnum.TO_BE_DIS.getValue()).equals(pooltype)) {
			needHideFields = Arrays.asList("apprevalmessage", "innermsg", "vouchernumber", "resttime", "expirestate",
					"receivetime", "completetime", "unpassreasondesc", "qualitysamplelibrary.number", "qualitystate",
					"pooltype", "qualitysamplelibrary.checkscheme.name", "billtype.name","qualitychecktime","qualityresult","autoprocessforcheck","tasklevelid.priority","firstcostwaittime","costwaittime");
		} else if (null == pooltype || "null".equals(pooltype)
				|| (TaskPoolTypeEnum.PROCESSING.getValue()).equals(pooltype)) {
			needHideFields = Arrays.asList("completetime", "predictdistime", "taskcreatetime", "unpassreasondesc",
					"qualitysamplelibrary.number", "qualitystate", "pooltype", "qualitysamplelibrary.checkscheme.name",
					"billtype.name","qualitychecktime","qualityresult","autoprocessforcheck","tasklevelid.priority","firstcostwaittime","costwaittime");
		} else if ((TaskPoolTypeEnum.COMPLETE.getValue()).equals(pooltype)) {
			needHideFields = Arrays.asList("resttime", "taskcreatetime", "qualitysamplelibrary.number", "qualitystate",
					"pooltype", "qualitysamplelibrary.checkscheme.name", "billtype.name","qualitychecktime","qualityresult","autoprocessforcheck","tasklevelid.priority");
		}
		return needHideFields;
	}

	/**
	 * Runs on each list query. After the platform's own filters, it adds the not-cancelled and
	 * entry-page conditions and a pool condition for scheme searches. It then widens a pool value
	 * of 1 to also match the completed pool and limits users whose cached identity is not sysadmin
	 * to work groups they manage.
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// 取得单据上的公共过滤条件以及自定义过滤条件
		super.setFilter(e);
		// reBuildCommonFilter writes "false" under this key. Any non-null value, including that
		// one, marks the view as lacking rights, so only the platform filters from super are kept.
		String isRight = this.getPageCache().get("isright");
		if (isRight != null) {
            return;
        }
		// 额外添加过滤条件
		// 处理状态不能为“作废”
		QFilter notCancelledFilter = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
		// Combining with and() keeps the entry-page conditions and the not-cancelled condition as
		// a single entry in the query list.
		QFilter indexFilter = this.getTaskSalesIndexFilter();
		e.getQFilters().add(indexFilter.and(notCancelledFilter));
		// 方案过滤时按池类型过滤
		if ("true".equals(this.getPageCacheByKey("isSchemeFilter"))) {
			String pooltype = this.getPageCachePooltype();
			if (StringUtils.isNotEmpty(pooltype)) {
				QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
				e.getQFilters().add(pTypeFilter);
			}
			this.setPageCache("isSchemeFilter", "false");
		}

		// 池类型为1时，同时包含已完成池
		List<QFilter> qFilters = e.getQFilters();
		// Finds the first filter on pooltype only; its value may be a list (first element used) or
		// a string. A value of 1 is replaced by that filter OR pooltype equal to the completed
		// pool, so pooltype in [1] becomes (pooltype in [1]) or pooltype = completed. The loop
		// stops after the first pooltype filter, widened or not.
		for (int i = 0; i < qFilters.size(); i++) {
			QFilter tempFil = qFilters.get(i);
			String filterItemName = tempFil.getProperty();

			if (!"pooltype".equals(filterItemName)) {
                continue;
            }

			Object objValue = tempFil.getValue();
			String filValue = "";
			if (objValue instanceof ArrayList) {
				if (((ArrayList<?>) objValue).size() > 0) {
                    filValue = ((ArrayList<?>) objValue).get(0).toString();
                }
			} else if (objValue instanceof String) {
				filValue = (String) objValue;
			}

			if ("1".equals(filValue)) {
				QFilter newFilter = tempFil.or(new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
				qFilters.set(i, newFilter);
			}
			break;
		}

		// 对组长权限进行限制
		String pageCacheByKey = this.getPageCacheByKey("identity");
		if (!"sysadmin".equals(pageCacheByKey)) {
			QFilter leaderGroupFilter = new QFilter("usergroup", "!=", 0l);
			String sscId = this.getPageCacheByKey("sscid");
			String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
			Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, currUserId);

			QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
			qFilters.add(leaderGroupFilter);
			qFilters.add(leaderGroupFilter2);
		}
		// Reset after the first query so the entry-page date default from
		// setTimeFilterColsByPoolType is applied only once.
		this.getPageCache().put(IS_FIRSTTIME_FROM_INDEX, "false");
	}

	/**
	 * Builds the entry-page condition: expirestate must differ from the yy value. When the caller
	 * passed no fromwhere parameter, tasks must have no quality sample library
	 * (qualitysamplelibrary = 0). Each further condition is added with and() onto the filter
	 * object that is returned. getCustomParams throws when the view has no custom parameters.
	 */
	private QFilter getTaskSalesIndexFilter() {
		Map<String, Object> paramMap = this.getCustomParams();
		QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>",
				Expirestate.yy.getValue());
		Object fromwhere = paramMap.get("fromwhere");

		if (fromwhere == null) {
			// 过滤抽检到待质检单的单据
			QFilter nuQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
			taskSalesIndexSalesQfilter.and(nuQualityCheckTask);
		}

		IPageCache pageCache = this.getPageCache();
		// A cached expire of 2 narrows the list to expired tasks; any other value adds nothing.
		if ("2".equals(pageCache.get("expire"))) {
			QFilter expiredFilter = new QFilter("expirestate", "=",Expirestate.Yes.getValue());
			taskSalesIndexSalesQfilter.and(expiredFilter);
		}
		String customFilter = pageCache.get("qfilter");
		if (StringUtils.isNotEmpty(customFilter)) {
			taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(customFilter));
		}
		return taskSalesIndexSalesQfilter;
	}

	/**
	 * Drops the one-shot entry-page conditions (expire = 2 and the serialized qfilter), so a
	 * user's own search is no longer narrowed by them.
	 */
	private void clearCustomFilterParam() {
		IPageCache pageCache = this.getPageCache();
		if ("2".equals(pageCache.get("expire"))) {
			pageCache.remove("expire");
		}
		String customFilter = pageCache.get("qfilter");
		if (StringUtils.isNotEmpty(customFilter)) {
			pageCache.remove("qfilter");
		}
	}

	/**
	 * 设置列表元数据及列
	 */
	private void setMetaData(String billFormId) {
		// Loads the cached list metadata for the given entity and copies its page size, entity id
		// and column items into the live grid; a stored "task-admin" user config overrides the
		// page size. When no metadata is cached, the grid keeps its current columns. Afterwards
		// the column args are rebuilt and their list is kept in listColumns, which
		// setColumnVisable and SwitchBillListEntryEntity work on next.
		BillList billList = this.<BillList>getControl("billlistap");
		Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
		// The metadata map is keyed by the BillList class's simple name and holds the control as a
		// JSON string, which ControlTypes.fromJsonString parses.
		if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
			String strBillList = (String) meta.get(BillList.class.getSimpleName());
			BillList list = ControlTypes.fromJsonString(strBillList);
			billList.setPageRow(list.getPageRow());
			billList.setEntityId(list.getEntityId());
			// Clears the old items before adding the new ones, so no column of the previous entity
			// remains when switching between task_task and task_taskhistory.
			billList.getItems().clear();
			billList.getItems().addAll(list.getItems());
			// Uses the same key that beforeCreateListColumns stores to, so a page size the user
			// picked survives a pool switch.
			ListUserConfig userConfig = ListUserConfig.retrieve("task-admin");
			if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }

		}

		// The args are rebuilt from the grid as it stands now, so listColumns reflects the newly
		// copied items.
		BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
		billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
		listColumns=beforeCreateListColumnsArgs.getListColumns();
		
	}
	
	/**
	 * Narrows F7 lookups in the filter panel to the cached service center; without a cached sscid,
	 * no condition is added. Bill types match on ssccenter, task types on orgfield and work groups
	 * on createorg. Where the center uses team-leader mode, work groups are further limited to
	 * those the user may see.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent event) {
		super.filterContainerBeforeF7Select(event);
		String userId = RequestContext.get().getUserId();
		String name  = event.getFieldName();
		// 过滤条件
		List<QFilter> qfilters = event.getQfilters();
		//获取SSC共享中心当前所选的ID
		String sscIDStr = getPageCacheByKey("sscid");
		if(StringUtils.isNotEmpty(sscIDStr)){
			//单据类型
			if("billtype.id".equals(name)){
				qfilters.add(new QFilter("ssccenter","=",Long.valueOf(sscIDStr)));
			}else if("tasktypeid.id".equals(name)){
				//任务类型
				qfilters.add(new QFilter("orgfield","=",Long.valueOf(sscIDStr)));
			}else if("sscid.id".equals(name) || "sscid.name".equals(name)){
				//共享中心
				String schemeFilter  = getPageCache().get("schemeFilter");
				// Only when the page cache holds a schemeFilter JSON list of center ids: those ids
				// are kept if their center type suits the current app (decided by
				// filterSscBySscTpe) and become an id-in condition.
				if(StringUtils.isNotEmpty(schemeFilter)){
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
				boolean isSuperUserOrSSCAdmin = isSuperUserOrSSCAdmin(sscIDStr,Long.valueOf(userId));
				boolean paramValue = paramBatch.get(sscIDStr);
				if(paramValue && !isSuperUserOrSSCAdmin){
					List<Long> groupIds = queryAuthorizedUserGroupIds(Collections.singletonList(Long.valueOf(sscIDStr)),Long.valueOf(userId),paramBatch);
					if(!CollectionUtils.isEmpty(groupIds)){
						qfilters.add(new QFilter("id","in",groupIds));
					}else{
						// When no group is authorized, the lookup is pinned to id -1 instead of
						// being left unrestricted.
						qfilters.add(new QFilter("id","=",-1));
					}
				}

			}else if("usergroup.name".equals(name)){
				//获取所选共享中心的名称
				List<Long> gids = new ArrayList<>(16);
				// Centers are matched in bos_org by the names chosen in the sscid.name filter, and
				// the authorized group ids of all of them are merged. An empty result still adds
				// an in-condition over an empty list.
				List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
				//查询出所有的共享中心
				QFilter nameFilter = new QFilter("name","in",sscNames);
				DynamicObjectCollection ids = QueryServiceHelper.query("bos_org","id",new QFilter[]{nameFilter});
				if(!CollectionUtils.isEmpty(ids)){
					List<Long> orgIds = ids.stream()
							.map(o -> o.getLong("id"))
							.collect(Collectors.toCollection(()-> new ArrayList<>(ids.size())));
					// Team-leader mode is fetched for all matched centers in one batch call, keyed
					// by the center id as text.
					Map<String, Boolean> paramBatch = TeamLeaderApi.getOpenTeamLeaderByBatch(orgIds);
					List<Long> groupIds = queryAuthorizedUserGroupIds(orgIds,Long.valueOf(userId),paramBatch);
					if(!CollectionUtils.isEmpty(groupIds)) {
						gids.addAll(groupIds);
					}
				}
				qfilters.add(new QFilter("id","in",gids));
			}
		}
	}

	/**
	 * 判断用户是否超级管理员或共享中心管理员
	 * */
	private boolean isSuperUserOrSSCAdmin(String sscId,Long uerId) {
		// Checks super-user status first, so the admin-role lookup runs only for other users. That
		// lookup asks whether the user holds the given role in the center.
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
		// Splits the centers by their flag in paramBatch. For team-leader centers it returns only
		// groups where the user is a team-leader entry; for the others, every group the center
		// created. A center missing from paramBatch counts as non-team. Example: center A (on) and
		// B (off) give A's groups led by the user plus all of B's groups. Null or empty centers,
		// or a null user, return an empty list.
		if (sscIds == null || sscIds.isEmpty() || userId == null) {
			return Collections.emptyList();
		}
		List<Long> teamSscIds = new ArrayList<>(16);
		List<Long> notTeamSscIds = new ArrayList<>(16);
		for (Long sscId : sscIds) {
			// A null flag and a false flag both send the center to the non-team list.
			Boolean isTeam = paramBatch.get(String.valueOf(sscId));
			if (isTeam != null && isTeam) {
				teamSscIds.add(sscId);
			} else {
				notTeamSscIds.add(sscId);
			}
		}

		List<Long> groupIds = new ArrayList<>(16);
		DynamicObjectCollection groupClct = new DynamicObjectCollection();
		// 是属于工作组的共享中心查询
		if (!teamSscIds.isEmpty()) {
			QFilter filter = new QFilter("createorg", "in", teamSscIds)
					.and("entryentity.userfield", "=", userId)
					.and("entryentity.teamleader", "=", '1');
			// Both queries add to one collection, so the ids from both kinds of center come back
			// as a single list.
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

	/**
	 * Reacts to a search in the filter panel. Only one kind of filter is handled per click,
	 * checked in this order: common filter, then scheme filter, then fast filter. It updates the
	 * cached pool, center, work group and type lists, clears filter values that depend on a
	 * changed field and switches the grid entity. It then refreshes buttons, common filters and
	 * the work group default, or closes and replaces the view when rights are missing.
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Right after the platform's handling, clearCustomFilterParam drops the entry-page expire
		// and qfilter conditions, before any search value is read.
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
		// isRequiredClear means the center or work group changed, so type and org values are
		// cleared. isRequiredClearGroup means the center changed, so the work group is reset.
		// isRequiredClearState means the pool changed, so state is cleared.
		// selectCurMonthOnSearchClick means the completed pool was chosen.
		boolean isRequiredClear = false;
		boolean isRequiredClearGroup = false;
		boolean isRequiredClearState = false;
		boolean selectCurMonthOnSearchClick = false;
		if (customlist != null) {
			// getCurrentCommonFilter describes the single field the user just changed. Its first
			// FieldName entry decides which flags to set or which id list to cache.
			Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
			if (curFilterField != null){
				List<Object> curFieldNames = curFilterField.get("FieldName");
				if("sscid.id".equals(curFieldNames.get(0)) || "usergroup.id".equals(curFieldNames.get(0))){
					isRequiredClear = true;
					if("sscid.id".equals(curFieldNames.get(0))){
						isRequiredClearGroup = true;
					}
				}else if("pooltype".equals(curFieldNames.get(0))){
					isRequiredClearState = true;
					if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curFilterField.get("Value").get(0))){
						selectCurMonthOnSearchClick = true;
					}
				}else if("billtype.id".equals(curFieldNames.get(0))){
					// Non-string and empty entries are dropped before parsing; for example,
					// ["101", "", null] caches [101]. A non-numeric string would make
					// Long.parseLong throw.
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

			// Starts from the cached pool, so the pool stays as it was when the search carries no
			// pooltype field.
			pooltype = getPageCachePooltype();
			// An empty common-filter list ends the handler before any cache write, grid switch or
			// button refresh.
			if(customlist.size()==0)
				return;
			for (Map<String, List<Object>> customMap : customlist) {
				List<Object> listValue = customMap.get("Value");
				List<Object> listFieldName = customMap.get("FieldName");
				String fieldName = (String) listFieldName.get(0);
				if ("pooltype".equals(fieldName)) {
					String key = listValue.get(0).toString();
					// Each pool maps to the entity that stores its tasks: task_taskhistory for the
					// completed pool, task_task for the others.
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
						// When images are not displayed for the cached center and bill types, the
						// upload-image choice is rewritten in the search values to the
						// to-be-distributed pool, so the cache and the query use the same pool.
						// Long.valueOf needs sscid in the cache on this path.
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
							listValue.set(0,TaskPoolTypeEnum.TO_BE_DIS.getValue());
							pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
						}
					}else  if ("".equals(key)) {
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
			// The cache is written before swichGridBillFormID because rebuildGridColumn and the
			// voucher columns read pooltype and sscid from it.
			getPageCache().put(cacheMap);
			swichGridBillFormID(billFormId, pooltype);
		} else if (schemelist != null) {
			if(schemelist.size() ==0)
				return;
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
					// A scheme with no service center value stops here with a tip, before anything
					// is cached or switched.
					if(null == listValue.get(0) || StringUtils.isEmpty(listValue.get(0).toString())){
						showTipNotificationFun(ResManager.loadKDString("请选择“共享中心”。", "TaskAdministrateListPlugin_0", "ssc-task-formplugin", new Object[0]));
						return;
					}
				}
			}
			getPageCache().put(cacheMap);
			// Pools outside the listed values leave the grid on its current entity.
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

		// Reads the pool cached above, so the buttons match the pool the next query uses.
		setButtonState(getPageCache().get("pooltype"));

		// 重新构建公共的过滤条件
		reBuildCommonFilter();

		// Runs after reBuildCommonFilter, so it reads the work group column as the filter services
		// left it.
		setUserGroupDefault(isRequiredClearGroup);

		// A non-null isright means reBuildCommonFilter found missing rights. This view is closed
		// and TeamLeaderApi.showForm opens a new one with the list caption.
		String hasright = getPageCache().get("isright");
		if (hasright != null) {
			getView().close();
			Map<String, String> paramMap = new HashMap<>(16);
			paramMap.put("caption", ResManager.loadKDString("任务管理列表", "TaskAdministrateListPlugin_253", "ssc-task-formplugin", new Object[0]));
			TeamLeaderApi.showForm(getView(),paramMap);
			return;
		}

		// The original and reform person columns are removed from the fast filter again after
		// every search.
		List<String> needRemoveColumnNameList = Arrays.asList("orignalperson.name", "reformperson.name");
		removeFilterColumn(this.fastFilterColumn, needRemoveColumnNameList);

		// Choosing the completed pool replaces the completion-time entry in the search values with
		// the this-month compare type id.
		if ( customlist != null && selectCurMonthOnSearchClick ){
			for (Map<String, List<Object>> customMap : customlist) {
				if ("completetime".equals(customMap.get("FieldName").get(0))){
					customMap.put("Value",Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
				}
			}
		}
	}

	/**
	 * Acts only when the center changed. It finds the work group entry in the last search values
	 * and overwrites its first value with a default taken from the usergroup.name column. For the
	 * sysadmin identity the default is an empty string; otherwise it is the column's first combo
	 * item, which also becomes the column default. With no combo items, it returns and leaves the
	 * value alone.
	 */
	private void setUserGroupDefault(boolean isRequiredClearGroup) {
		if (!isRequiredClearGroup){
			return;
		}
		// customlist cannot be null here, because the flag that lets execution reach this line is
		// set only while handling customlist.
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

		// Points the grid at the given entity and reloads its metadata. The entity id is blanked
		// first so setMetaData can set it from the new metadata. SwitchBillListEntryEntity then
		// applies the entity, the billinfoentry fields and the current filter and column lists,
		// and rebuildGridColumn sets visibility for the pool. setMetaData must run before
		// setListColumns because it replaces listColumns.
		BillList billList = (BillList) this.getControl("billlistap");
		billList.setBillFormId(localBillFormId);
		billList.setEntityId("");
		setMetaData(localBillFormId);
		Map<String, List<String>> entryFields = new HashMap<String, List<String>>(1);
		// These billinfoentry fields are handed to the switcher together with the new entity name.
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


	/**
	 * Null until filterTaskDataFromHeadPage or a search has cached a pool.
	 */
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

	/**
	 * Runs whenever the platform builds list columns and stops at once when isright is set. The
	 * first call only marks setListUserConfig. Later calls store the grid's current page size
	 * under "task-admin" and clear the page-row cache, so the chosen size is kept. It then binds
	 * the grid to task_taskhistory for the completed pool or task_task otherwise.
	 */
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
		if( TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype) ) {
			swichGridBillFormID("task_taskhistory", pooltype);
		}else{
			swichGridBillFormID("task_task", pooltype);
		}
		// Hands over the column list built by setMetaData and adjusted by the entity switch and
		// the pool visibility rules.
		args.setListColumns(listColumns);
	}

    /**
     * Removes the checking, rectifying, review, their paused forms, quality-check-completed and
     * flowback states from the state column's compare options, so they cannot be picked when
     * filtering this list on state.
     */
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

    /**
     * Captures the three filter column lists on each filter panel init. Common filters lose
     * applytime and cannot be removed by the user. On the first init after afterCreateNewData, the
     * common filters and buttons are rebuilt. If that rebuild recorded isright, the view is closed
     * and replaced before the fast and scheme lists are captured.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        removeFilterColumn(listFilterColumns, Collections.singletonList("applytime"));
        CommonFilterUtil.setCanRemove(listFilterColumns, false);

        if (isFirstInitialForCommonFilter) {
            // The flag is reset before the call so later inits skip the rebuild;
            // filterContainerSearchClick triggers its own rebuild.
            isFirstInitialForCommonFilter = false;
            reBuildCommonFilter();
        }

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

    /**
     * Edits the given list in place; a null or empty list is skipped.
     */
    private void removeFilterColumn(List<FilterColumn> filterColumns, List<String> needRemoveColumnNameList) {
        if (!CollectionUtils.isEmpty(filterColumns)) {
            filterColumns.removeIf(c -> needRemoveColumnNameList.contains(c.getFieldName()));
        }
    }

    //首次进入时重建常用过滤条件，无权限时记录到页面缓存
    private void reBuildCommonFilter(){
        // Runs each admin-managed common filter column through its TaskCommonFilterService. The
        // first column whose check fails writes isright = "false" and returns, skipping the time
        // columns, pool-based filter removal and all button updates below. After that, setFilter,
        // beforeCreateListColumns and the filter hooks treat the view as lacking rights.
        for (int k = 0; k < listFilterColumns.size(); k++) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) listFilterColumns.get(k);

            if (TaskCommonFilterFactory.getAdminFieldSet().contains(commonFilterColumn.getFieldName())) {
                TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());
                // The DTO carries the column, page cache, view and filter container, so the
                // service can read cached ids and change the column.
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, getPageCache(), getView(), (FilterContainer) getControl("filtercontainerap"));
                service.invokeAuditAdmin(commonFilterDTO);
                if (!commonFilterDTO.isRight()) {
                    getView().getPageCache().put("isright", "false");
                    return;
                }

            }
        }
        // customlist is null on the first init, so only defaults apply then. After a search, the
        // chosen time values are carried over.
        setTimeFilterColsByPoolType(listFilterColumns,customlist);
        rmvFilterByPooltype();
        hideVoucherBtn();
        setImageButton();
        setDeleteButton();
        setAdminMainButton();
    }

    /**
     * Removes common filter columns that do not fit the cached pool; the expiry and quality
     * columns are always removed. When a pooltype column exists, to-be-distributed and
     * upload-image drop receivetime and completetime, processing drops taskcreatetime and
     * completetime, and completed drops taskcreatetime and receivetime. That leaves one time
     * column, the one setTimeFilterColsByPoolType picks. A null or unmatched pool removes only the
     * four fixed columns.
     */
    private void rmvFilterByPooltype(){
        String poolType = this.getPageCachePooltype();
        Set<String> needRemoveCols = new HashSet<>(4);
        needRemoveCols.add("expirestate");
        needRemoveCols.add("qualitysamplelibrary.checkscheme.name");
        needRemoveCols.add("qualitysamplelibrary.number");
        needRemoveCols.add("qualitystate");

        for(int i = 0,size = listFilterColumns.size(); i < size; i++) {
            CommonFilterColumn  filterColumn = (CommonFilterColumn) listFilterColumns.get(i);
            if (!filterColumn.getFieldName().equals("pooltype")) {
                continue;
            }
            // Any pool other than upload-image and to-be-distributed enters this branch; only
            // processing and completed add columns there.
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

    /**
     * Picks the time field for the cached pool: receivetime for processing, completetime for
     * completed, taskcreatetime otherwise, with an empty pool read as to-be-distributed. It then
     * updates every admin time column. Each time entry in the last search values is copied to the
     * column defaults and renamed to that field. For example, receivetime = this week becomes
     * completetime = this week after switching to the completed pool.
     */
    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter,List<Map<String, List<Object>>> customlist) {
        Set<String> timeFieldSet = TaskCommonFilterFactory.getAdminTimeFieldSet();
        String pooltype = this.getPageCachePooltype();
        if (StringUtils.isEmpty(pooltype)) {
            //重置为默认池：待分配
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        final String tasktime = "taskcreatetime";
        final String receivetime = "receivetime";
        final String completetime = "completetime";

        String timeFieldName = tasktime;
        // getTaskPoolType turns the pool value into its enum for the switch below.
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
                // isToday comes from the caller's custom parameters. It is applied only on the
                // first load from the index page in the completed pool, and a value other than
                // true or false leaves the default unchanged.
                String isToday = (String) paramMap.get("isToday");
                if ("true".equals(isToday)) {
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.TODAY.getId());
                }
                else if("false".equals(isToday)){
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.THISMONTH.getId());
                }
            }
            if(null != customlist) {
                for (Map<String, List<Object>> customMap : customlist) {
                    List<Object> listValue = customMap.get("Value");//自定义参数值
                    List<Object> listFieldName = customMap.get("FieldName");//自定义参数键
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if (tasktime.equals(listFieldName.get(j)) || receivetime.equals(listFieldName.get(j)) || completetime.equals(listFieldName.get(j))) {
                            // Every time column gets the same values, once per matching entry. The
                            // field name is rewritten inside the shared search values, so later
                            // steps see the new field.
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
        // Throws IllegalArgumentException with a localized message when the view has no show
        // parameter or custom parameter map, so every caller needs a form opened with custom
        // parameters.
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
        // Values are turned into text with toString, so a numeric parameter comes back as its
        // digits. A missing key gives null, while a missing show parameter or map throws
        // IllegalArgumentException.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter != null && formShowParameter.getCustomParams() != null){
            Object value = formShowParameter.getCustomParams().get(key);
            return value != null ? value.toString() : null;
        }
        throw new IllegalArgumentException(ResManager.loadKDString("formShowParameter参数对象为空", "TaskAdministrateListPlugin_1", "ssc-task-formplugin",new Object[0]));
    }

    /**
     * In the processing pool, blocks a toolbar action when any selected task already has a history
     * row, meaning it was completed after the list loaded. Delete, refresh, state tracking and
     * export skip this check, as do all other pools and an empty selection. The tip names the
     * first such bill number and the click is cancelled, so itemClick never runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String pooltype = getPageCachePooltype();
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

        Object[] taskIds = selected.getPrimaryKeyValues();
        // One query covers all selected ids; only ids that have a history row appear in the map.
        Map<Long,String> completeTaskMap = queryIsCompleteTask(taskIds);

        for (ListSelectedRow row : selected) {
            Long taskId = (Long)row.getPrimaryKeyValue();
            String billNumber =  completeTaskMap.get(taskId);
            if (StringUtils.isNotEmpty(billNumber)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("单据号“%s”的任务已处理完成，不能再进行处理，请刷新页面。", "TaskAdministrateListPlugin_4", "ssc-task-formplugin",new Object[0]),billNumber));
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
        // Maps source task id to bill number for every task_taskhistory row whose sourcetaskid is
        // among the given ids. Null or empty input returns an empty map. If several history rows
        // share a source id, the last one read wins. Duration and map size are logged at info
        // level.
        Map<Long,String> completeTaskMap =new HashMap<>();
        if (taskIds == null || taskIds.length <= 0) {
            return completeTaskMap;
        }
        log.info("Optimize queryIsCompleteTask() begin");
        long begin = System.currentTimeMillis();

        QFilter filter = new QFilter("sourcetaskid", "in", taskIds);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet userGroupDataSet = QueryServiceHelper.queryDataSet("queryIsCompleteTask",
                "task_taskhistory",
                "sourcetaskid, billnumber",
                new QFilter[] {filter}, null);
        ) {
            for (Row historyTask : userGroupDataSet) {
                Long taskId = historyTask.getLong("sourcetaskid");
                String billNumber = historyTask.getString("billnumber");
                completeTaskMap.put(taskId,billNumber );
            }

        }
        long end = System.currentTimeMillis();
        log.info("Optimize queryIsCompleteTask() end :{}ms completeTaskMap = {}", end - begin, completeTaskMap.size());
        return completeTaskMap;
    }

    /**
     * 菜单位置的功能监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar clicks. Most actions first require a selection, then call
        // permission(itemKey, formId). The form id tells task_administrate from
        // task_administratemain and picks the wording of the no-permission error. Actions that
        // read the first selected row call SscImageServiceUtil.showTips first; it returns true
        // once it has shown its own tip, which ends the case.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        String id = getView().getFormShowParameter().getFormId();
        switch (itemKey) {
            case "admin_viewphoto":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        // The primary key goes through its text form to become a Long.
                        viewPhoto(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“影像”的权限。", "TaskAdministrateListPlugin_55", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“影像”的权限。", "TaskAdministrateListPlugin_63", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_pause":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // Pausing only validates and opens the reason dialog here; the pause itself
                    // runs in closedCallBack under task_taskpause.
                    taskPending(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“暂挂”的权限。", "TaskAdministrateListPlugin_58", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“暂挂”的权限。", "TaskAdministrateListPlugin_64", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_cancelpause":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    taskUnpending(selectedRows);
                    // The refresh runs even if taskUnpending stopped part way, so the list shows
                    // whatever state the service left.
                    refreshBillList(true);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消暂挂”的权限。", "TaskAdministrateListPlugin_59", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消暂挂”的权限。", "TaskAdministrateListPlugin_65", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_redistribution":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // Assign and reassign share selectedDisPerson. The item key decides the state
                    // checks, whether the approval mutex is checked, and the operation and
                    // callback id of the workload form.
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重分配”的权限。", "TaskAdministrateListPlugin_52", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重分配”的权限。", "TaskAdministrateListPlugin_66", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_assigntask":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配人员”的权限。", "TaskAdministrateListPlugin_53", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配人员”的权限。", "TaskAdministrateListPlugin_67", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_modifypriority":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    taskModifypriority(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“修改优先级”的权限。", "TaskAdministrateListPlugin_60", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“修改优先级”的权限。", "TaskAdministrateListPlugin_68", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_cancleback":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    cancelBack(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消回收”的权限。", "TaskAdministrateListPlugin_51", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消回收”的权限。", "TaskAdministrateListPlugin_69", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_back":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // back() reads the selection itself through getSelectedRowIndexInfo.
                    back();
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“回收任务”的权限。", "TaskAdministrateListPlugin_50", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“回收任务”的权限。", "TaskAdministrateListPlugin_70", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_repulse":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // "bar_repulse" also becomes the close-callback id that closedCallBack waits
                    // for.
                    repulse("bar_repulse", selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“打回”的权限。", "TaskAdministrateListPlugin_49", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“打回”的权限。", "TaskAdministrateListPlugin_71", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_viewflowchart":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        viewFlowChart((Long) selectedRows.get(0).getPrimaryKeyValue());
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“流程图”的权限。", "TaskAdministrateListPlugin_54", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“流程图”的权限。", "TaskAdministrateListPlugin_72", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_qingviewlist":
                if (permission(itemKey, id)) {
                    qingView();
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“轻分析”的权限。", "TaskAdministrateListPlugin_48", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“轻分析”的权限。", "TaskAdministrateListPlugin_73", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_delete":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    // Deletion runs only after the user confirms, in confirmCallBack under the
                    // "deleteTask" id.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteTask", this);
                    String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后将无法恢复，请确认是否删除？", "TaskAdministrateListPlugin_14", "ssc-task-formplugin", new Object[0]);
                    getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“删除任务”的权限。", "TaskAdministrateListPlugin_47", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除任务”的权限。", "TaskAdministrateListPlugin_74", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_statetracker":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        statetracker(selectedRows);
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“状态跟踪”的权限。", "TaskAdministrateListPlugin_61", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“状态跟踪”的权限。", "TaskAdministrateListPlugin_75", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "admin_exportexcel":
                //导出列表筛选字段
                if (permission(itemKey, id)) {
                    // Export goes through the list's exportlistbyselectfields operation rather
                    // than code in this class.
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“导出”的权限。", "TaskAdministrateListPlugin_62", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“导出”的权限。", "TaskAdministrateListPlugin_76", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_disrulequery":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        openDisRuleQueryf7(selectedRows.get(0).getPrimaryKeyValue() + "");
                    } else {
                        if ("task_administrate".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配查询”的权限。", "TaskAdministrateListPlugin_56", "ssc-task-formplugin", new Object[0]));
                        } else if ("task_administratemain".equals(id)) {
                            getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配查询”的权限。", "TaskAdministrateListPlugin_77", "ssc-task-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "refresh":
                // This refresh also clears the selection.
                refreshBillList(true);
                break;
            case "maintenance":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        maintenance((Long) selectedRows.get(0).getPrimaryKeyValue());
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“维护”的权限。", "TaskAdministrateListPlugin_78", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "identifyinginvoice":
                if (SscImageServiceUtil.showTips(selectedRows, getView())) {
                    return;
                } else {
                    if (permission(itemKey, id)) {
                        identifyingInvoice(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“发票识别”的权限。", "TaskAdministrateListPlugin_79", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "removemutexcache":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                // Here the permission check comes first and returns early; the cache removal
                // itself waits for the confirm box's "removemutexcache" callback.
                if (!permission(itemKey, id)) {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除互斥缓存”的权限。", "TaskAdministrateListPlugin_88", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("removemutexcache", this);
                String strDeleteConfirmTip = ResManager.loadKDString("删除当前缓存后，可能会影响审批操作，确认要删除吗？", "TaskAdministrateListPlugin_89", "ssc-task-formplugin", new Object[0]);
                getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBack);
                break;
            case "admin_checkvoucher":
                if (permission(itemKey, id)) {
                    // VoucherUtil.checkVoucher reads the selection from the view itself.
                    VoucherUtil.checkVoucher(this.getView());
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。", "TaskAdministrateListPlugin_95", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "recalctime":
                if (selectedRows.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, id)) {
                    recalcTime(selectedRows);
                } else {
                    if ("task_administrate".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重算剩余时间”的权限。", "TaskAdministrateListPlugin_97", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(id)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重算剩余时间”的权限。", "TaskAdministrateListPlugin_98", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            default:
        }
    }

    /**
     * 计算剩余时间
     */
    private void recalcTime(ListSelectedRowCollection selectedRows) {
        // Only completed-pool rows are history task ids, so other pools return without a message;
        // setFinishProcessButton is the only layout that shows this button.
        // TaskApprevalUtil.reCalcCompletedTime recalculates the listed history tasks, then the
        // list refreshes with the selection cleared.
        if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            return;
        }
        List<Long> hisTaskIds = selectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue())
                .collect(Collectors.toList());
        TaskApprevalUtil.reCalcCompletedTime(hisTaskIds);
        getView().showSuccessNotification(ResManager.loadKDString("重算剩余时间成功。",
                "TaskAdministrateListPlugin_96", "ssc-task-formplugin"));
        refreshBillList(true);
    }

    /**
     * 影像重识别
     * 
     * @param selectedRowId
     */
    private void identifyingInvoice(Long selectedRowId) {
        // Queues the selected task's bill for image recognition, reading the task row from the
        // history entity in the completed pool. Only an image in the RESCAN or AUDIT_NOTPASSED
        // state with a viewable URL qualifies; otherwise the same no-image error appears. A
        // task_imagequeue row with bill id, image number and time is saved.
        String entityName = TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCachePooltype()) ? "task_taskhistory"
                : "task_task";
        DynamicObject task = QueryServiceHelper.queryOne(entityName, "imagenumber,billid",
                new QFilter[] {new QFilter("id", "=", selectedRowId)});
        String billid = task.getString("billid");
        // A null image record means the bill has no image mapping, so the no-image error is shown
        // before any URL is requested.
        DynamicObject imageInfo = SscImageServiceUtil.getImageMapByBillId(billid);
        if (imageInfo == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                    "TaskAdministrateListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        String imageNumber = imageInfo.getString("imagenumber");
        String state = imageInfo.getString("imagestate");
        String userID = String.valueOf(RequestContext.get().getUserId());
        String userName = String.valueOf(RequestContext.get().getUserName());
        String url = ImageServiceHelper.viewPhoto(imageNumber, userID, userName);
        // Both conditions share one error: a state outside the two accepted states, or a null
        // viewer URL.
        if ((!TaskStateEnum.RESCAN.getValue().equals(state) && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state))
            || url == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                    "TaskAdministrateListPlugin_12", "ssc-task-formplugin"));
            return;
        }
        // Exceptions from this save are logged and not rethrown.
        try {
            DynamicObject imagequeueObj = BusinessDataServiceHelper.newDynamicObject("task_imagequeue");
            imagequeueObj.set("billid", billid);
            imagequeueObj.set("imagenumber", imageNumber);
            imagequeueObj.set("creatime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {imagequeueObj});
        } catch (Exception e) {
            log.error("操作task_imagequeue表失败：" + e);
        }
        getView().showSuccessNotification(ResManager.loadKDString("已插入影像识别队列。",
                "TaskAdministrateListPlugin_13", "ssc-task-formplugin"));
    }

    /**
     * 维护
     * 
     * @param id
     */
    private void maintenance(long id) {
        // Opens the task as a bill in a new main tab for maintenance, using the history entity in
        // the completed pool. It then writes an operation log entry with the task id and that
        // entity.
        IFormView view = getView();
        BillShowParameter showParameter = new BillShowParameter();
        String poolType = getPageCachePooltype();
        String formId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            formId = "task_taskhistory";
        }
        showParameter.setFormId(formId);
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("共享任务维护",
                "TaskAdministrateListPlugin_11", "ssc-task-formplugin"));
        view.showForm(showParameter);
        addLog4MaintenanceTask(id, formId);
    }

    /**
     * 状态跟踪
     * 
     * @param selectedRows
     */
    private void statetracker(ListSelectedRowCollection selectedRows) {
        // Opens the state-change form modally for the selected tasks; the set drops duplicate ids.
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long) selectedRow.getPrimaryKeyValue());
        }
        List<Long> taskidList = new ArrayList<>(taskIds);
        String pooltypethismethod = getPageCache().get("pooltype");
        // A null cached pool is passed to the state-change form as "1".
        pooltypethismethod = pooltypethismethod == null ? "1" : pooltypethismethod;
        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        parameterEdit.setCustomParam("taskdis", taskidList);
        parameterEdit.setCustomParam("state_trace_pooltype", pooltypethismethod);
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_taskadmin");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameterEdit);
    }

    /**
     * 打开轻分析视图
     */
    private void qingView() {
        // Opens the light-analysis page in a new tab. It receives the list's current conditions as
        // one string, the entity matching the pool, the cached pool, the user id and this page id.
        BillList list = this.getControl("billlistap");
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        String pooltype = getPageCachePooltype();
        // getGeneralFiler turns the list's current QFilters into the string the analysis page
        // expects.
        String qFilter = TaskQueryServiceHelper
                .getGeneralFiler(list.generalFilterParameter().getQFilters(), true);
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        showParameter.setCustomParam("pooltype", this.getPageCache().get("pooltype"));
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = this.getView().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        FormShowParameter parent = this.getView().getFormShowParameter();
        // The new page's parent is this view's own parent page.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 打回上节点
     * 
     * @param itemKey
     * @param selectedRows
     */
    private void repulse(String itemKey, ListSelectedRowCollection selectedRows) {
        // Sends the selected tasks back to the previous node. Tasks created by HR activity
        // orchestration become errors. If the rest mixes embedded and non-embedded bill types, the
        // user must pick one kind. Example: one embedded task plus one HR activity task gives
        // embed = true and only the activity error, so the approval form does not open.
        boolean embed = false;
        boolean noEmbed = false;
        StringBuilder errorMsg = new StringBuilder();
        for (ListSelectedRow selectedRow : selectedRows) {
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            // Each task is loaded separately from the live entity to read its embedded flag, bill
            // number and source type.
            DynamicObject taskDo = TaskQueryServiceHelper.getDataTask(id, false);
            boolean isEmbed = taskDo.getBoolean("billtype.isembed");
            String billNumber = taskDo.getString("billnumber");
            String sourceType = taskDo.getString("sourcetype");
            if (StringUtils.isNotEmpty(sourceType)
                    && TaskSourceTypeEnum.HR_ACTIVITY.getValue().equals(sourceType)) {
                errorMsg.append(String.format(ResManager.loadKDString("编号“%1$s”：无法打回活动编排创建的任务。",
                        "TaskAdministrateListPlugin_108", "ssc-task-formplugin"), billNumber));
                errorMsg.append("\n");
                continue;
            }
            if (isEmbed) {
                embed = true;
            } else {
                noEmbed = true;
            }
        }
        // The mix check runs before any collected error is shown.
        if (embed && noEmbed) {
            getView().showTipNotification(
                    ResManager.loadKDString("您选择的数据中同时包含嵌入式和非嵌入式单据，请选择其中一种数据。",
                            "TaskAdministrateListPlugin_109", "ssc-task-formplugin"));
            return;
        }
        // closedCallBack reads this flag to choose between getTaskAndAppreval (embedded) and
        // getTaskAndApprevalNew.
        getView().getPageCache().put("isembed", String.valueOf(embed));
        if (errorMsg.length() > 0) {
            // Trims the newline appended after the last error.
            String msg = errorMsg.substring(0, errorMsg.length() - 1);
            getView().showTipNotification(msg);
        } else {
            getShowTasAppreavel(itemKey);
        }
    }

    /**
     * 回收
     */
    private void back() {
        // Recycles the selected tasks. If any task holds a mutex cache entry it is in approval,
        // and the whole action stops with the 1-based rows listed. Otherwise updateStateAndRecord
        // moves the eligible tasks to the recycled state. On success the list refreshes with the
        // selection cleared, followed by a success count or a split count with the fixed failure
        // reason.
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
        List<Long> selectTaskIds = new ArrayList<Long>(selectedTasks.keySet());
        StringBuilder tipMsg = new StringBuilder();
        for (Long taskId : selectTaskIds) {
            // Collects every blocked row before returning, so one tip lists all of them.
            if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法回收。",
                        "TaskAdministrateListPlugin_92", "ssc-task-formplugin"),
                        selectedTasks.get(taskId) + 1));
            }
        }
        if (tipMsg.length() > 0) {
            getView().showTipNotification(tipMsg.toString());
            return;
        }
        // The "back" flag selects the recycle direction in updateStateAndRecord.
        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "back");
        String msg = null;
        if (changeResult.isSuccess()) {
            refreshBillList(true);
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务回收成功%s条。",
                        "TaskAdministrateListPlugin_35", "ssc-task-formplugin"),
                        changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务回收成功%1$s条，失败%2$s条。",
                        "TaskAdministrateListPlugin_82", "ssc-task-formplugin"),
                        changeResult.getCompletedNum(), changeResult.getFailedNum());
                getView().showMessage(msg, ResManager.loadKDString("失败原因：任务不是“待处理”状态。",
                        "TaskAdministrateListPlugin_83", "ssc-task-formplugin"), MessageTypes.Default);
            }
        } else {
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * 取消回收
     * 
     * @param selectedRows
     */
    private void cancelBack(ListSelectedRowCollection selectedRows) {
        // Returns recycled tasks to the to-be-distributed state. Keys may be Long or String; any
        // other type ends up as null in the id list. Messages follow the same success and partial
        // rules as back().
        List<Long> selectTaskIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Object obj = listSelectedRow.getPrimaryKeyValue();
            Long id = null;
            if (obj instanceof Long) {
                id = (Long) obj;
            } else if (obj instanceof String) {
                id = Long.valueOf((String) obj);
            }
            selectTaskIds.add(id);
        }
        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "cancelback");
        String msg = null;
        if (changeResult.isSuccess()) {
            // Refreshes without clearing the selection, unlike back().
            refreshBillList(false);
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务“取消回收”成功%s条。",
                        "TaskAdministrateListPlugin_45", "ssc-task-formplugin"),
                        changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务“取消回收”成功%1$s条，失败%2$s条。",
                        "TaskAdministrateListPlugin_43", "ssc-task-formplugin"),
                        changeResult.getCompletedNum(), changeResult.getFailedNum());
                getView().showMessage(msg, ResManager.loadKDString("失败原因：任务非“回收”状态。",
                        "TaskAdministrateListPlugin_44", "ssc-task-formplugin"), MessageTypes.Default);
            }
        } else {
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * 查看影像接口
     * 
     * @param selectedRowId
     */
    private void viewPhoto(Long selectedRowId) {
        // Opens the image viewer read-only (isEdit "0") for the selected task, reading the history
        // entity in the completed pool. A task no longer found shows a refresh tip.
        DynamicObjectCollection selectedRowData = null;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, true);
        } else {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
        }
        if (CollectionUtils.isEmpty(selectedRowData)) {
            getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
            return;
        }
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billid = selectedRowData.get(0).getString("billid");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, getView(), isEdit);
    }

    /**
     * 查看流程图
     */
    private void viewFlowChart(long id) {
        // Opens a flowchart for the task, reading the history entity in the completed pool. A task
        // no longer found shows a refresh tip.
        DynamicObjectCollection col = null;
        boolean isHistory;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            isHistory = true;
        } else {
            isHistory = false;
        }
        col = TaskQueryServiceHelper.getDataMyTasklist(id, isHistory);
        if (CollectionUtils.isEmpty(col)) {
            getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
            return;
        }
        DynamicObject dynamicObject = col.get(0);
        String billid = (String) dynamicObject.get("billid");
        long billtypeid = (Long) dynamicObject.get("billtype");
        String qualityjudge = dynamicObject.getString("tasktypeid.qualityjudge");
        // A task type whose qualityjudge is 4 shows the parent bill's workflow, found by
        // findParentBillId with true for live tasks. A bill type whose ERP number is EAS goes
        // through ViewFlowchartUtil. Every other task shows the bill's own workflow.
        if ("4".equals(qualityjudge)) {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(),
                    TaskQueryServiceHelper.findParentBillId(id, !isHistory));
        } else if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
            ViewFlowchartUtil.viewFlowchart(log, getView(), billid);
        } else {
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
        }
    }

	/**
	 * Handles both confirm boxes, acting only on a Yes result. For delete, a selected task in
	 * approval (mutex cache) blocks the whole delete and its 1-based row is listed. A single task
	 * is deleted by deleteTask; several go through batchDeleteTasks, with a split count when some
	 * fail. For removemutexcache, the cache entries of the selected ids are removed and logged.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent arg0) {
		super.confirmCallBack(arg0);
		if ("deleteTask".equals(arg0.getCallBackId()) && MessageBoxResult.Yes.equals(arg0.getResult())) {
			Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
			List<Long> selectTaskIds = new ArrayList<>(selectedTasks.keySet());
			StringBuilder tipMsg = new StringBuilder();
			for (Long taskId : selectTaskIds) {
				if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
					tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法删除。", "TaskAdministrateListPlugin_93", "ssc-task-formplugin"), selectedTasks.get(taskId) + 1));
				}
			}
			if (tipMsg.length() > 0) {
				getView().showTipNotification(tipMsg.toString());
				return;
			}
			if (selectTaskIds.size() == 1) {
				boolean deleteSuccess = false;
				DynamicObjectCollection tasks = null;
				try {
					// The rows are read before deleting because they no longer exist afterwards,
					// and addLog4DeletedTask needs their bill numbers.
					tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo", new QFilter("id", "in", selectTaskIds).toArray());
					deleteSuccess = deleteTask(selectTaskIds.get(0));
				} catch (Exception e) {
					String errorMsg = e.getMessage();
					// The error code's message replaces the exception message when it is not
					// empty.
					if (e instanceof KDException) {
						ErrorCode code = ((KDException)e).getErrorCode();
						if (code != null && code.getMessage() != null && !code.getMessage().equals("")) {
							errorMsg = code.getMessage();
						}
					}
					getView().showErrorNotification(String.format(ResManager.loadKDString("删除失败：%s", "TaskAdministrateListPlugin_17", "ssc-task-formplugin"), errorMsg));
				}
				if (deleteSuccess) {
					// tasks is non-null here, because deleteSuccess can only be true after the
					// query above returned.
					addLog4DeletedTask(new ArrayList<>(tasks));
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin"));
				}
			} else {
				List<DynamicObject> deletedTasks = batchDeleteTasks(selectTaskIds);
				// Example: 5 selected and 3 returned gives the message "5 run, 3 succeeded, 2
				// failed".
				int successNum = deletedTasks.size(), size = selectedTasks.size();
				if (successNum == size) {
					getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin"));
				} else {
					int failedNum = size - successNum;
					String notification = String.format(ResManager.loadKDString("执行删除任务%1$s条，其中成功%2$s条，失败%3$s条。", "TaskAdministrateListPlugin_57", "ssc-task-formplugin"), size, successNum, failedNum);
					getView().showTipNotification(notification);
				}
				addLog4DeletedTask(deletedTasks);
			}
			// The refresh operation runs whatever the outcome, so the list shows what remains.
			getView().invokeOperation("refresh");
		}else if ("removemutexcache".equals(arg0.getCallBackId()) && MessageBoxResult.Yes.equals(arg0.getResult())) {
			ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
			// Ids are turned into text because the mutex cache is keyed by the task id string.
			String[] taskIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(Object::toString).toArray(String[]::new);
			MutexCacheHelper.batchRemoveMutexCache(taskIds);
			addLog4RemoveMutexCache(taskIds);
			getView().showSuccessNotification(ResManager.loadKDString("互斥缓存删除成功。",  "TaskAdministrateListPlugin_90", "ssc-task-formplugin"));
		}
	}

	/**
	 * Writes one operation log entry for a maintenance open. The app id falls back to a single
	 * space when the show parameter has no app number or the app is not found. The business object
	 * is the opened entity, and the description carries the task id.
	 */
	private void addLog4MaintenanceTask(long taskId,String formId) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		MultiLangEnumBridge opName = new MultiLangEnumBridge("任务维护", "TaskAdministrateListPlugin_99", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务id:%s，维护成功", "TaskAdministrateListPlugin_100", "ssc-task-formplugin");
		OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
		opLogAppInfo.setBizAppID(appId);
		opLogAppInfo.setBizObjID(formId);
		opLogAppInfo.setOpName("maintenanceTask", opName);
		opLogAppInfo.setOpDesc(opDes, String.valueOf(taskId));
		LogServiceHelper.addLog(opLogAppInfo);
	}

	/**
	 * Writes one log entry per deleted task, keyed by the view's entity and described by the
	 * task's bill number, submitted as one batch. The app id uses the same fallback as
	 * addLog4MaintenanceTask.
	 */
	private void addLog4DeletedTask(List<DynamicObject> deletedTasks) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		String entityId = view.getEntityId();
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除任务", "QualityCheckManagementListPlugin_55", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务单据编号%s，删除成功。", "TaskAdministrateListPlugin_86", "ssc-task-formplugin");
		List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTasks.size());
		for (DynamicObject task : deletedTasks) {
			OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
			opLogAppInfo.setBizAppID(appId);
			opLogAppInfo.setBizObjID(entityId);
			opLogAppInfo.setOpName("deleteTask", opName);
			opLogAppInfo.setOpDesc(opDes, task.getString("billnumber"));
			appLogInfoList.add(opLogAppInfo);
		}
		LogServiceHelper.addBatchLog(appLogInfoList);
	}

	/**
	 * Writes one entry per task id whose mutex cache was removed, submitted as one batch with the
	 * same app id fallback.
	 */
	private void addLog4RemoveMutexCache(String[] taskIds) {
		IFormView view = this.getView();
		String appNumber = view.getFormShowParameter().getAppId();
		String appId = " ";
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (null != appInfo) {
				appId = appInfo.getId();
			}
		}
		String entityId = view.getEntityId();
		MultiLangEnumBridge opName = new MultiLangEnumBridge("删除互斥缓存", "TaskAdministrateListPlugin_101", "ssc-task-formplugin");
		MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务ID：%s", "TaskAdministrateListPlugin_91", "ssc-task-formplugin");
		List<AppLogInfo> appLogInfoList = new ArrayList<>(taskIds.length);
		for(String id : taskIds) {
			OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
			opLogAppInfo.setBizAppID(appId);
			opLogAppInfo.setBizObjID(entityId);
			opLogAppInfo.setOpName("removeMutexCache", opName);
			opLogAppInfo.setOpDesc(opDes, id);
			appLogInfoList.add(opLogAppInfo);
		}
		LogServiceHelper.addBatchLog(appLogInfoList);
	}

	/**
	* 修改任务优先级
	*/
	private void taskModifypriority(ListSelectedRowCollection selectedRows) {
		// Every selected task must be to be distributed, in distribution exception, to be audited
		// or awaiting image re-upload. The first task in another state stops the action with a
		// tip, worded by whether images are displayed. Otherwise the priority ids of the selected
		// tasks are gathered for the lookup below.
		Set<Long> selectedRowIds = selectedRows.stream()
				.map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + "")).collect(Collectors.toSet());
		List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
		Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
		boolean displayImage = imageDisplayCtrl();
		for(Map<String ,Object> map : myTaskListInfo) {
			String state = (String) map.get("state");
			if(!(state.equals(TaskStateEnum.TO_BE_DIS.getValue()) || state.equals(TaskStateEnum.DIS_EXCEPTION.getValue())
					|| state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) || state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue()))) {
				if (displayImage) {
					getView().showTipNotification(ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务可以修改优先级。", "TaskAdministrateListPlugin_18", "ssc-task-formplugin"));
				} else {
					getView().showTipNotification(ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”状态的任务才可以修改优先级。", "TaskAdministrateListPlugin_106", "ssc-task-formplugin"));
				}
				return;
			}
			Long priority = (Long) map.get("priority");
			priorityIdSet.add(priority);
		}

		// The selected ids are cached as JSON under selectedTaskInfo; modifyPriorityAction reads
		// them when the lookup closes.
		getPageCache().put("selectedTaskInfo", SerializationUtils.toJsonString(selectedRowIds));

		ListShowParameter para = new ListShowParameter();
		para.setLookUp(true);
		para.setBillFormId("task_tasklevel");
		para.setFormId("bos_listf7");
		StyleCss css = new StyleCss();
		css.setWidth("960");
		css.setHeight("580");
		para.getOpenStyle().setInlineStyleCss(css);
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setMultiSelect(false);
		para.setShowTitle(false);
		para.setHasRight(true);
		// "task_modifypriority" is the callback id handled in closedCallBack.
		para.setCloseCallBack(new CloseCallBack(this, "task_modifypriority"));
		ListFilterParameter filter = new ListFilterParameter();
		// The single-select task_tasklevel lookup shows only enabled levels whose ids are among
		// the priority ids gathered above.
		QFilter idFilter = new QFilter("id", "in", priorityIdSet);
		QFilter enableFilter = new QFilter("enable", "=", '1');

		filter.setFilter(idFilter.and(enableFilter));
		para.setListFilterParameter(filter);
		getView().showForm(para);
	}

	/**
	 * 取消暂挂功能
	 */
	private void taskUnpending(ListSelectedRowCollection selectedRows) {
		// Validates every selected task before calling any service: a missing task or one not in
		// the PAUSE state stops the action. Each task then goes through ITaskService
		// taskApproveByCancelPend with the current user and the list origin. The success note
		// appears only when all succeed.
		Set<Long> selectedIds = new HashSet<>(8);
		for (ListSelectedRow listSelectedRow : selectedRows) {
			Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
			selectedIds.add(selectedRowId);
			DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
			if (CollectionUtils.isEmpty(selectedRowData)) {
				getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。", "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
				return;
			}
			String state = (String) selectedRowData.get(0).get("state");
			if (!TaskStateEnum.PAUSE.getValue().equals(state)) {
				getView().showTipNotification(ResManager.loadKDString("只有“暂挂”状态的任务可以取消暂挂。", "TaskAdministrateListPlugin_20", "ssc-task-formplugin"));
				return;
			}
		}

		if (CollectionUtils.isEmpty(selectedIds)) {
			return;
		}
		for (Long taskId : selectedIds) {
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("taskId", taskId);
			//当前人Id
			long currUserId = RequestContext.get().getCurrUserId();
			paramMap.put("currentPersonId", currUserId);
			//入口:列表
			paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
			//调用取消暂挂接口服务
			Map<String, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("ssc", "task",
					"ITaskService", "taskApproveByCancelPend", new Object[]{paramMap});
			String success = (String) resultMap.get("success");
			if ("false".equals(success)) {
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)) {
					getView().showTipNotification(msg);
				} else if (MsgTypeEnum.ERROR.getValue().equals(msgType)) {
					getView().showErrorNotification(msg);
				}
				// The first failure shows its message and stops the loop, so earlier tasks stay
				// unpaused. The message is a tip for a warn or blank type and an error for the
				// error type.
				return;
			}
		}
		getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",  "MytaskListPlugin_48", "ssc-task-formplugin"));
	}

	/** 任务暂挂
	 * */
	private void taskPending(ListSelectedRowCollection selectedRows) {
		// Only tasks to be audited or awaiting image re-upload can be paused; a missing task or
		// any other state stops the action before the dialog opens. The pause runs after the
		// reason dialog closes, in closedCallBack.
		List<Long> taskIds = new ArrayList<>(10);
		boolean displayImage = imageDisplayCtrl();
		for (ListSelectedRow listSelectedRow : selectedRows) {
			Long selectedRowId = (Long) listSelectedRow.getPrimaryKeyValue();
			taskIds.add(selectedRowId);//将暂挂的任务id添加进入
			DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false); //根据任务id获取到对应的任务
			if (CollectionUtils.isEmpty(selectedRowData)) {
				getView().showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。", "TaskAdministrateListPlugin_105", "ssc-task-formplugin"));
				return;
			}
			String state = (String) selectedRowData.get(0).get("state");
			if(!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue()) && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())){
				if (displayImage) {
					getView().showTipNotification(ResManager.loadKDString("只有“待处理”或“影像重传”状态的任务可以暂挂。", "TaskAdministrateListPlugin_23", "ssc-task-formplugin"));
				} else {
					getView().showTipNotification(ResManager.loadKDString("只有“待处理”状态的任务才可以暂挂。", "TaskAdministrateListPlugin_107", "ssc-task-formplugin"));
				}
				return;
			}
		}

		openPendingDialog(taskIds); //弹出暂挂原因选择界面
	}

	/**
	 * 获取审批信息
	 */
	private void getShowTasAppreavel(String key) {
		// Opens the approval message form modally with the key as both a parameter and the
		// close-callback id. closedCallBack receives the opinion and inner message under that id.
		FormShowParameter parameEdit = new FormShowParameter();
		parameEdit.setFormId("task_taskapprevalmessage");
		parameEdit.getShowParameter().setCustomParam("isTaskadministor", true);
		parameEdit.getOpenStyle().setShowType(ShowType.Modal);
		parameEdit.setCustomParam("key", key);
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		parameEdit.setCloseCallBack(closeCallBack);
		getView().showForm(parameEdit);
	}


	/**
	 * 暂挂弹出对话框选择原因
	 */
	private void openPendingDialog(List<Long> taskIds) {
		// Reads the grid selection again and stops with a tip if it is empty. The dialog's result
		// comes back under task_taskpause.
		IFormView view = this.getView();
		FormShowParameter para = new FormShowParameter();
		para.setFormId("task_pendingreasonsel");
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.getOpenStyle().setTargetKey("tabap");
		para.setHasRight(true);
		BillList list = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		if (selectedRows.size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
			return;
		}
		// The center passed to the reason dialog is the first sscid that getTaskBillInfo returns
		// for the task ids.
		Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
		Long sscid = billInfo.get("sscid").get(0);
		para.setCustomParam("sscid", String.valueOf(sscid));
		para.setCloseCallBack(new CloseCallBack(this, "task_taskpause"));
		view.showForm(para);
	}
    /**
     * 对选中任务执行审批操作
     *
     * @param key 操作标识
     */
    private void getTaskAndAppreval(String key, String mgs, String opinion, String innermsg) {
        // Runs the approval operation for each selected task of embedded bills. First, every task
        // with a numeric bill id must pass VoucherUtil.voucherVerifyByReturn; one failure stops
        // the whole action. Then, for each task row and each operation config of its bill type,
        // the bill is rebuilt, a parameter map is filled and TaskApprevalUtil.doApproveOperation
        // runs. The list refreshes at the end.
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择要执行的数据。", "TaskAdministrateListPlugin_5",
                            "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 凭证校验
        IFormView view = this.getView();
        // Voucher info is read from task_task for all selected ids in one call.
        List<Long> taskIds = VoucherUtil.getSelectedRowIds(selectedRows);
        DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskIds, "task_task");
        
        String billnumber = null;
        long billID = 0L;
        String billNo = null;
        if (!taskVoucherInfos.isEmpty()) {
            for (DynamicObject task : taskVoucherInfos) {
                // Tasks whose bill id is not numeric skip the voucher check.
                if (!StringUtils.isNumeric(task.getString("billid"))) {
                    continue;
                }
                billID = task.getLong("billid");
                billnumber = task.getString("billnumber");
                billNo = task.getString("billNo");
                boolean isSuccess = VoucherUtil.voucherVerifyByReturn(billnumber, billID, view, null, billNo);
                if (!isSuccess) {
                    return;
                }
            }
        }
        
        //单据审批
        for (int m = 0; m < selectedRows.size(); m++) {
            Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
            for (int i = 0; i < col.size(); i++) {
                String billid = col.get(i).getString("billid");
                long billtypeid = (Long) col.get(i).get("billtype");
                String isEmed = col.get(i).getString("billtype.isembed");
                String tasktypeid = col.get(i).getString("tasktypeid");
                Long personid = col.get(i).getLong("personid");
                // A task whose assignee is 0 is approved in the name of the current user.
                if (personid == 0) {
                    personid = RequestContext.get().getCurrUserId();
                }
                String state = col.get(i).getString("state");
                Object bizdata_tag = col.get(i).get("bizdata_tag");
                String bizdata = getBizData(bizdata_tag);
                Map<String, String> map = new HashMap<>();
                DynamicObject dataEntity = null;
                // The bill type's operation configs supply the bind-bill entity and the external
                // ERP number; with none, a tip is shown for that task.
                DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);
                if (collection.size() > 0) {
                    for (int j = 0; j < collection.size(); j++) {
                        String billType = (String) collection.get(j).get("bindbill.number");
                        String erpNumber = collection.get(j).getString("externalerp.number");
                        if (bizdata == null) {
                            // Without a snapshot, the bill is read from the database by its
                            // bind-bill entity and id.
                            ORM orm = ORM.create();
                            dataEntity = orm.getById(billType, Long.parseLong(billid));
                        } else {
                            // 将 bizdata 字符串反序列化为 DynamicObject
                            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(
                                    (DynamicObjectType) ORM.create().getDataEntityType(billType));
                            // The serializer is bound to the bill entity's type, so the snapshot
                            // JSON is restored as a DynamicObject of that type.
                            DcJsonSerializer jser = new DcJsonSerializer(binder);
                            dataEntity = (DynamicObject) jser.deserializeFromString(bizdata, null);
                        }
                        map.put("billtypeid", billtypeid + "");
                        map.put("billTypeKey", billType);
                        map.put("billid", billid);
                        map.put("taskID", id + "");
                        map.put("innermsg", innermsg);
                        map.put("opinion", opinion);
                        map.put("isTaskadministor", "true");
                        map.put("isEmbed", isEmed);
                        map.put("erpNumber", erpNumber);
                        map.put("tasktypeid", tasktypeid);
                        map.put("personid", String.valueOf(personid));
                        map.put("state", state);
                        // 执行审批操作，异常处理
                        try {
                            // Exceptions are logged per task, so the remaining tasks are still
                            // processed.
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, getView(), null, null, false);
                        } catch (Exception e) {
                            log.error("Error on repulse, taskId: " + id, e);
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在。",
                            "TaskAdministrateListPlugin_24", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
        refreshBillList(true);
    }

    /**
     * 获取bizdata
     */
    private String getBizData(Object bizdataTag) {
        // Returns the tag's text, or null when the tag is null or empty, so getTaskAndAppreval
        // knows to load the bill instead.
        String bizdata = null;
        if (bizdataTag != null) {
            String bizdataString = bizdataTag.toString();
            if (!StringUtils.isEmpty(bizdataString)) {
                bizdata = bizdataString;
            }
        }
        return bizdata;
    }

    /**
     * 选中任务进行分配
     *
     * @param itemKey 操作标识
     * @param selectedRows 选中行
     */
    private void selectedDisPerson(String itemKey, ListSelectedRowCollection selectedRows) {
        // Prepares the workload form for assign or reassign. Tasks are read from task_task; each
        // gets a state check and, for reassign, a mutex check, and all problems are shown together
        // with 1-based rows. Users whose cached identity is not sysadmin must manage every
        // involved group in every involved center. The form opens with the task ids, row map,
        // "tasktypeid,billtype" pairs such as "12,34", org and center lists, and the item key as
        // callback id.
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
        List<String> tTypeBTypeList = new ArrayList<>(8);
        List<String> orgIDList = new ArrayList<>(8);
        List<String> sscList = new ArrayList<>(2);
        Set<Long> userGroupSet = new HashSet<>(8);
        // Ids not found in task_task are silently left out of every list passed on.
        QFilter taskIdFilter = new QFilter("id", "in", selectedTasks.keySet());
        boolean hasData = false;
        boolean isRedistribute = "admin_redistribution".equals(itemKey);
        StringBuilder tipMsg = new StringBuilder();

        // 从数据库中取出选中的任务
        try (DataSet taskDS = QueryServiceHelper
                .queryDataSet(this.getClass().getName() + ".query task",
                        "task_task", "id,tasktypeid,billtype,state,orgid,sscid,usergroup",
                        new QFilter[] {taskIdFilter}, null)) {
            for (Row taskRow : taskDS) {
                hasData = true;
                Long taskId = taskRow.getLong("id");
                String result = checkTaskState(itemKey, taskRow.getString("state"),
                        selectedTasks.get(taskId) + 1);
                if (result.length() > 0) {
                    tipMsg.append(result).append("\n");
                    continue;
                }
                // 重分配操作，判断是否正在审批中，审批中的任务不允许重分配
                if (isRedistribute && MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String
                            .format(ResManager.loadKDString("第%s行任务正在审批中，无法重分配。",
                                    "TaskAdministrateListPlugin_87", "ssc-task-formplugin", new Object[0]),
                                    selectedTasks.get(taskId) + 1));
                    tipMsg.append("\n");
                    continue;
                }
                // The pair text joins task type and bill type with a comma for the workload form.
                tTypeBTypeList.add(taskRow.getString("tasktypeid") + "," + taskRow.getString("billtype"));
                orgIDList.add(taskRow.getString("orgid"));
                sscList.add(taskRow.getString("sscid"));
                userGroupSet.add(taskRow.getLong("usergroup"));
            }
        }
        
        if (!hasData) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("任务已不存在，请刷新列表。",
                            "TaskAdministrateListPlugin_105", "ssc-task-formplugin", new Object[0]));
            return;
        }
        if (tipMsg.length() > 0) {
            this.getView().showTipNotification(tipMsg.toString());
            return;
        }
        String pageCacheByKey = getPageCacheByKey("identity");
        // 检测任务所在共享中心是否属于操作人的管理权限之内
        if (!"sysadmin".equals(pageCacheByKey)) {
            // allMyManageGroup shows its own message when it returns false.
            if (!UserGroupUtil.allMyManageGroup(sscList, userGroupSet, getView())) {
                return;
            }
        }
        FormShowParameter showParamter = new FormShowParameter();

        showParamter.setCustomParam("operation", itemKey);
        // The task ids and the row map come from the grid selection, not from the rows that passed
        // the checks.
        showParamter.setCustomParam("taskdis", new ArrayList<>(selectedTasks.keySet()));
        showParamter.setCustomParam("task2Index", selectedTasks);
        showParamter.setCustomParam("taskdisParameters", tTypeBTypeList);
        showParamter.setCustomParam("orgIDList", orgIDList);
        showParamter.setCustomParam("sscs", sscList);
        showParamter.setCustomParam("identity", pageCacheByKey);
        String formId = TaskUserWorkLoadHelper.getFormId();
        // The newer workload form is told not to merge rows.
        if ("task_userworkload_new".equals(formId)) {
            showParamter.setCustomParam("ismergerows", Boolean.FALSE);
        }
        showParamter.setFormId(formId);
        showParamter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
        showParamter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParamter);
    }

    /**
     * 检测任务状态
     *
     * @param itemKey 操作标识
     * @param state 任务状态
     * @param rowIndex 行号
     * @return 提示信息，状态正常时为空
     */
    private String checkTaskState(String itemKey, String state, int rowIndex) {
        // Returns an empty string when the task may go ahead, otherwise a message with the given
        // row number. A state that getTaskState does not recognize (null) is rejected. A recycled
        // task is rejected for assign and reassign; other operations and states pass.
        StringBuilder sb = new StringBuilder();
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            sb.append(String.format(ResManager.loadKDString("第%s行", "TaskAdministrateListPlugin_81",
                    "ssc-task-formplugin", new Object[0]), rowIndex)).append(ResManager
                    .loadKDString("任务状态异常。", "TaskAdministrateListPlugin_80",
                            "ssc-task-formplugin", new Object[0]));
            return sb.toString();
        }
        // Only the recycled state has operation-specific rules here.
        if (taskState == TaskStateEnum.RECYCLE) {
            switch (itemKey) {
                case "admin_assigntask":
                    sb.append(String
                            .format(ResManager.loadKDString("第%s行回收任务不能分配人员。",
                                    "TaskAdministrateListPlugin_30",
                                    "ssc-task-formplugin", new Object[0]), rowIndex));
                    break;
                case "admin_redistribution":
                    sb.append(String
                            .format(ResManager.loadKDString("第%s行回收任务不能重分配。",
                                    "TaskAdministrateListPlugin_31",
                                    "ssc-task-formplugin", new Object[0]), rowIndex));

                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     *刷新列表
     * @param isClearSelected 是否清除选中行
     */
    private void refreshBillList(boolean isClearSelected) {
        // When asked, clears the selection before refreshing the list.
        BillList list = this.getControl("billlistap");
        if (isClearSelected) {
            list.clearSelection();
        }
        list.refresh();
    }

    /**
     * 根据任务池类型控制button的状态
     *
     * @param key 任务池类型
     */
    private void setButtonState(String key) {
        // Null or empty defaults to the to-be-distributed layout, and any other unmatched key
        // leaves the buttons as they are.
        if (null == key || key.length() == 0) {
            key = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        IFormView view = this.getView();
        if (key.equals(TaskPoolTypeEnum.TO_BE_DIS.getValue())) {
            setUnprocessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.PROCESSING.getValue())) {
            setProcessingButton(view);
        } else if (key.equals(TaskPoolTypeEnum.COMPLETE.getValue()) || key.equals("6")) {
            // The value "6" shares the completed-pool layout.
            setFinishProcessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())) {
            setUnuploadButton(view);
        }
    }

    /**
     * 批量回收任务或取消回收
     *
     * @param taskIds 任务id
     * @param flag back:回收任务，其他:取消回收
     * @return 状态变更结果
     */
    private TaskStateChangeResult updateStateAndRecord(List<Long> taskIds, String flag) {
        // With flag "back", moves tasks in the to-be-audit or re-upload state to recycled; any
        // other flag moves recycled tasks to to-be-distributed. Each changed task gets a
        // task_statechange record, and ineligible tasks are skipped. Both saves share a new
        // transaction, and afterwards each task's sync event and person-change notice go out.
        // Example: 5 loaded, 3 eligible gives 3 completed and 2 failed.
        TaskStateChangeResult changeResult = new TaskStateChangeResult();
        changeResult.setOpKey(flag);
        // The operator is the current user id parsed from the request context.
        Long personId = Long.parseLong(RequestContext.get().getUserId());
        Date now = new Date();
        boolean isBack = "back".equals(flag);
        List<DynamicObject> stateChangeList = new ArrayList<>(10);
        // 从数据库取出选中任务
        QFilter idFil = new QFilter("id", "in", taskIds);
        String selProperties = "id,billtype,tasktypeid,pooltype,state,personid,"
                + "innermsg,assignid,source,sscid,autoprocessresult";
        DynamicObject[] tasksArr = BusinessDataServiceHelper
                .load("task_task", selProperties, new QFilter[] {idFil});
        // None of the ids exist any longer.
        if (tasksArr.length == 0) {
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(ResManager.loadKDString("任务已不存在，请刷新列表。",
                    "TaskAdministrateListPlugin_105", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        // Copied into a mutable list so ineligible tasks can be removed while iterating.
        List<DynamicObject> tasksList = new ArrayList<>(Arrays.asList(tasksArr));
        // 创建任务流转跟踪记录
        for (Iterator<DynamicObject> it = tasksList.iterator(); it.hasNext();) {
            DynamicObject taskDynObj = it.next();
            Long taskId = taskDynObj.getLong("id");
            Long billType = taskDynObj.getLong("billtype.id");
            String state = taskDynObj.getString("state");
            Long taskType = taskDynObj.getLong("tasktypeid.id");
            DynamicObject stateChange = BusinessDataServiceHelper
                    .newDynamicObject("task_statechange");
            stateChange.set("jobid", taskId);
            stateChange.set("oldjobstate", state);
            stateChange.set("changetime", now);
            stateChange.set("operatorid", personId);
            if (isBack) {
                if (!(TaskStateEnum.TO_BE_AUDIT.getValue().equals(state) || TaskStateEnum.REUPLOAD_IMAGE
                        .getValue().equals(state))) {
                    // Removing through the iterator limits tasksList to eligible tasks, which the
                    // save and the counts below rely on.
                    it.remove();
                    continue;
                }
                stateChange.set("newjobstate", TaskStateEnum.RECYCLE.getValue());
                stateChange.set("operation", "13");
                taskDynObj.set("state", TaskStateEnum.RECYCLE.getValue());
                taskDynObj.set("personid", null);
                taskDynObj.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
                taskDynObj.set("innermsg", null);
                taskDynObj.set("autoprocessresult", null);

                // For workflow-linked tasks (non-empty assignid), the workflow message, the
                // first-level approval label and the parallel node records are reset here, while
                // the list is still being built.
                if (isWfWork(taskDynObj)) {
                    TaskWorkFlowUtil.updateWfMsg(taskDynObj, true);
                    updateWfState(taskDynObj);
                    updateWfAuditMsg(taskDynObj);
                }
            } else {
                // Cancel-recycle accepts only recycled tasks and sets them back to the
                // to-be-distributed state.
                if (!TaskStateEnum.RECYCLE.getValue().equals(state)) {
                    it.remove();
                    continue;
                }
                stateChange.set("newjobstate", TaskStateEnum.TO_BE_DIS.getValue());
                stateChange.set("operation", "15");
                taskDynObj.set("state", TaskStateEnum.TO_BE_DIS.getValue());
            }
            stateChange.set("tasktype", taskType);
            stateChange.set("billtype", billType);
            stateChangeList.add(stateChange);
        }
        // 没有符合状态的任务时，直接返回错误信息给前端
        if (CollectionUtils.isEmpty(stateChangeList)) {
            // With nothing eligible, the message depends on direction: pick to-be-audit tasks for
            // back, recycled tasks for cancel.
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(isBack ? ResManager.loadKDString("请选择“待处理”的任务。",
                    "TaskAdministrateListPlugin_84", "ssc-task-formplugin", new Object[0])
                    : ResManager.loadKDString("请选择回收状态的任务。",
                            "TaskAdministrateListPlugin_7", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        int tasksListSize = tasksList.size();
        // Both saves run in one new transaction. A KDException marks it for rollback and returns a
        // generic system error, and the handle is closed in finally.
        TXHandle h = TX.requiresNew("ssc_taskadminlist_back");
        try {
            // 保存记录
            SaveServiceHelper
                    .save(stateChangeList.toArray(new DynamicObject[stateChangeList.size()]));
            SaveServiceHelper.save(tasksList.toArray(new DynamicObject[tasksListSize]));
        } catch (KDException e) {
            h.markRollback();
            log.error(this.getClass() + ".updateStateAndRecord() except.", e);
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(ResManager.loadKDString("系统异常，请联系管理员。",
                    "TaskAdministrateListPlugin_42", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        } finally {
            h.close();
        }
        // Events go out only after the saves succeed: one data sync and one person-change notice
        // per changed task.
        for (DynamicObject taskDynObj : tasksList) {
            Long taskId = taskDynObj.getLong("id");
            Long sscId = taskDynObj.getLong("sscid.id");
            if (isBack) {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE,
                        sscId, taskId);
                SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.RECYCLE);
            } else {
                SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.UPDATE,
                        sscId, taskId);
                SscEventDistributor.personChangeNotify(taskId, PersonChangeTypeEnum.CANCEL_RECYCLE);
            }
        }
        changeResult.setSuccess(true);
        changeResult.setCompletedNum(tasksListSize);
        // The failed count is loaded minus eligible; selected ids missing from the table appear in
        // neither count.
        changeResult.setFailedNum(tasksArr.length - tasksListSize);
        return changeResult;
    }

    /**
     * 判断任务是否关联工作流
     *
     * @param taskDynObj 任务
     * @return 关联工作流时为 true
     */
    private boolean isWfWork(DynamicObject taskDynObj) {
        // A task counts as workflow-linked when it has a workflow assignment id.
        String wfTaskId = taskDynObj.getString("assignid");
        return StringUtils.isNotEmpty(wfTaskId);
    }

    /**
     * 更新任务的工作流消息为一级审批
     * @param taskDynObj
     */
    private void updateWfState(DynamicObject taskDynObj) {
        // Sets the task's workflow message to the localized first-level approval label.
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[]{taskDynObj},
                ResManager.loadKDString("一级审批", "TaskAdministrateListPlugin_46", "ssc-task-formplugin"));
    }

    /**
     * 将任务的并行审批节点记录置为待删除状态
     * @param taskDynObj
     */
    private void updateWfAuditMsg(DynamicObject taskDynObj) {
        // Every parallel node record of the task gets person 0, the current date and the TODEL
        // state; nothing is saved when there are none.
        Long taskid = (Long) taskDynObj.getPkValue();
        DynamicObject[] updateRecords = BusinessDataServiceHelper.load("task_partaskinstnode",
                "personid,dealdate,taskstate", new QFilter[]{new QFilter("taskid", "=", taskid)});
        if (updateRecords.length > 0) {
            for (DynamicObject updateRecord : updateRecords) {
                updateRecord.set("personid", 0L);
                updateRecord.set("dealdate", new Date());
                updateRecord.set("taskstate", AuditStateEnum.TODEL.getState());
            }
            SaveServiceHelper.save(updateRecords);
        }
    }

    /**
     * Routes results from the modal forms by action id; the ids differ, so at most one branch
     * runs. Repulse uses the returned opinion and inner message, assignment results show a
     * summary, and a chosen priority level drives modifyPriorityAction. The pause dialog's reasons
     * drive pauseActionNew after a fresh mutex check, and a chosen distribution rule opens the
     * match result.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // The approval message form returns a map of strings holding opinion and innermsg.
        if("bar_repulse".equals(actionId) && e.getReturnData() != null){
            Map<String,String> ret = (Map<String, String>) e.getReturnData();
            String opinion = ret.get("opinion");
            String innermsg = ret.get("innermsg");
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            Set<Long> taskIdSet=new HashSet<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                taskIdSet.add((Long)selectedRow.getPrimaryKeyValue());
            }
            // repulse cached isembed. True sends the tasks through getTaskAndAppreval; anything
            // else goes through getTaskAndApprevalNew.
            String isEmbed = this.getView().getPageCache().get("isembed");
            // 判断是否通过申请链接方式进入单据界面处理单据,重写处理单据逻辑
            if(StringUtils.isNotEmpty(isEmbed) && Boolean.parseBoolean(isEmbed)){
                getTaskAndAppreval(e.getActionId() ,ResManager.loadKDString("打回","TaskAdministrateListPlugin_37","ssc-task-formplugin",new Object[0]), opinion, innermsg);
            }else{
                List<Long> pkIdList = new ArrayList<>(taskIdSet);
                int totalSuccessCount = getTaskAndApprevalNew(pkIdList,opinion,innermsg);
                // The success note appears only when every task passed; failures have already
                // shown their own message inside getTaskAndApprevalNew.
                if(totalSuccessCount == pkIdList.size()){
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskApproveHelper_2", "ssc-task-formplugin"));
                }
                refreshBillList(true);
            }
        }
        if(("admin_assigntask".equals(actionId) || "admin_redistribution".equals(actionId)) && e.getReturnData() != null){
            // The assignment forms return a JSON string with total and success counts, a digest
            // and an error message.
            String jsonString = (String)e.getReturnData();
            showTipNotificationByAssign(jsonString);
            refreshBillList(true);
        }
        if("task_taskpause".equalsIgnoreCase(actionId)) {
            // The approval check runs before the return data is inspected, so it applies even when
            // the dialog returned nothing.
            Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
            List<Long> selectedRowIds = new ArrayList(selectedTasks.keySet());
            StringBuilder tipMsg = new StringBuilder();
            for (Long taskId : selectedRowIds) {
                if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法暂挂。", "TaskAdministrateListPlugin_94", "ssc-task-formplugin"), selectedTasks.get(taskId) + 1));
                }
            }
            if (tipMsg.length() > 0) {
                getView().showTipNotification(tipMsg.toString());
                return;
            }
            // Returns without action when the dialog gave no data.
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (e.getReturnData() == null) {
                return;
            }
            pauseActionNew(selectedRowIds, returnData);
            refreshBillList(true);
        }
        if("task_modifypriority".equalsIgnoreCase(actionId)) {
            Object returnData = e.getReturnData();
            if(returnData == null){
                return;
            }
            modifyPriorityAction((ListSelectedRowCollection) returnData);
        }
        if("disrule_match".equals(actionId)){
            if(e.getReturnData() == null){
                return;
            }
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
            openDisRuleMatchResult(((BillList)this.getControl("billlistap")).getSelectedRows(),returnDatas);
        }
    }

    /**
     * 修改任务优先级
     *
     * @param selRowCollection 选中的目标优先级
     */
    private void modifyPriorityAction(ListSelectedRowCollection selRowCollection) {
        // Takes the first returned row as the target level and the task ids cached by
        // taskModifypriority, then calls ITaskService taskModifyPriority with the current user and
        // the admin-list adjust source. TaskModifyPriority.taskModifyPriorityAction reports the
        // outcome for the task count, and the list refreshes.
        ListSelectedRow returnData =selRowCollection.get(0);
        Long targetLevelId = (Long) returnData.getPrimaryKeyValue();
        Set<Long> pkIdSet =SerializationUtils.fromJsonString(getPageCache().get("selectedTaskInfo"),Set.class);
        Map<String,Object> paramMap=new HashMap<>(8);
        List<Long> taskIdList=new ArrayList<>();
        // An empty cached set leaves taskIdList out of the parameters, and the reported count is
        // 0.
        if(!CollectionUtils.isEmpty(pkIdSet)){
            taskIdList=new ArrayList<>(pkIdSet);
            paramMap.put("taskIdList",taskIdList);
        }
        Long currUserId=RequestContext.get().getCurrUserId();
        paramMap.put("currentPersonId",currUserId);
        paramMap.put("targetLevelId",targetLevelId);
        paramMap.put("adjustSource", PriorityDownAdjustEnum.ADMIN_TASK_LIST.getValue());
        Map<String,Object> resultMap=(Map<String,Object>)DispatchServiceHelper.invokeBizService("ssc",
                "task" ,"ITaskService","taskModifyPriority",new Object[]{paramMap});
        TaskModifyPriority.taskModifyPriorityAction(getView(), resultMap, taskIdList.size());
        refreshBillList(true);
    }

    /**
     * Pauses each task through ITaskService taskApproveByPend with the reason text, the chosen
     * reason ids, the current user and the list origin. The first failure shows its message and
     * stops, leaving earlier tasks paused. The success note appears only when all succeed, and an
     * empty id list does nothing.
     */
    private void pauseActionNew(List<Long> selectedRowIds, Map<String, Object> returnData) {
        List<Long> pendingids = (List<Long>) returnData.get("pendingids");
        String pending = (String) returnData.get("reason");
        if(!CollectionUtils.isEmpty(selectedRowIds)){
            for (Long id : selectedRowIds) {
                Map<String, Object> paramMap=new HashMap<>();
                paramMap.put("taskId", id);
                long currUserId =RequestContext.get().getCurrUserId();
                paramMap.put("currentPersonId", currUserId);
                paramMap.put("reason", pending);
                paramMap.put("pendingOpinionList", pendingids);
                paramMap.put("origin",ApproveOriginEnum.LIST.getValue());
                Map<String, Object> resultMap =(Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc",
                        "task" ,"ITaskService","taskApproveByPend",new Object[]{paramMap});
                String success=(String)resultMap.get("success");
                if ("false".equals(success)){
                    String msg=(String)resultMap.get("msg");
                    String msgType = (String)resultMap.get("msgType");
                    if (StringUtils.isEmpty(msgType) || MsgTypeEnum.WARN.getValue().equals(msgType)){
                        this.getView().showTipNotification(msg);
                    }else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
                        this.getView().showErrorNotification(msg);
                    }
                    return;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("暂挂成功。","MytaskListPlugin_49","ssc-task-formplugin"));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // filterContainerInit consumes this flag to rebuild the common filters and buttons exactly
        // once.
        isFirstInitialForCommonFilter = true;
        // 初始化参数时，隐藏分配任务按钮和打回任务按钮
        IFormView view = this.getView();
        // 隐藏分配任务按钮
        view.setVisible(false, new String[]{"assigningtasks"});
        // 隐藏打回分配任务按钮
        view.setVisible(false, new String[]{"backtaskassigning"});
        // 隐藏查看流程图按钮
        view.setVisible(false, new String[] {"viewflowchart1"});
        // 隐藏查看凭证按钮
        view.setVisible(false, new String[] {"genvoucher"});
        // 标注当前用户身份
        identifyCurrentUser();
        // 根据首页传入的参数过滤任务数据
        filterTaskDataFromHeadPage();
        /** 隐藏我的任务及质检相关按钮 **/
        hideMyTaskButton();
    }

    /**
     * 在页面缓存中记录当前用户身份（当前置为空）
     */
    private void identifyCurrentUser() {
        // Caches an empty identity. setFilter, setUserGroupDefault and selectedDisPerson compare
        // this value with "sysadmin" before restricting to managed work groups.
        RequestContext.get().getUserId();
        String identity = "";
        this.getPageCache().put("identity", identity);
    }

    /**
     * 隐藏我的任务及质检页签的按钮
     *
     */
    private void hideMyTaskButton() {
        // maintenance, identifyinginvoice and removemutexcache are among these; setAdminMainButton
        // shows them again on the task_administratemain form.
        this.getView().setVisible(false,
                new String[] {"mytask_pass", "mytask_nopass", "mytask_repulseonly", "mytask_viewphoto",
                        "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                        "mytask_qingviewlist", "mytask_more", "maintenance", "identifyinginvoice","quality_returnassigntask",
                        "quality_delete", "quality_assignimme", "quality_assigntask","quality_viewphoto","quality_qingviewlist", "quality_export",
                        "checkvoucherbtn", "removemutexcache","quality_recycle","quality_cancelrecycle","quality_pause","quality_cancelpause",
                        "quality_discard","btncirculation","circulatelog"});
    }

    /**
     * 状态 是 已处理 ，任务管理页
     * @param view
     */
    private void setProcessingButton(IFormView view){
        // Processing pool: shows pause, reassign, priority change, back, flowchart, analysis,
        // more, state tracking and export, and hides assign, cancel-back, rule query, repulse and
        // remaining-time recalculation.
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_assigntask",
                "admin_cancleback", "admin_disrulequery","admin_repulse","recalctime"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_modifypriority","admin_back","admin_viewflowchart",
                "admin_qingviewlist","admin_more","admin_statetracker","admin_exportexcel"));
        view.setVisible(false, hideButtons.toArray(new String[4]));
        view.setVisible(true, showButtons.toArray(new String[11]));

    }
    /**
     * 状态 是 未上传，任务管理页
     * @param view
     */
    private void setUnuploadButton(IFormView view){
        // Upload-image pool: hides pause, reassign, back, image view, assign, priority change,
        // cancel-back, rule query and recalculation. The show call runs last, so repulse,
        // flowchart, analysis, more, state tracking and export end up visible.
        List<String> hideButtons = Arrays.asList("admin_pause",
                "admin_redistribution", "admin_back", "admin_repulse", "admin_viewphoto", "admin_assigntask",
                "admin_modifypriority", "admin_cancleback", "admin_disrulequery","recalctime");
        List<String> showButtons = Arrays.asList("admin_repulse",
                "admin_viewflowchart", "admin_qingviewlist","admin_more","admin_statetracker","admin_exportexcel");
        view.setVisible(false, hideButtons.toArray(new String[8]));
        view.setVisible(true, showButtons.toArray(new String[7]));
    }

    /**
     * 状态 是 未处理，任务管理页
     * @param view
     */
    private void setUnprocessButton(IFormView view) {
        // To-be-distributed pool: shows assign, priority change, cancel-back, flowchart, analysis,
        // more, state tracking, rule query and export, and hides pause, reassign, back, repulse
        // and recalculation.
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_back", "admin_repulse","recalctime"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_assigntask",
                "admin_modifypriority","admin_cancleback","admin_viewflowchart",
                "admin_qingviewlist", "admin_more","admin_statetracker","admin_disrulequery","admin_exportexcel"));
        view.setVisible(false, hideButtons.toArray(new String[4]));
        view.setVisible(true, showButtons.toArray(new String[11]));
    }

    /**
     * 状态 是 已完成，任务管理页
     * @param view
     */
    private void setFinishProcessButton(IFormView view) {
        // Completed pool: hides every task-changing action and shows flowchart, analysis, more,
        // state tracking, export and remaining-time recalculation.
        List<String> hideButtons = new ArrayList(Arrays.asList("admin_pause",
                "admin_redistribution", "admin_cancleback", "admin_back", "admin_repulse", "admin_assigntask",
                "admin_modifypriority", "admin_disrulequery"));
        List<String> showButtons = new ArrayList(Arrays.asList("admin_viewflowchart", "admin_qingviewlist",
                "admin_more","admin_statetracker","admin_exportexcel","recalctime"));
        view.setVisible(false, hideButtons.toArray(new String[9]));
        view.setVisible(true, showButtons.toArray(new String[6]));
    }

    /**
     * @Description: 获取选中行ID与行索引对照关系
     * @return: Map<Long, Integer>
     */
    private Map<Long, Integer> getSelectedRowIndexInfo() {
        // Maps each selected task id to its grid row key; callers add 1 to get 1-based row numbers
        // in messages. A repeated id keeps the last row key.
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        Map<Long, Integer> rowIndexMap=new HashMap<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            rowIndexMap.put((Long)selectedRow.getPrimaryKeyValue(),selectedRow.getRowKey());
        }
        return rowIndexMap;
    }

    /**
     * Replaces the default hyperlink action on the subject column with the task approval page. The
     * clicked row must be among the selected rows. The task is read from the history entity in the
     * completed pool; a missing task shows a tip. HR centers open the approve or handle form by
     * qualityjudge; other tasks open the default approval form.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = this.getView();
        String clickPoolType=getPageCachePooltype();
        String fileldName = args.getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
        if("subject".equals(fileldName)){
            if(selectedRows.size() == 0){
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TaskAdministrateListPlugin_5","ssc-task-formplugin"));
                return ;
            }
            int rowIndex = args.getRowIndex();
            // getSelectRowId matches the clicked row index against the selected rows' keys.
            Long taskId = getSelectRowId(selectedRows, rowIndex);
            //审批
            boolean isHisTask=false;
            String entityName = "task_task";
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(clickPoolType)){
                isHisTask=true;
                entityName = "task_taskhistory";
            }
            QFilter idFilter = new QFilter("id","=",taskId);
            // Only the fields needed to pick the form are queried: center, assignee, quality
            // sample library and task type quality judge.
            DynamicObject simpleTaskObj=QueryServiceHelper.queryOne(entityName,"id, sscid , personid.id, qualitysamplelibrary.id,tasktypeid.qualityjudge", new QFilter[]{idFilter});
            if(simpleTaskObj==null){
                getView().showTipNotification(ResManager.loadKDString("任务已删除，请刷新任务列表。","MytaskListPlugin_52","ssc-task-formplugin"));
                return;
            }
            String qualityjudge = simpleTaskObj.getString("tasktypeid.qualityjudge");
            long showsscid = simpleTaskObj.getLong("sscid");
            String sscType = DutyManageDataHelper.getSSCType(showsscid);
            // A live task is still in process; a history task is not. The HR forms receive this
            // flag.
            boolean ifProcessing = !isHisTask;
            //按共享中心类型和任务性质选择打开的单据
            if(SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.APPROVETASK.getValue().equals(qualityjudge)){
                // For an HR center, both branches pass the task's center id and apply
                // setAppIdShowForm in the form callback.
                TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->{
                    p.setFormId("hstc_taskapprove_billhr");
                    p.setCustomParam("ifProcessing", ifProcessing);
                    //传入共享中心id
                    p.setCustomParam("sscid",task.getLong("sscid.id"));
                    setAppIdShowForm(p);
                });
            }else if(SSCTypeEnum.HR.getValue().equals(sscType) && TaskPropertyEnum.HANDLE_TASK.getValue().equals(qualityjudge)){
                TaskApprevalHelper.showFormToApprove(this.getView(), taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->{
                    p.setFormId("hstc_taskapprove_acthr");
                    p.setCustomParam("ifProcessing", ifProcessing);
                    //传入共享中心id
                    p.setCustomParam("sscid",task.getLong("sscid.id"));
                    setAppIdShowForm(p);
                });
            }else{
                // Any other center type or task kind opens the default approval form, with only
                // the app id adjusted.
                TaskApprevalHelper.showFormToApprove(view, taskId, isHisTask,null, TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue(),(p,task)->setAppIdShowForm(p));
            }
            
        }

    }

    /**
     * 从业务管理首页进入且未指定应用时，将打开页面的应用设为 ssc
     * @param p
     */
    private void setAppIdShowForm(FormShowParameter p) {
        // Sets the app id to ssc only when the list was opened from the business-manage index page
        // and the target form has no app id yet.
        if("TaskBusinessManageIndexPlugin".equals(this.getView().getFormShowParameter().getCustomParams().get("sources"))
                && p.getAppId() == null)
            p.setAppId("ssc");
    }

    /**
     * Returns the id of the selected row whose row key equals the clicked index, or null when the
     * clicked row is not selected.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue()+"");
            }
        }
        return null;
    }

    /**
     * 屏蔽双击列表行打开任务。
     *
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent listrowclickevent) {
        
        listrowclickevent.setCancel(true);

    }

    /**
     * 从任务管理入口的页面带过来的参数，过滤对应的任务信息
     * 
     */
    private void addFilterForHeadPage() {
        // Applies the index page's time range as the list's filter parameter. For opr complete,
        // completion time must fall within today or this month, depending on isToday;
        // receivecomplete also requires receive time within the same range. Other opr values leave
        // the list filter unchanged. A ParseException from DateUtil is rethrown as a KDException.
        QFilter headPageFilter = new QFilter("id", "<>", "-100");
        String opr = this.getCustomParamaterValue("opr");
        if ("receivecomplete".equals(opr) || "complete".equals(opr)) {// 已办或已领已办时按完成时间过滤
            Date nowDate = new Date();// 得到当前系统时间
            Date startDate = null;
            Date endDate = null;
            try {
                String isToday = this.getCustomParamaterValue("isToday");
                if ("true".equals(isToday)) {// isToday 为 true 时获取当天的时间范围，否则获取当月的时间范围
                    startDate = DateUtil.getCurDateForm(nowDate, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                } else {
                    Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
                    startDate = DateUtil.getCurDateForm(firstDay, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                }
            } catch (ParseException e) {
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }
            if (startDate == null || endDate == null) {
                return;
            }
            // Both bounds are inclusive; with isToday not true, the range runs from the start of
            // the month's first day to the end of today, as DateUtil.getCurDateForm computes them.
            QFilter timefilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[] {startDate, endDate});
            if ("receivecomplete".equals(opr)) {
                // Receive time must fall in the same range as completion time.
                timefilter = timefilter.and(QFilter.of("receivetime >= ? and receivetime <= ?", new Object[] {startDate, endDate}));
            }
            headPageFilter = headPageFilter.and(timefilter);
            BillList list = this.<BillList>getControl("billlistap");
            // The time conditions are chained onto the base condition id <> "-100" and set as the
            // list's filter.
            list.setFilterParameter(new FilterParameter(headPageFilter, null));
        }
    }

    /**
     * Opens a single-select lookup of distribution rule queries for the cached center, with the
     * task id passed along; the chosen rule comes back under disrule_match. Needs sscid in the
     * page cache.
     */
    private void openDisRuleQueryf7(String taskid) {
        ListShowParameter para = new ListShowParameter();
        ListFilterParameter filterParameter = new ListFilterParameter();
        para.setLookUp(true);
        para.setBillFormId("task_disrule_query");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setShowFilter(true);
        filterParameter.setFilter(new QFilter("ssccenter", "=", Long.valueOf(this.getPageCache().get("sscid"))));
        para.setListFilterParameter(filterParameter);
        para.setCustomParam("taskid", taskid);
        para.setCloseCallBack(new CloseCallBack(this, "disrule_match"));
        // Org isolation is switched off so the lookup is limited by the center condition alone.
        para.setIsolationOrg(false); // 不做组织隔离。
        this.getView().showForm(para);
    }

    /**
     * 打开分配规则匹配结果界面
     * @param selectedRows 选中的记录集合
     * @param returnDatas 选中的单据量表集合（只有一条）
     */
    private void openDisRuleMatchResult(ListSelectedRowCollection selectedRows,
                                        ListSelectedRowCollection returnDatas) {
        // Uses the first selected task and the first returned rule.
        String taskid = selectedRows.get(0).getPrimaryKeyValue().toString();
        String disRuleQueryId = returnDatas.get(0).getPrimaryKeyValue().toString();
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_disrule_match");
        showParam.setCustomParam("taskid", taskid);
        showParam.setCustomParam("disrulequeryid", disRuleQueryId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    /**
     * 校验当前用户在当前共享中心下是否有该操作的权限
     */
    private boolean permission(String operationKey, String fromNumber) {
        // A cusAppId custom parameter, when present, replaces the form's app id. The check runs
        // for the current user in the cached center, with the given form number and the item's
        // permission id. Needs sscid in the page cache.
        String appId = this.getView().getFormShowParameter().getAppId();
        String cusAppId = (String) this.getView().getFormShowParameter().getCustomParam("cusAppId");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
        String permissionId = permissionMap.get(operationKey);
        // Only a result of 1 counts as allowed; any other value denies.
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, fromNumber, permissionId);
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * 批量删除任务，返回删除成功的任务
     */
    private List<DynamicObject> batchDeleteTasks(List<Long> taskids) {
        // Reads the tasks first so their bill numbers remain for logging. It then deletes all ids
        // through DeleteTaskUtil and keeps only the rows whose ids it reports as deleted. When
        // none of the ids exist, nothing is deleted and an empty list is returned.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo",
                new QFilter("id", "in", taskids).toArray());
        if (tasks != null && !tasks.isEmpty()) {
            Long[] successDeleteTaskIds = DeleteTaskUtil.deleteTasks(taskids.toArray(new Long[0]),
                    RequestContext.get().getCurrUserId());
            // Filters against the returned array, so a task that failed to delete is left out of
            // the log.
            List<DynamicObject> rtnDyos = tasks.stream()
                    .filter(dyo -> Arrays.asList(successDeleteTaskIds).contains(dyo.getLong("id")))
                    .collect(Collectors.toList());
            Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
            List<Long> taskIdList = Arrays.asList(successDeleteTaskIds);
            // A delete sync event is sent for the deleted ids in the cached center.
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, taskIdList);
            return rtnDyos;
        }
        return new ArrayList<>();
    }

    /**
     * 删除单个任务，成功后通知人员变更并同步数据
     */
    private boolean deleteTask(long taskId) throws Exception {
        // The task row is read before deletion because personChangeNotify needs it and it is gone
        // afterwards. Exceptions from the delete itself propagate to confirmCallBack.
        QFilter idFilter = new QFilter("id", "=", taskId);
        String selectFields = "id, sscid, billlongid, billtype.bindbill.number, personid.id, pooltype, state, source, sourcetype, tasktypeid.qualityjudge";
        DynamicObject taskInfoDo = QueryServiceHelper.queryOne("task_task", selectFields, new QFilter[]{idFilter});
        boolean success = DeleteTaskUtil.deleteSingleTask(taskId, RequestContext.get().getCurrUserId());
        if (success) {
            // A notification failure is logged and not rethrown, so the data sync below still goes
            // out.
            try {
                SscEventDistributor.personChangeNotify(taskInfoDo, PersonChangeTypeEnum.DELETE);
            } catch (Exception notifyEx) {
                log.error("personChangeNotify error, taskId: " + taskId, notifyEx);
            }
            Long sscId = Long.parseLong(getPageCacheByKey("sscid"));
            SscEventDistributor.taskSyncData("task_task", DataChangeTypeEnum.DELETE, sscId, Long.valueOf(taskId));
        }
        return success;
    }

    /**
     * Cancels the opening when the user has permission on no service center for task_administrate,
     * or when the index page passes a positive sscid outside that list.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_administrate",
                e.getFormShowParameter().getAppId());
        String source = "TaskBusinessManageIndexPlugin";
        Object sources = e.getFormShowParameter().getCustomParams().get("sources");
        // A missing sscid parameter becomes the text "null", which NumberUtils.toLong turns into
        // 0, so the second check is skipped.
        long sscIdParam = NumberUtils.toLong(e.getFormShowParameter().getCustomParams().get("sscid") + "", 0L);
        // 从业务管理首页进入时，校验传入的共享中心是否有权限
        boolean noPermSscIdParam = source.equals(sources) && sscIdParam > 0L && !allPermSSC.contains(sscIdParam);
        if (allPermSSC.size() == 0 || noPermSscIdParam) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("\u65e0\u5f53\u524d\u83dc\u5355\u6743\u9650\u3002",
                    "TaskAdministrateListPlugin_85", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 根据ssc类型和池类型控制查看凭证按钮是否显示
     */
    private void hideVoucherBtn() {
        // Hides the voucher button when the cached center is not a finance center, when the pool
        // is neither processing nor completed, or on the task_administratemain form; otherwise
        // shows it. By operator precedence, the center test applies only when sscid is cached.
        String sscid = this.getPageCache().get("sscid");
        String pooltype = getPageCachePooltype();
        if (StringUtils.isNotEmpty(sscid) && VoucherUtil.notFISscType(sscid) || !TaskPoolTypeEnum.PROCESSING.getValue()
                .equals(pooltype) && !TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)
                || this.getView().getEntityId().equals("task_administratemain")) {
            this.getView().setVisible(Boolean.FALSE, "admin_checkvoucher");
        } else {
            this.getView().setVisible(Boolean.TRUE, "admin_checkvoucher");
        }
    }

    /**
     * 根据分配结果给出提示
     */
    private void showTipNotificationByAssign(String jsonString) {
        // Empty input shows nothing. For a single task it shows success, or the returned error
        // with a default failure text when blank. For several tasks it shows the digest with the
        // error message as details.
        if (StringUtils.isNotEmpty(jsonString)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) JSON.parseObject(jsonString, Map.class);
            Integer totalTaskCount = (Integer) returnDataMap.get("totalTaskCount");
            Integer totalSuccessCount = (Integer) returnDataMap.get("totalSuccessCount");
            String digest = (String) returnDataMap.get("digest");
            String errorMsg = (String) returnDataMap.get("errorMsg");
            if (totalTaskCount.intValue() == 1) {
                if (totalSuccessCount.intValue() == 0) {
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = ResManager.loadKDString("\u4efb\u52a1\u5206\u914d\u5931\u8d25\u3002",
                                "TaskAdministrateListPlugin_102", "ssc-task-formplugin", new Object[0]);
                    }
                    this.getView().showTipNotification(errorMsg);
                } else {
                    String successMsg = ResManager.loadKDString("\u4efb\u52a1\u5206\u914d\u6210\u529f\u3002",
                            "TaskAdministrateListPlugin_38", "ssc-task-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(successMsg);
                }
            } else {
                this.getView().showMessage(digest, errorMsg, MessageTypes.Default);
            }
        }
    }

    /**
     * 批量事后审批
     * @param pkIds 待审批的任务id
     * @param opinion 文本框中的内容
     * @param innerMsg 审批意见页签中的内容
     * @return 审批成功的任务数
     */
    public int  getTaskAndApprevalNew(List<Long> pkIds, String opinion, String innerMsg){
    	// Approves each task with operation and decision item 2, through
    	// TaskApproveService.taskApproveSubmit. The source bill is loaded from the bind-bill
    	// entity each time. The first failure shows a tip, error or pop-up by message type and
    	// stops the loop. Each success runs afterApproveSuccess and is counted, and callers
    	// compare the count with the input size.
    	int totalSuccessCount = 0;
         for (Long taskId : pkIds){
             DynamicObject taskDo = TaskApproveHelper.getTaskDo(taskId);
             // 用来判断是否是退回（审批不通过）或通过
             String operation = "2";
             // afterApproveSuccess maps this operation value 2 to the bd_nopass workflow variable.
             String decisionItem = "2";
             Map<String, Object> paramMap = new HashMap<>();
             paramMap.put("taskId", taskId);
             paramMap.put("operation", operation);
             // 当前审批人
             long currUserId = RequestContext.get().getCurrUserId();
             paramMap.put("currentPersonId", currUserId);
             paramMap.put("decisionItem", decisionItem);
             paramMap.put("opinion", opinion);
             paramMap.put("innerMsg", innerMsg);
             paramMap.put("origin", ApproveOriginEnum.LIST.getValue());
             //通过单据类型动态获取到源单据
             String billId = taskDo.getString("billid");
             String billType = taskDo.getString("billtype.bindbill.number");
             // The source bill travels in the parameter map, with view set and model and sub-view
             // left null.
             DynamicObject billData = TaskApproveHelper.geSourceBillData(billType, billId);
             paramMap.put("billData", billData);
             paramMap.put("view", this.getView());
             paramMap.put("model", null);
             paramMap.put("subView", null);
             TaskApproveService taskApproveService = new TaskApproveService();
             Map<String, Object> resultMap = taskApproveService.taskApproveSubmit(paramMap);
             String success = (String) resultMap.get("success");
             if("false".equals(success)){
				String msg = (String) resultMap.get("msg");
				String msgType = (String) resultMap.get("msgType");
				if(StringUtils.isEmpty(msgType)||MsgTypeEnum.WARN.getValue().equals(msgType)){
					this.getView().showTipNotification(msg);
				} else if(MsgTypeEnum.ERROR.getValue().equals(msgType)){
					this.getView().showErrorNotification(msg);
				} else if(MsgTypeEnum.POP.getValue().equals(msgType)){
					String errorInfo = ResManager.loadKDString("\u5ba1\u6838\u51fa\u9519", "TaskApproveFormPlugin_14", "ssc-task-formplugin", new Object[0]);
					this.getView().showMessage(errorInfo, msg, MessageTypes.Default);
				}
				// Stops at the first failure; tasks after it are not submitted.
				break;
             }else if("true".equals(success)) {
					this.afterApproveSuccess(taskId, operation, null);
					totalSuccessCount++;
            }
         }

        return totalSuccessCount;
    }

    /**
     * 批量事后审批 审批成功后的后续处理
     *
     * @param taskId 任务单据id
     * @param operation 判断是否是退回（审批不通过）、通过、提交
     * @param withdrawalId 提单后返回的提单id
     */
    private void afterApproveSuccess(Long taskId, String operation, String withdrawalId) {
        // Runs after a successful approval: it reads the history record and saves the checkpoint
        // info, then sets the workflow credit variable and applies the credit score.
        DynamicObject taskHistoryDo = TaskApproveSuccessHelper.getTaskHistoryDo(taskId);
        TaskApproveSuccessHelper.saveArtiCheckPointInfo(taskId, null, operation);
        HashMap<String, String> creditMap = new HashMap<>();
        creditMap.put("withdrawalids", withdrawalId);
        String param = "";
        // Operation 1 maps to bar_pass, 2 to bd_nopass, and any other value to an empty name.
        if ("1".equals(operation)){
            param = "bar_pass";
        } else if ("2".equals(operation)) {
            param = "bd_nopass";
        }
        TaskApproveHelper.creditSetWfVariable(param, creditMap, taskId);
        TaskApproveSuccessHelper.creditSubScore(operation, taskHistoryDo, creditMap);
    }

    /**
     * 根据任务类型，对ssc是否显示进行过滤
     *
     * @param sscIdList 要过滤的ssc
     * @param sscIdLong 过滤后的ssc
     */
    private void filterSscBySscTpe(ArrayList<String> sscIdList,
                                   HashSet<Long> sscIdLong) {
        // Adds to sscIdLong each center whose type suits the app: only HR centers when the app, or
        // a cusAppId override, is HSTC, and only non-HR centers otherwise. Example: ids [1 (HR), 2
        // (FI)] give {1} under HSTC and {2} elsewhere. A non-numeric id throws
        // NumberFormatException.
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) getView().getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            Long sscId = Long.valueOf(item);
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            if (AppTypeEnum.HSTC.getValue().equals(appId)) {
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else {
                if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            }
        }
    }


    /**
     * 根据ssc类型和池类型来控制影像是否显示
     */
    private void setImageButton() {
        // The image-view button is hidden in the upload-image pool; elsewhere it follows
        // imageDisplayCtrl.
        String poolType = getPageCachePooltype();
        if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)) {
            this.getView().setVisible(Boolean.FALSE, "admin_viewphoto");
        } else {
            boolean displayImage = imageDisplayCtrl();
            if (displayImage) {
                this.getView().setVisible(Boolean.TRUE, "admin_viewphoto");
            } else {
                this.getView().setVisible(Boolean.FALSE, "admin_viewphoto");
            }
        }
    }

    /**
     * 根据池类型控制是否显示批量删除按钮
     */
    private void setDeleteButton() {
        // Delete is hidden only for the completed pool.
        String poolType = getPageCachePooltype();
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            this.getView().setVisible(Boolean.FALSE, "admin_delete");
        } else {
            this.getView().setVisible(Boolean.TRUE, "admin_delete");
        }
    }

    /**
     * 任务中心维护菜单按钮显示管理
     */
    private void setAdminMainButton() {
        // Acts only on the task_administratemain form. Invoice recognition follows whether the
        // center is a finance center, while maintenance and mutex cache removal are shown. Needs
        // sscid in the page cache there.
        if (this.getView().getEntityId().equals("task_administratemain")) {
            String sscId = this.getPageCache().get("sscid");
            String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
            if(SSCTypeEnum.FI.getValue().equals(sscType)){
                this.getView().setVisible(Boolean.TRUE, "identifyinginvoice"); //识别按钮
            }else{
                this.getView().setVisible(Boolean.FALSE, "identifyinginvoice"); //识别按钮
            }
            this.getView().setVisible(Boolean.TRUE, "maintenance","removemutexcache"); //自动维护、清除缓存
        }
    }

    /**
     * 根据ssc类型和单据类型来控制影像(查看票据)是否显示
     */
    private boolean imageDisplayCtrl() {
        // Passes the cached center to SscImageServiceUtil.imageDisplayCtrl, or null with an info
        // log when absent, together with the cached bill type ids (empty when none).
        String sscIdStr = getPageCache().get("sscid");
        Long sscId = null;
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            log.info("imageDisplayCtrl()\uff1a\u5f53\u524d\u5171\u4eab\u4efb\u52a1\u4e2d\u5fc3id\u4e3a\u7a7a");
        }

        String billTypeJson = getPageCache().get("billTypeJson");
        List<Long> billTypeIdList = new ArrayList<>();
        if (StringUtils.isNotEmpty(billTypeJson)) {
            billTypeIdList = (List<Long>) SerializationUtils.fromJsonString(billTypeJson, List.class);
        }
        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }

}
