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

public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

	private String billFormId = "task_task";

	private static final Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);

	private QFilter qFilter = null;

	/**
	 * 列表上显示的普通过滤字段
	 */
	private List<FilterColumn> listFilterColumns = new ArrayList<>();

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

	private List<Map<String, List<Object>>> customlist = null;

	private static Map<String, String> permissionMap = new HashMap<>(32);

	/**
	 * 选择的任务信息
	 */
	private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

	private static final String BILL_TYPE_JSON = "billTypeJson";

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

	@Override
	public void registerListener(EventObject e) {
		BillList billList = this.<BillList>getControl("billlistap");
		billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
			@Override
			public void accept(ListRowSortEvent e) {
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
		String sources = this.getCustomParamaterValue("sources");
		String sscid = this.getCustomParamaterValue("sscid");
		String poolType = this.getCustomParamaterValue("pooltype");
		String expire = this.getCustomParamaterValue("expire");
		String qfilter = this.getCustomParamaterValue("qfilter");

		Map<String, String> cacheMap = new HashMap<>(5);
		if (StringUtils.isNotEmpty(sscid)) {
			cacheMap.put("sscid", sscid);
			cacheMap.put("isfirstSetSSC", "false");
		}

		if (StringUtils.isEmpty(poolType)) {
			poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
		}
		cacheMap.put("pooltype", poolType);

		// 是否超期
		if (StringUtils.isNotEmpty(expire)) {
			cacheMap.put("expire", expire);
		}
		// 自定义过滤条件
		if (StringUtils.isNotEmpty(qfilter)) {
			cacheMap.put("qfilter", qfilter);
		}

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
			cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "true");
		} else {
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
		List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
		String sscId = this.getPageCache().get("sscid");
		for (IListColumn iListColumn : listColumns) {
			if (iListColumn instanceof MergeListColumn) {
				List<Control> listColumnsMerges = ((MergeListColumn) iListColumn).getItems();
				for (Control listMergeColumn : listColumnsMerges) {
					IListColumn listColumn = (IListColumn) listMergeColumn;
					String key = listColumn.getListFieldKey();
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
				continue;
			}
			if (iListColumn instanceof DynamicTextListColumn) {
				DynamicTextListColumn textListColumn = (DynamicTextListColumn) iListColumn;
				if (textListColumn.getKey().equals("schemename")) {
					textListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
				continue;
			}
			String key = iListColumn.getListFieldKey();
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
				if (SSCTypeEnum.FI.getValue().equals(sscType)) {
					iListColumn.setVisible(ListColumnDisplay.show.getValue());
				} else {
					iListColumn.setVisible(ListColumnDisplay.hide.getValue());
				}
			}

		}
	}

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

	@Override
	public void setFilter(SetFilterEvent e) {
		// 取得单据上的公共过滤条件以及自定义过滤条件
		super.setFilter(e);
		String isRight = this.getPageCache().get("isright");
		if (isRight != null) {
            return;
        }
		// 额外添加过滤条件
		// 处理状态不能为“作废”
		QFilter statusCancer = new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
		QFilter indexFilter = this.getTaskSalesIndexFilter();
		e.getQFilters().add(indexFilter.and(statusCancer));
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
		this.getPageCache().put(IS_FIRSTTIME_FROM_INDEX, "false");
	}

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
		if ("2".equals(pageCache.get("expire"))) {
			QFilter nuotn = new QFilter("expirestate", "=",Expirestate.Yes.getValue());
			taskSalesIndexSalesQfilter.and(nuotn);
		}
		String customFilter = pageCache.get("qfilter");
		if (StringUtils.isNotEmpty(customFilter)) {
			taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(customFilter));
		}
		return taskSalesIndexSalesQfilter;
	}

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
		BillList billList = this.<BillList>getControl("billlistap");
		Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
		if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
			String strBillList = (String) meta.get(BillList.class.getSimpleName());
			BillList list = ControlTypes.fromJsonString(strBillList);
			billList.setPageRow(list.getPageRow());
			billList.setEntityId(list.getEntityId());
			billList.getItems().clear();
			billList.getItems().addAll(list.getItems());
			ListUserConfig userConfig = ListUserConfig.retrieve("task-admin");
			if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }

		}

		BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
		billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
		listColumns=beforeCreateListColumnsArgs.getListColumns();
		
	}

}
