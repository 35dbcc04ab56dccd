/*
 * Lists the controls of another form, whose number comes in the "entityNumber" show parameter, so
 * the user can set per control whether it is hidden in audit tasks and quality tasks, and whether
 * it can be modified. fetchBillAttritubeInfo walks the form's runtime metadata and sorts its
 * visible controls into fields, toolbar buttons with their dropdown items, and clickable labels or
 * images. setBillInfo writes each group to its own entry grid, where flags saved earlier in the
 * "jsonvalue" parameter, matched by control number, override the defaults. On btn_submit,
 * getSubmitData reads the three grids back and keeps only rows worth saving. submitData then
 * returns them to the parent view as JSON and as a readable summary, and closes the view.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.util.StringUtils;

public class BillAttributeConfigFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(BillAttributeConfigFormPlugin.class);

	// 分割字符串
	private String splitChar = "_and_";

	private final String TABPAGE_FIELD = "tabpage_field";
	private final String SETTINGENTITY = "settingentity";
	private final String TABPAGE_BTN = "tabpage_btn";
	private final String SETTINGENTITY_BTN = "settingentity_btn";
	private final String TABPAGE_LI = "tabpage_li";
	private final String SETTINGENTITY_LI = "settingentity_li";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The submit button must be registered here, or click never sees it.
		Button btn = this.getControl("btn_submit");
		btn.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		String entityNumber = (String) showParam.getCustomParam("entityNumber");
		if (StringUtils.isEmpty(entityNumber)) {
			log.error("showParam.getCustomParam(\"entityNumber\"):" + entityNumber);
			// Without an entity number no rows are loaded and no tab page is hidden or shown.
			return;
		}

		initEntryEntity(entityNumber);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if ("btn_submit".equals(key)) {
			submitData();
		}
	}

	private void initEntryEntity(String entityNumber) {

		IDataModel model = this.getModel();

		// 所有字段
		Map<String, Object> fieldInfoMap = new LinkedHashMap<>(16);
		// btn
		Map<String, Object> btnInfoMap = new LinkedHashMap<>(16);
		// 标签
		Map<String, Object> labelInfoMap = new LinkedHashMap<>(16);
		// The three maps are filled in place. LinkedHashMap keeps metadata order for the grid
		// rows, and a repeated control number keeps its first position but takes the later value.
		fetchBillAttritubeInfo(entityNumber, fieldInfoMap, btnInfoMap, labelInfoMap);

		// Built before the grids are filled, so saved flags can replace the defaults row by row.
		Map<String, Object> billInfoSelected = this.setBillInfoSelected();
		setBillInfo(fieldInfoMap, billInfoSelected, model, SETTINGENTITY, TABPAGE_FIELD);
		setBillInfo(btnInfoMap, billInfoSelected, model, SETTINGENTITY_BTN, TABPAGE_BTN);
		setBillInfo(labelInfoMap, billInfoSelected, model, SETTINGENTITY_LI, TABPAGE_LI);
	}

	/**
	 * 获取任务对应的单据对应的属性名称
	 */
	private void fetchBillAttritubeInfo(String entityNumber, Map<String, Object> fieldInfoMap,
			Map<String, Object> btnInfoMap, Map<String, Object> labelInfoMap) {
		String metaDataId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		FormMetadata formMetaData = (FormMetadata) MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
		if (formMetaData == null) {
			log.error("获取设计时元数据异常(" + entityNumber + ")");
			// With no metadata the maps stay empty, so setBillInfo hides all three tab pages.
			return;
		}

		// entityIds,EntryInfo，如果字段对应同一个分录行，不需要每次都去FormMetaData取分录
		Map<String, String> entryIdNameMap = new HashMap<>();

		List<ControlAp<?>> items = formMetaData.getItems();
		for (ControlAp<?> ctrlAp : items) {
			String ctrlApNumber = null;
			String ctrlApName = null;

			// 隐藏字段，不处理
			if (ctrlAp.isHidden()) {
				continue;
			}

			// Fresh for each control, so a lookup records only the chain it walks itself.
			StringBuilder entryIds = new StringBuilder();

			// 获取分录上的字段
			if (ctrlAp instanceof EntryFieldAp || ctrlAp instanceof CardEntryFieldAp) {
				// A null result means no visible entry container above the field, so the field is
				// skipped.
				String entryIdName = getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetaData);
				if (entryIdName == null) {
					continue;
				}

				// Example: "entryentity_and_Details" gives number "entryentity.amount" and name
				// "Details.Amount". For "entryentity_and_" the split drops the trailing empty
				// part, so length is 1 and only the field's own name is used.
				ctrlApNumber = entryIdName.split(splitChar)[0] + "." + ctrlAp.getKey();
				if (entryIdName.split(splitChar).length > 1) {
					ctrlApName = entryIdName.split(splitChar)[1] + "." + ctrlAp.getName().getLocaleValue();
				} else {
					ctrlApName = ctrlAp.getName().getLocaleValue();
				}
				fieldInfoMap.put(ctrlApNumber, ctrlApName);
			} else {
				// Controls outside entries are listed only if they and every ancestor are visible.
				if (isHiddenForParentContainer(ctrlAp, formMetaData)) {
					continue;
				}

				Class<?> clazz = ctrlAp.getClass();
				// 获取单据上的按钮或者二级菜单按钮
				if (BarItemAp.class.equals(clazz) || MBarItemAp.class.equals(clazz)
						|| AdvConBarItemAp.class.equals(clazz)) {
					Map<String, String> info = new HashMap<>(3);
					// The parent toolbar prefixes both the number and the name, e.g.
					// "toolbar.btnsave".
					ControlAp<?> toolBar = formMetaData.getItem(ctrlAp.getParentId());
					ctrlApNumber = toolBar.getKey() + "." + ctrlAp.getKey();
					ctrlApName = toolBar.getName().getLocaleValue() + "." + ctrlAp.getName().getLocaleValue();
					ButtonAp btn = (ButtonAp) ctrlAp;
					// 展开按钮的所有下拉项
					List<DropdownItem> dropdownItems = btn.getDropdownItems();
					if (dropdownItems != null && dropdownItems.size() > 0) {
						// Dropdown items go in before the button itself, so their rows come first
						// in the grid.
						parseDropdownItems(clazz, toolBar, dropdownItems, btnInfoMap);
					}
					info.put("ctrlapname", ctrlApName);
					info.put("opkey", btn.getOperationKey());
					info.put("ctrlaptype", clazz.getSimpleName());
					btnInfoMap.put(ctrlApNumber, info);
					// For MBarItemAp and AdvConBarItemAp items, the parent toolbar also gets a row
					// under its bare key, with no opkey. Later items on the same toolbar overwrite
					// that row.
					if (!BarItemAp.class.equals(clazz)) {
						info = new HashMap<>(3);
						info.put("ctrlapname", toolBar.getName().getLocaleValue());
						info.put("ctrlaptype", toolBar.getClass().getSimpleName());
						btnInfoMap.put(toolBar.getKey(), info);
					}

					continue;
				}

				// 获取单据上的字段
				if (ctrlAp.getClass().equals(FieldAp.class) || ctrlAp.getClass().equals(AttachmentPanelAp.class)) {
					ctrlApNumber = ctrlAp.getKey();
					ctrlAp.getVisible();
					ctrlApName = ctrlAp.getName().getLocaleValue();
					fieldInfoMap.put(ctrlApNumber, ctrlApName);
					continue;
				}

				// 获取单据上的按钮
				if (ctrlAp instanceof ButtonAp) {
					// 不可点击的标签或图片不处理
					if (!ctrlAp.getClass().equals(ButtonAp.class)) {
						if ((ctrlAp instanceof LabelAp && !((LabelAp) ctrlAp).isClickable())
								|| (ctrlAp instanceof ImageAp && !((ImageAp) ctrlAp).isClickable())) {
							continue;
						}
					}

					// Buttons under an entry, card entry or advanced container get that
					// container's prefix. All others keep their bare key.
					String entryIdName = getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetaData);
					if (entryIdName != null) {
						ctrlApNumber = entryIdName.split(splitChar)[0] + "." + ctrlAp.getKey();
						if (entryIdName.split(splitChar).length > 1) {
							ctrlApName = entryIdName.split(splitChar)[1] + "." + ctrlAp.getName().getLocaleValue();
						} else {
							ctrlApName = ctrlAp.getName().getLocaleValue();
						}
					} else {
						ctrlApNumber = ctrlAp.getKey();
						ctrlApName = ctrlAp.getName().getLocaleValue();
					}

					// 获取单据上的标签
					if ((ctrlAp instanceof LabelAp) || (ctrlAp instanceof ImageAp)) {
						// Labels and images are listed only if their visible setting mentions
						// "view" or "edit". Other ButtonAp controls go to the field list.
						String crtlApVisible = ctrlAp.getVisible();
						if (StringUtils.isNotEmpty(crtlApVisible) && (crtlApVisible.contains("view")
								|| crtlApVisible.contains("edit"))) {
							labelInfoMap.put(ctrlApNumber, ctrlApName);
						}
					} else {
						fieldInfoMap.put(ctrlApNumber, ctrlApName);
					}
				}
			}
		}
	}

	/**
	 * 获取字段所属分录容器的标识和名称(用splitChar连接)
	 * 通过map和entryIds记录已查找过的容器，不必每次去formMetaData查找
	 */
	private String getEntryIdName(Map<String, String> entryIdNameMap, String entryId, StringBuilder entryIds, FormMetadata formMetadata) {
		String entryIdName = null;

		// Linear scan of the cache. A hit on any id in a key returns its stored value, including a
		// stored null.
		for (Map.Entry<String, String> entry : entryIdNameMap.entrySet()) {
			List<String> tempEntryIds = Arrays.asList(entry.getKey().split(","));
			if (tempEntryIds.contains(entryId)) {
				entryIdName = entry.getValue();
				return entryIdName;
			}
		}

		// The id is appended before resolving, so the cached key covers the whole chain. Example:
		// parent "p1", not a container, under EntryAp "e1" stores key "p1,e1,", and later lookups
		// of "p1" or "e1" hit it.
		entryIds.append(entryId).append(',');

		ControlAp ctrlAp = formMetadata.getItem(entryId);
		// A missing or hidden ancestor ends the walk with null, and that null is cached.
		if (ctrlAp == null || ctrlAp.isHidden()) {
			entryIdNameMap.put(entryIds.toString(), entryIdName);
			return entryIdName;
		}

		// EntryAp must match exactly, while CardEntryAp and AdvConAp subclasses also count. A
		// hidden ancestor above the container turns the result into null.
		if (ctrlAp.getClass().equals(EntryAp.class) || ctrlAp instanceof CardEntryAp || ctrlAp instanceof AdvConAp) {
			entryIdName = ctrlAp.getKey() + splitChar + ctrlAp.getName().getLocaleValue();
			if (isHiddenForParentContainer(ctrlAp, formMetadata)) {
				entryIdName = null;
			}
			entryIdNameMap.put(entryIds.toString(), entryIdName);
			return entryIdName;
		}

		// Any other control passes the lookup to its own parent, using the same cache and id
		// chain.
		entryIdName = getEntryIdName(entryIdNameMap, ctrlAp.getParentId(), entryIds, formMetadata);

		return entryIdName;
	}

	/**
	 * 判断控件本身或其任一父容器是否隐藏
	 */
	private boolean isHiddenForParentContainer(ControlAp controlAp, FormMetadata formMetadata) {
		if (controlAp == null) {
			// Reaching a null item ends the walk as not hidden.
			return false;
		}

		if (controlAp.isHidden()) {
			return true;
		}

		return isHiddenForParentContainer(formMetadata.getItem(controlAp.getParentId()), formMetadata);
	}

	/**
	 * 获取原先勾选的字段
	 */
	private Map<String, Object> setBillInfoSelected() {
		Map<String, Object> billInfoSelected = new HashMap<>();
		// Expected to be the JSON list that submitData produced last time.
		Object jsonValue = this.getView().getFormShowParameter().getCustomParam("jsonvalue");
		if (jsonValue != null) {
			String jsonString = jsonValue.toString();
			if (StringUtils.isNotEmpty(jsonString)) {
				List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(jsonString, Map.class);
				for (Map<String, Object> ctrlApInfo : selectedValue) {
					// Keyed by ctrlapnumber, so a later entry with the same number replaces an
					// earlier one.
					billInfoSelected.put(ctrlApInfo.get("ctrlapnumber").toString(), ctrlApInfo);
				}
			}
		}

		return billInfoSelected;
	}

	private void setBillInfo(Map<String, Object> billInfoMap, Map<String, Object> billInfoSelected, IDataModel model,
			String entityName, String tabPageName) {
		if (billInfoMap == null || billInfoMap.isEmpty()) {
			// An empty group hides its tab page and adds no rows.
			this.getView().setVisible(false, new String[] { tabPageName });
			return;
		}

		// Row index of the row created in this pass, which setValue uses.
		int i = 0;
		for (Map.Entry<String, Object> ctrlApInfoEntry : billInfoMap.entrySet()) {
			String ctrlApNumber = ctrlApInfoEntry.getKey();
			if (ctrlApNumber == null) {
				continue;
			}

			// 审单任务隐藏
			boolean auditTaskHide = false;
			// 是否可修改
			boolean auditTaskModify = false;
			// 质检任务隐藏
			boolean qualityTaskHide = false;
			
			// Defaults: fields are shown and not modifiable, while buttons and labels are hidden
			// in both task types.
			if (SETTINGENTITY_BTN.equals(entityName)) {
				// button默认隐藏
				auditTaskHide = true;
				qualityTaskHide = true;
			} else if (SETTINGENTITY_LI.equals(entityName)) {
				// label默认隐藏
				auditTaskHide = true;
				qualityTaskHide = true;
			}

			Map<String, Object> entityInfo = (Map<String, Object>) billInfoSelected.get(ctrlApNumber);
			if (entityInfo != null) {
				// Saved entries must hold boolean hide and modify. qualitytaskhide falls back to
				// this grid's default when absent.
				auditTaskHide = (boolean) entityInfo.get("hide");
				auditTaskModify = (boolean) entityInfo.get("modify");
				qualityTaskHide  =(boolean) entityInfo.getOrDefault("qualitytaskhide", qualityTaskHide);
			}

			model.createNewEntryRow(entityName);

			if (SETTINGENTITY.equals(entityName)) {
				String ctrlApNam = (String) ctrlApInfoEntry.getValue();
				model.setValue("fieldnumber", ctrlApNumber, i);
				model.setValue("fieldname", ctrlApNam, i);
				model.setValue("hide", auditTaskHide, i);
				model.setValue("modify", auditTaskModify, i);
				model.setValue("quality_hide", qualityTaskHide, i);
			} else if (SETTINGENTITY_BTN.equals(entityName)) {
				Map<String, String> info = (Map<String, String>) ctrlApInfoEntry.getValue();
				String ctrlApNam = info.get("ctrlapname");
				model.setValue("btnnumber", ctrlApNumber, i);
				model.setValue("btnname", ctrlApNam, i);
				model.setValue("btnhide", auditTaskHide, i);
				model.setValue("quality_btnhide", qualityTaskHide, i);
				model.setValue("opkey", info.get("opkey"), i);
				model.setValue("ctrlaptype", info.get("ctrlaptype"), i);
			} else if (SETTINGENTITY_LI.equals(entityName)) {
				String ctrlApNam = (String) ctrlApInfoEntry.getValue();
				model.setValue("linumber", ctrlApNumber, i);
				model.setValue("liname", ctrlApNam, i);
				// The label grid stores visibility, so the flags are negated: saved hide=true
				// shows livisible as false.
				model.setValue("livisible", !auditTaskHide, i);
				model.setValue("quality_visible", !qualityTaskHide, i);
			}
			i++;
		}
		this.getView().setVisible(true, new String[] { tabPageName });
	}

	private void submitData() {
		List<Map<String, Object>> list = new ArrayList<>();
		// Fields, then buttons, then labels. setBillInfoSelected later reads this same list back
		// through "jsonvalue".
		getSubmitData(list, SETTINGENTITY);
		getSubmitData(list, SETTINGENTITY_BTN);
		getSubmitData(list, SETTINGENTITY_LI);
		Map<String, String> param = new HashMap<>();
		param.put("jsonvalue", SerializationUtils.toJsonString(list));
		param.put("showvalue", convertToAlias(list));
		this.getView().returnDataToParent(param);
		getView().close();
	}

	private void getSubmitData(List<Map<String, Object>> list, String entityName) {
		int rowCount = this.getModel().getEntryRowCount(entityName);
		for (int i = 0; i < rowCount; i++) {
			Object ctrlApName = null, ctrlApNumber = null;
			String opKey = null;
			String ctrlApType = "";
			// 审单任务隐藏
			Boolean hide = Boolean.FALSE;
			// 是否可修改
			Boolean modify = Boolean.FALSE;
			// 质检任务隐藏
			Boolean qualityTaskHide = Boolean.FALSE;
			
			// These defaults apply only to an unknown entity name. Each known branch below
			// replaces them with the row's values.
			if (SETTINGENTITY_BTN.equals(entityName)) {
				// button默认隐藏
				hide = Boolean.TRUE;
			} else if (SETTINGENTITY_LI.equals(entityName)) {
				// label默认隐藏
				hide = Boolean.TRUE;
			}
			DynamicObject entryRow = this.getModel().getEntryRowEntity(entityName,i);
			if (SETTINGENTITY.equals(entityName)) {
				ctrlApName = entryRow.get("fieldname");
				ctrlApNumber = entryRow.get("fieldnumber");
				hide = (Boolean) entryRow.get("hide");
				modify = (Boolean) entryRow.get("modify");
				qualityTaskHide = (Boolean) entryRow.get("quality_hide");
				ctrlApType = "field";
			} else if (SETTINGENTITY_BTN.equals(entityName)) {
				ctrlApName = entryRow.get("btnname");
				ctrlApNumber = entryRow.get("btnnumber");
				hide = (Boolean) entryRow.get("btnhide");
				qualityTaskHide =  (Boolean) entryRow.get("quality_btnhide");
				ctrlApType = entryRow.getString("ctrlaptype");
				opKey = entryRow.getString("opkey");
			} else if (SETTINGENTITY_LI.equals(entityName)) {
				ctrlApName = entryRow.get("liname");
				ctrlApNumber = entryRow.get("linumber");
				// 分录中存的是是否显示，取反得到是否隐藏
				hide = !(Boolean) entryRow.get("livisible");
				qualityTaskHide = !(Boolean) entryRow.get("quality_visible");
				ctrlApType = "labelorimage";
			}
		
			// 保存条件按照设置判断，而不只按照默认值比较
			boolean fieldSaveCondition = SETTINGENTITY.equals(entityName) && (modify || hide || qualityTaskHide);
			boolean btnSaveCondition = SETTINGENTITY_BTN.equals(entityName);
			boolean labelSaveCondition = SETTINGENTITY_LI.equals(entityName) && (!hide || !qualityTaskHide);
			Map<String, Object> resultMap = new HashMap<>();
			if (fieldSaveCondition || btnSaveCondition || labelSaveCondition) {
				resultMap.put("hide", hide);
				resultMap.put("modify", modify);
				resultMap.put("ctrlapname", ctrlApName);
				resultMap.put("ctrlapnumber", ctrlApNumber);
				resultMap.put("ctrlaptype", ctrlApType);
				resultMap.put("qualitytaskhide", qualityTaskHide);
				// Only button rows with an operation key carry opkey.
				if (StringUtils.isNotEmpty(opKey)) {
					resultMap.put("opkey", opKey);
				}
				list.add(resultMap);
			}
		}
	}

	/**
	 * 转为显示内容
	 */
	private String convertToAlias(List<Map<String, Object>> list) {
		StringBuilder alias = new StringBuilder();
		// These match the getSimpleName values stored in ctrlaptype for bar items and for the
		// toolbar rows added above them.
		List<String> ctrlApTypes = Arrays.asList("ToolbarAp", "AdvConToolbarAp", "BarItemAp", "MBarItemAp",
				"AdvConBarItemAp");
		for (Map<String, Object> map : list) {
			String ctrlApType = (String)map.get("ctrlaptype");
			boolean hide = (Boolean)map.get("hide");
			// A missing quality flag counts as hidden.
			boolean qualityTaskHide = (Boolean)map.getOrDefault("qualitytaskhide", true);
			// 两类任务中都隐藏的工具栏按钮不显示
			if (hide && qualityTaskHide && ctrlApTypes.contains(ctrlApType)){
				continue;
			}
			// Each entry reads "name:audit text,quality text", then ",modify text" when
			// modifiable, and ends with ';'.
			alias.append(map.get("ctrlapname")).append(':');
			if (hide) {
				alias.append(ResManager.loadKDString("审单任务隐藏", "BillAttributeConfigFormPlugin_0", "ssc-task-formplugin"));
			} else {
				alias.append(ResManager.loadKDString("审单任务显示", "BillAttributeConfigFormPlugin_1", "ssc-task-formplugin"));
			}
			
			alias.append(',');
			
			if (qualityTaskHide) {
				alias.append(ResManager.loadKDString("质检任务隐藏", "BillAttributeConfigFormPlugin_3", "ssc-task-formplugin"));
			} else {
				alias.append(ResManager.loadKDString("质检任务显示", "BillAttributeConfigFormPlugin_4", "ssc-task-formplugin"));
			}
			
			if ((boolean) map.get("modify")) {
				alias.append(',');
				alias.append(ResManager.loadKDString("审单任务可修改", "BillAttributeConfigFormPlugin_2", "ssc-task-formplugin"));
			}
			alias.append(';');
		}
		String result = alias.toString();
		// Longer summaries are cut to 996 characters plus "...", 999 in all.
		if (result.length() > 1000) {
			result = result.substring(0, 996).concat("...");
		}
		return result;
	}

	private void parseDropdownItems(Class<?> clazz, ControlAp<?> toolBar, List<DropdownItem> dropdownItems,
			Map<String, Object> btnInfoMap) {
		// Each dropdown item is keyed by toolbar key plus item key, and typed with the class of
		// the button that holds it.
		for (DropdownItem item : dropdownItems) {
			Map<String, String> info = new HashMap<>(3);
			String ctrlApNumber = toolBar.getKey() + "." + item.getKey(), ctrlApName = toolBar.getName().getLocaleValue()
					+ "." + item.getTitle().getLocaleValue();
			info.put("ctrlapname", ctrlApName);
			info.put("opkey", item.getOperationKey());
			info.put("ctrlaptype", clazz.getSimpleName());
			btnInfoMap.put(ctrlApNumber, info);
		}
	}
}
