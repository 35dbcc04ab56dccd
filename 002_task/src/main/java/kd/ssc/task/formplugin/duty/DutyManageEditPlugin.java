/*
 * Drives the edit form for a shared service center's duty scope and its grid of delegated
 * organizations. Opening the form is gated by the user's organization permissions. On create or
 * load, the center's stored organization relations fill the grid, and each row is flagged by
 * whether its organization carries a duty in the current scope. When the center type or the duty
 * scope changes, the code works out which rows would fall outside the new scope, puts them and the
 * previous value in the page cache, and asks the user to confirm; confirmCallBack then either
 * deletes those rows or restores the previous value. The duty combo items are loaded once, cached
 * in the page cache, and shared by the combo setup and the organization picker.
 */
package kd.ssc.task.formplugin.duty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;

public class DutyManageEditPlugin extends AbstractFormPlugin implements IBillPlugin {
	/**
	 * Page cache key for the JSON list of duty combo items built by getOrgBizList, so the
	 * organization function query runs only once per page.
	 */
	private static final String CK_DUTY_COMBO_ITEM = "dutyComboItem";
	/**
	 * Page cache key for the field value held before a change that needs confirmation; it is read
	 * back to restore the field if the user cancels.
	 */
	private static final String CK_OLD_VALUE = "preConfirm_oldValue";
	/**
	 * Page cache key for the JSON list of grid organization ids that the pending change would
	 * leave out of scope; deleteRowsOutOfScope reads it, and every confirm callback clears it.
	 */
	private static final String CK_DISSATISFY_ORG = "dissatisfyOrg";

	/**
	 * The form never opens without an sscId custom parameter. Users with permission on all
	 * organizations pass. Otherwise the open is cancelled only when the permitted list is non-null
	 * and lacks sscId, so a null list still lets the form open.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter formShowParameter = e.getFormShowParameter();

		Object sscIdObj = formShowParameter.getCustomParam("sscId");
		if (sscIdObj == null) {
			e.setCancel(true);
			return;
		}
		long sscId = Long.parseLong(sscIdObj.toString());
		long userId = RequestContext.get().getCurrUserId();
		HasPermOrgResult userHasPermOrg = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
		if (userHasPermOrg.hasAllOrgPerm()) {
			// 有所有组织的配置权限
			return;
		} else {
			if (userHasPermOrg.getHasPermOrgs() != null && !userHasPermOrg.getHasPermOrgs().contains(sscId)) {
				// 没有该组织的权限，不能打开表单
				e.setCancel(true);
				e.setCancelMessage(
						ResManager.loadKDString("无该组织的“共享职责管理”配置权限，请联系管理员。", "DutyManageEditPlugin_0", "ssc-task-formplugin", new Object[0]));
				return;
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Only the entry toolbar is listened to, and itemClick reacts only to its addrow item.
		this.addItemClickListeners(new String[] { "entrybar" });
	}

	@Override
	public void afterBindData(EventObject e) {

		IFormView view = this.getView();

		FormShowParameter formShowParameter = view.getFormShowParameter();
		Object canEdit = formShowParameter.getCustomParam("canEdit");
		// Any canEdit value other than the exact string "true", including null, disables both
		// panels.
		if (!"true".equals(canEdit)) {
			view.setEnable(Boolean.FALSE, new String[] { "baseinfoflex", "advconap" });
		}

		String sscType = (String) this.getModel().getValue("sscbusinesstype");
		// The HR duty is offered in the scope combo only when the type is not FI; propertyChanged
		// applies the same rule when the type changes.
		setDutyComboEdit(!SSCTypeEnum.FI.getValue().equals(sscType));

		handleSSCType4App();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// sscorg has to be set before loadNoPhyTableProp, because initEntry reads it to look up
		// the center's relations.
		Object sscIdObj = this.getView().getFormShowParameter().getCustomParam("sscId");
		long sscId = Long.parseLong(sscIdObj.toString());
		this.getModel().setValue("sscorg", sscId);

		loadNoPhyTableProp();
	}

	@Override
	public void afterLoadData(EventObject e) {

		// The grid is rebuilt from stored relations on every load, so it reflects the relations
		// table rather than any saved rows.
		loadNoPhyTableProp();

		String sscType = (String) this.getModel().getValue("sscbusinesstype");
		if (SSCTypeEnum.HR.getValue().equals(sscType)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "sscbusinesstype" });
		}

		// Filling parentorg and the grid above marks the model as changed; clearing the flag keeps
		// a freshly opened record from asking to be saved.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		// Only the organization picker opened by showOrgView uses this action id.
		if ("addOrgRelation".equals(actionId)) {
			fillBackOrgF7SelectedData(returnData);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("addrow".equals(itemKey)) {
			showOrgView();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		IFormView view = this.getView();
		IDataModel model = getModel();

		// Only the first change set entry is read; this assumes a single-row header field change.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		if ("sscbusinesstype".equals(propName)) {
			Object obj = model.getValue("sscdutyscope");
			String dutyScopeStr = obj == null ? null : obj.toString();
			List<String> dutyScope = DutyManageDataHelper.getMulComboValueList(dutyScopeStr);
			// Switching to FI has three cases: no scope and an empty grid sets a default scope
			// silently; no scope with rows asks for confirmation about organizations that appear
			// only in the HR view; an existing scope just loses duty 11.
			if (SSCTypeEnum.FI.getValue().equals(newValue.toString())) {
				setDutyComboEdit(false);
				int rowSize = getModel().getEntryEntity("entryentity").size();
				if (dutyScope == null && rowSize == 0) {
					// beginInit/endInit keep this setValue from firing propertyChanged again for
					// sscdutyscope, so no confirmation is raised for the default.
					model.beginInit();
					model.setValue("sscdutyscope", ",10,09,40,");
					model.endInit();
					view.updateView("sscdutyscope");
				}
				else if (dutyScope == null) {
					// When this list is empty or null, the type switch simply goes through, with
					// no prompt and no rows removed.
					List<Long> onlyHrOrgs = queryOnlyHrOrg();
					if (!ObjectUtils.isEmpty(onlyHrOrgs)) {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("switchToFI", this);
						view.showConfirm(
								ResManager.loadKDString(
										"切换共享中心类型后，非职能管理范围内的委托关系将被清除，确认切换？", "DutyManageEditPlugin_1", "ssc-task-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, confirmCallBacks);
						// The old type is stored so that confirmCallBack can put it back on
						// Cancel.
						getPageCache().put(CK_OLD_VALUE, (String) oldValue);
						getPageCache().put(CK_DISSATISFY_ORG, SerializationUtils.toJsonString(onlyHrOrgs));
					}
				}
				// 从职责管理范围中移除11-人力资源管理中心
				else {
					// For example, a scope list [10, 11] becomes [10] and is written back as "10".
					// This setValue is not wrapped in beginInit, so the sscdutyscope branch below
					// runs for it and may prompt about rows the reduced scope excludes.
					dutyScope.remove("11");
					model.setValue("sscdutyscope", String.join(",", dutyScope));
				}
			} else if (SSCTypeEnum.HR.getValue().equals(newValue.toString())) {
				// A scope that is exactly ["11"] already fits HR and needs no check. Otherwise
				// rows without duty 11 are found; when there are none, including an empty grid
				// where notSatisfyOrg returns null, the scope is set straight to "11".
				boolean notNeedCheck = dutyScope != null && dutyScope.size() == 1 && "11".equals(dutyScope.get(0));
				if (!notNeedCheck) {
					List<Long> notSatisfyOrg = notSatisfyOrg(Collections.singletonList("11"));
					if (!ObjectUtils.isEmpty(notSatisfyOrg)) {
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("switchToHR", this);
						view.showConfirm(
								ResManager.loadKDString(
										"切换共享中心类型后，非职能管理范围内的委托关系将被清除，确认切换？", "DutyManageEditPlugin_1", "ssc-task-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, confirmCallBacks);
						getPageCache().put(CK_OLD_VALUE, (String) oldValue);
						getPageCache().put(CK_DISSATISFY_ORG, SerializationUtils.toJsonString(notSatisfyOrg));
					} else {
						model.setValue("sscdutyscope", "11");
						view.updateView("sscdutyscope");
					}
				}
			}

			// Leaving FI puts the HR duty back into the combo. This runs even while a confirmation
			// is still pending.
			if (SSCTypeEnum.FI.getValue().equals(oldValue)) {
				setDutyComboEdit(true);
			}
		} else if ("sscdutyscope".equals(propName)) {
			// Every scope edit checks the current rows. An empty new scope or an empty grid makes
			// notSatisfyOrg return null, so no prompt appears.
			List<Long> notSatisfyOrg = notSatisfyOrg(DutyManageDataHelper.getMulComboValueList((String) newValue));
			if (!ObjectUtils.isEmpty(notSatisfyOrg)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dutyScopeChange", this);
				view.showConfirm(ResManager.loadKDString("改变职责管理范围后，非职责管理范围内的委托关系将被清除，确认要切换吗？", "DutyManageEditPlugin_2",
						"ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
				getPageCache().put(CK_OLD_VALUE, (String) oldValue);
				getPageCache().put(CK_DISSATISFY_ORG, SerializationUtils.toJsonString(notSatisfyOrg));
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		IDataModel model = getModel();
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		if ("switchToHR".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				// The out-of-scope rows are deleted before the scope is forced to "11", using the
				// ids cached when the prompt was shown.
				deleteRowsOutOfScope(model);
				model.setValue("sscdutyscope", "11");
			} else {
				model.beginInit();
				// The restore is wrapped in beginInit so that propertyChanged does not run again
				// and show a second prompt.
				model.setValue("sscbusinesstype", getPageCache().get(CK_OLD_VALUE));
				model.endInit();
				this.getView().updateView("sscbusinesstype");
			}
			// Both cache entries are cleared on Yes and on Cancel, so a later prompt never reads
			// stale ids.
			getPageCache().remove(CK_DISSATISFY_ORG);
			getPageCache().remove(CK_OLD_VALUE);
		} else if ("switchToFI".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				deleteRowsOutOfScope(model);
			} else {
				model.beginInit();
				model.setValue("sscbusinesstype", getPageCache().get(CK_OLD_VALUE));
				model.endInit();
				this.getView().updateView("sscbusinesstype");
				// propertyChanged removed the HR duty from the combo when FI was chosen;
				// cancelling back to the previous type restores it.
				setDutyComboEdit(true);
			}
			getPageCache().remove(CK_DISSATISFY_ORG);
			getPageCache().remove(CK_OLD_VALUE);
		} else if ("dutyScopeChange".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				deleteRowsOutOfScope(model);
			} else {
				// Restoring the old scope without events keeps the rows and avoids re-running the
				// out-of-scope check.
				model.beginInit();
				model.setValue("sscdutyscope", getPageCache().get(CK_OLD_VALUE));
				model.endInit();
				this.getView().updateView("sscdutyscope");
			}
			getPageCache().remove(CK_DISSATISFY_ORG);
			getPageCache().remove(CK_OLD_VALUE);
		}
	}

	private void loadNoPhyTableProp() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object parentIdObj = formShowParameter.getCustomParam("parentId");
		// parentId is optional; without it parentorg is left as it is.
		if (parentIdObj != null) {
			long parentId = Long.parseLong(parentIdObj.toString());
			this.getModel().setValue("parentorg", parentId);
		}

		initEntry();
	}

	/**
	 * Builds one grid row per related organization, setting orgstate to "0" for organizations
	 * outside the duty scope and "1" for the rest.
	 */
	private void initEntry() {
		List<Long> relationOrgList = getRelationOrg();

		if (relationOrgList != null && relationOrgList.size() > 0) {
			IDataModel model = getModel();
			Object obj = model.getValue("sscdutyscope");
			String dutyScopeStr = obj == null ? null : obj.toString();
			String sscType = (String) model.getValue("sscbusinesstype");
			List<Long> notSatisfyOrg;
			// For FI with an empty scope, "outside" means organizations that appear only in the HR
			// view, matching the switch-to-FI check in propertyChanged.
			if (SSCTypeEnum.FI.getValue().equals(sscType) && StringUtils.isEmpty(dutyScopeStr)) {
				notSatisfyOrg = queryOnlyHrOrg(relationOrgList);
			} else {
				List<String> dutyScope = DutyManageDataHelper.getMulComboValueList(dutyScopeStr);
				notSatisfyOrg = notSatisfyOrg(dutyScope, relationOrgList);
			}

			TableValueSetter tvs = new TableValueSetter();
			tvs.addField("delegateorg");// 委托组织
			tvs.addField("orgstate");// 组织状态
			for (int i = 0; i < relationOrgList.size(); i++) {
				Long orgId = relationOrgList.get(i);
				// For example, relations [A, B] where only B fails gives rows (A, "1") and (B,
				// "0"). If notSatisfyOrg is null, as with an empty scope on a non-FI center, every
				// row gets "1".
				String state = (notSatisfyOrg != null && notSatisfyOrg.contains(orgId)) ? "0" : "1";
				tvs.addRow(new Object[] { orgId, state });
			}
			((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", tvs);
		}
	}

	private void showOrgView() {
		List<QFilter> filters = new ArrayList<>(2);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		filters.add(enableFilter);

		List<Long> orgList = getEntryOrgList();
		if (orgList != null && !orgList.isEmpty()) {
			// Organizations already in the grid are excluded so the picker cannot add duplicates.
			QFilter orgFilter = new QFilter("id", "not in", orgList);
			filters.add(orgFilter);
		}

		ListShowParameter lsp = OrgF7ViewShowHelper.buildOrgShowFormParameter(true, filters);

		String sscDutyScope = (String) getModel().getValue("sscdutyscope");
		String sscType = (String) getModel().getValue("sscbusinesstype");
		// 当共享中心的类型是财务共享时，允许添加的委托组织不受入参的限制
		if (!StringUtils.isEmpty(sscDutyScope) || SSCTypeEnum.FI.getValue().equals(sscType)) {
			List<String> dutySet = DutyManageDataHelper.getMulComboValueList(sscDutyScope);

			// One duty fixes the picker's function. Several duties start with the first one and
			// limit the choice to the list. No duties (FI with an empty scope) allow every cached
			// function except 11.
			if (dutySet != null && dutySet.size() == 1) {
				lsp.setCustomParam("orgFuncId", dutySet.get(0));
			} else if (dutySet != null && dutySet.size() > 1) {
				// 以第一个职能作为初始过滤职能，并限定可选职能范围
				lsp.setCustomParam("initOrgFuncId", dutySet.get(0));
				lsp.setCustomParam("orgFunScope", SerializationUtils.toJsonString(dutySet));
			} else {
				// 可选职能范围中移除11-人力资源管理中心
				List<ComboItem> orgBizList = getOrgBizList();
				// The page cache holds JSON written before getOrgBizList returns its list, so
				// removing items here leaves the cached items untouched.
				orgBizList.removeIf(o -> "11".equals(o.getValue()));
				List<String> collect = orgBizList.stream().map(ComboItem::getValue).collect(Collectors.toList());
				lsp.setCustomParam("rejectInitFun", "1"); // 去除默认的人力资源管理中心组织
				lsp.setCustomParam("orgFunScope", SerializationUtils.toJsonString(collect));
			}
		}

		// This callback id is the one closedCallBack matches to fill the grid.
		lsp.setCloseCallBack(new CloseCallBack(this, "addOrgRelation"));
		this.getView().showForm(lsp);
	}

	private void fillBackOrgF7SelectedData(Object orgData) {
		if (orgData == null) {
			return;
		}
		List<String> selectedOrgList = new ArrayList<>();
		// Only a ListSelectedRowCollection is read; any other return type adds nothing.
		if (orgData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) orgData;
			for (ListSelectedRow row : rows) {
				selectedOrgList.add(row.getPrimaryKeyValue().toString());
			}
		}
		if (selectedOrgList.isEmpty()) {
			return;
		}

		IDataModel model = getModel();

		TableValueSetter tvs = new TableValueSetter();
		tvs.addField("delegateorg");// 委托组织

		for (int i = 0; i < selectedOrgList.size(); i++) {
			// New rows get only delegateorg, as id strings; orgstate is not set for rows added
			// this way.
			tvs.addRow(new Object[] { selectedOrgList.get(i) });
		}
		((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", tvs);
	}

	/**
	 * 获取职责组织
	 */
	private List<ComboItem> getOrgBizList() {

		String dutyComboItem = this.getPageCache().get(CK_DUTY_COMBO_ITEM);
		// A cache hit returns a fresh list deserialized from JSON, so callers may change it
		// freely.
		if (dutyComboItem != null) {
			return SerializationUtils.fromJsonStringToList(dutyComboItem, ComboItem.class);
		}

		QFilter baseFilter = new QFilter("isbasetype", "=", Boolean.TRUE);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter visibleFilter = new QFilter("visiable", "=", Boolean.TRUE);
		QFilter baseMainFilter = new QFilter("basemaintain", "=", Boolean.TRUE);
		// 增加财务组织,财务共享服务中心的过滤
		QFilter categoryFilter = new QFilter("category", "=", "1").or(new QFilter("id", "=", 1L));

		QFilter[] filters = new QFilter[] { baseFilter, enableFilter, visibleFilter, categoryFilter, baseMainFilter };
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz",
				"id,fnumber,fname", filters, "fnumber");

		// An empty query result is not cached, so the query runs again on the next call.
		if (bizMap.isEmpty()) {
			return new ArrayList<>(0);
		}
		List<ComboItem> comboItems = new ArrayList<>(bizMap.size());

		for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
			DynamicObject bizObj = entry.getValue();

			ComboItem item = new ComboItem();
			// The combo value is the function number, which is what the "11" comparisons elsewhere
			// match.
			item.setValue(bizObj.getString("fnumber"));
			item.setCaption(new LocaleString(bizObj.getString("fname")));
			comboItems.add(item);
		}

		this.getPageCache().put(CK_DUTY_COMBO_ITEM, SerializationUtils.toJsonString(comboItems));

		return comboItems;
	}

	/**
	 * 设置职能下拉框
	 *
	 * @param containHr 是否包含11-人力资源管理中心职能
	 */
	private void setDutyComboEdit(boolean containHr) {
		List<ComboItem> orgBizList = getOrgBizList();
		if (!containHr) {
			// getOrgBizList returns a list the caller owns, so removing items here does not affect
			// the cache.
			orgBizList.removeIf(o -> o.getValue().equals("11"));
		}
		// With no items left, the combo keeps its current options rather than being emptied.
		if (Utils.isListEmpty(orgBizList)) {
			return;
		}

		ComboEdit comboEdit = this.getView().getControl("sscdutyscope");
		comboEdit.setComboItems(orgBizList);// 设置下拉选项
	}

	/**
	 * 获取分录中的委托组织列表
	 */
	private List<Long> getEntryOrgList() {
		DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("entryentity");
		// An empty grid gives null rather than an empty list; showOrgView checks for both.
		if (orgEntry.size() < 1) {
			return null;
		}

		List<Long> orgList = new ArrayList<>(orgEntry.size());
		for (DynamicObject orgDyn : orgEntry) {
			long id = orgDyn.getLong("delegateorg_id");
			// Rows with no organization selected read as 0 and are skipped.
			if (id > 0) {
				orgList.add(id);
			}
		}
		return orgList;
	}

	/**
	 * 获取共享服务组织的委托关系
	 */
	private List<Long> getRelationOrg() {
		DynamicObject sscOrg = (DynamicObject) getModel().getValue("sscorg");
		// Without a center there are no relations, and initEntry then adds no rows.
		if (sscOrg == null) {
			return null;
		}

		return OrgRelationQueryHelper.loadOrgRelationFromDb(sscOrg.getLong("id"));

	}

	/**
	 * 查询不匹配的组织
	 */
	private List<Long> notSatisfyOrg(List<String> dutyScope) {
		// An organization satisfies the scope if filterOrgDuty returns it for any duty. The result
		// is the remaining grid organizations in grid order. For example, grid [A, B, C] with duty
		// 10 giving [A] and duty 11 giving [B] yields [C].
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		if (ObjectUtils.isEmpty(entry) || ObjectUtils.isEmpty(dutyScope)) {
			return null;
		}
		List<Long> orgList = entry.stream().map(e -> e.getLong("delegateorg_id")).collect(Collectors.toList());

		// The capacity is sized from the 0.75 load factor so the set does not resize while
		// collecting matches.
		Set<Long> satisfyOrg = new HashSet<>((int) (orgList.size() / 0.75F) + 1);
		for (String duty : dutyScope) {
			List<Long> dutyOrg = OrgUnitServiceHelper.filterOrgDuty(orgList, duty);
			if (dutyOrg != null) {
				satisfyOrg.addAll(dutyOrg);
			}
		}
		orgList.removeAll(satisfyOrg);

		return orgList;
	}

	/**
	 * 查询给定组织中不匹配的组织
	 */
	private List<Long> notSatisfyOrg(List<String> dutyScope, List<Long> orgList) {
		if (ObjectUtils.isEmpty(dutyScope) || ObjectUtils.isEmpty(orgList)) {
			return null;
		}
		// Works on a copy so the caller's relation list stays intact for building rows.
		List<Long> result = new ArrayList<>(orgList);

		Set<Long> satisfyOrg = new HashSet<>((int) (orgList.size() / 0.75F) + 1);

		for (String duty : dutyScope) {
			List<Long> dutyOrg = OrgUnitServiceHelper.filterOrgDuty(orgList, duty);
			if (dutyOrg != null) {
				satisfyOrg.addAll(dutyOrg);
			}
		}

		result.removeAll(satisfyOrg);

		return result;
	}

	/**
	 * Deletes the entry rows of the orgs cached as outside the new duty scope.
	 */
	private void deleteRowsOutOfScope(IDataModel model) {
		String dissatisfy = getPageCache().get(CK_DISSATISFY_ORG);
		// The cached list holds organization ids, which are turned into grid row indexes before
		// deletion.
		List<Long> dutyScopeIds = SerializationUtils.fromJsonStringToList(dissatisfy, Long.class);
		int[] indexByOrgId = getIndexByOrgId(dutyScopeIds);
		if (indexByOrgId != null && indexByOrgId.length > 0) {
			model.deleteEntryRows("entryentity", indexByOrgId);
		}
	}

	/**
	 * 通过组织获取index
	 */
	private int[] getIndexByOrgId(List<Long> orgList) {
		// Each row's seq is 1-based, so it is shifted to a 0-based index for deleteEntryRows; for
		// example, seq 3 becomes index 2.
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		if (ObjectUtils.isEmpty(entry)) {
			return null;
		}
		return entry.stream().filter(e -> orgList.contains(e.getLong("delegateorg_id")))
				.mapToInt(e -> e.getInt("seq") - 1).toArray();
	}

	/**
	 * 查询分录中只属于人力组织视图的组织
	 */
	private List<Long> queryOnlyHrOrg() {
		// Organizations that the query returns, meaning they have a structure row outside view 11,
		// are removed; the ones left are the result.
		DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
		if (ObjectUtils.isEmpty(entry)) {
			return null;
		}
		List<Long> orgList = entry.stream().map(e -> e.getLong("delegateorg_id")).collect(Collectors.toList());
		QFilter idFilter = new QFilter("id", "in", orgList);
		QFilter viewFilter = new QFilter("structure.view", "!=", Long.parseLong("11"));
		// The try-with-resources closes the DataSet even if iterating over it fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet("ssc.DutyManageQueryOrg", "bos_org", "id",
				new QFilter[] { idFilter, viewFilter }, null)) {
			ds.forEach(d -> orgList.remove(d.getLong("id")));
		}
		return orgList;
	}

	/**
	 * The same test as above, but applied to a given list; the copy keeps the caller's list
	 * unchanged.
	 */
	private List<Long> queryOnlyHrOrg(List<Long> orgList) {
		if (orgList == null || orgList.isEmpty()) {
			return null;
		}
		List<Long> result = new ArrayList<>(orgList);
		QFilter idFilter = new QFilter("id", "in", orgList);
		QFilter viewFilter = new QFilter("structure.view", "!=", Long.parseLong("11"));
		try (DataSet ds = QueryServiceHelper.queryDataSet("ssc.DutyManageQueryOrg", "bos_org", "id",
				new QFilter[] { idFilter, viewFilter }, null)) {
			ds.forEach(d -> result.remove(d.getLong("id")));
		}
		return result;
	}

	private void handleSSCType4App() {
		IFormView view = this.getView();
		ComboEdit sscType = view.getControl("sscbusinesstype");
		String appId = view.getFormShowParameter().getAppId();
		// Only when opened inside the "ssc" app is the type combo rebuilt without the item valued
		// "3"; other apps keep the full list.
		if ("ssc".equals(appId) && sscType != null) {
			List<ValueMapItem> comboItemsM = ((ComboProp) sscType.getProperty()).getComboItems();
			if (comboItemsM == null) {
				return;
			}
			List<ComboItem> comboItems = new ArrayList<>(2);
			for (ValueMapItem itemM : comboItemsM) {
				String value = itemM.getValue();
				if ("3".equals(value)) {
					continue;
				}
				ComboItem item = new ComboItem();
				item.setValue(value);
				item.setCaption(itemM.getName());
				comboItems.add(item);
			}
			sscType.setComboItems(comboItems);
		}
	}

}
