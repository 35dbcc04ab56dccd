/*
 * Decides which bill toolbar buttons a task may show, and lists the visible toolbar buttons of a
 * form. getNeedShowButtonAps reads a JSON setting in two queries, from the bill to its child
 * record and then the child's config text, and parseBillShowButtonConfig turns it into a map of
 * visible buttons. getBtnInfoMap walks a form's runtime metadata and keys each button as
 * "toolbarKey.buttonKey". The parser keeps only the text after the last dot, so its keys are the
 * bare control keys. The only shared state is the fixed set of button types that the parser
 * accepts.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 描述：按钮权限
 *
 */
public class BillAttributeControlUtil {

    private static final Log log = LogFactory.getLog(BillAttributeControlUtil.class);

	/**
	 * Only these two type names pass the parser's filter, so any other ctrlaptype value in the
	 * config, such as AdvConBarItemAp, is skipped.
	 */
	private static final Set<String> ctrlApTypes = new HashSet<>(2);

	static {
		// 控件类型： 1-表单按钮, 2-移动按钮
		ctrlApTypes.add("BarItemAp");
		ctrlApTypes.add("MBarItemAp");
	}

    /**
	 * 获取需要显示的单据按钮
     *
	 * @param billTypeId
	 * @param taskTypeId
	 * @param isQualityTask 是否含质检项（true:开启，false:关闭）
	 * @return
     */
	public static Map<String, Map<String, Object>> getNeedShowButtonAps(long billTypeId, long taskTypeId, boolean isQualityTask) {
        // A null or empty result (unknown bill, non-positive ids, no config) means no limit, not
        // that all buttons are hidden.
        String billAttributeConfJson = getBillAttributeConfig(billTypeId, taskTypeId);

        // 未配置单据时不限制
        if (StringUtils.isEmpty(billAttributeConfJson)) {
            log.info(String.format("未配置单据修改权限 billTypeId=%s, taskTypeId=%s, billAttributeConfJson=%s", billTypeId, taskTypeId, billAttributeConfJson));
            return new LinkedHashMap<>(8);
        }

        // The parse picks the "qualitytaskhide" flag or the "hide" flag, depending on
        // isQualityTask.
        return parseBillShowButtonConfig(billAttributeConfJson, isQualityTask);
    }

    @SdkDeprecated
	public static Map<String, Map<String, Object>> getNeedShowButtonAps(long billTypeId, long taskTypeId) {
        // Keeps the old signature working by treating the task as having no quality check items.
        return getNeedShowButtonAps(billTypeId, taskTypeId, false);
    }

	public static String getBillAttributeConfig(long billTypeId, long taskTypeId) {
        // Ids of zero or below skip both queries and return null, which callers read as "not
        // configured".
        if (billTypeId > 0 && taskTypeId > 0) {
            QFilter billTypeFilter = new QFilter("id", QCP.equals, billTypeId);
            QFilter taskTypeIdFilter = new QFilter("entryentity.tasktype", QCP.equals, taskTypeId);
            // Both filters must match one bill row whose entry has this task type; the child pk is
            // read from that entry.
            DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "entryentity.childpkid ", new QFilter[] { billTypeFilter, taskTypeIdFilter });
            if (taskBill == null) {
                log.info("未找到业务单据，billTypeId = {}, taskTypeId = {}", billTypeId, taskTypeId);
                return null;
            }
            long childPkId = taskBill.getLong("entryentity.childpkid");
            // Second lookup on the child record, whose billattriconfigjson_tag field holds the
            // JSON array of button settings.
            DynamicObject taskBillChild = QueryServiceHelper.queryOne("task_taskbill_child", "billattriconfigjson_tag", new QFilter[] { new QFilter("id", QCP.equals, childPkId) });
            return taskBillChild.getString("billattriconfigjson_tag");
        }
        return null;
    }

    /**
	 * 解析单据属性配置数据：获取显示的单据按钮
	 * @param billAttributeConfig 单据属性配置数据
	 * @return Map<单据按钮标识, 单据按钮信息> 单据按钮标识取最后一个"."之后的部分
	 */
	public static Map<String, Map<String, Object>> parseBillShowButtonConfig(String billAttributeConfig, boolean isQualityTask) {
        Map<String, Map<String, Object>> buttonAps = new LinkedHashMap<>(8);
        List<Map<String, Object>> selectedValue = SerializationUtils.fromJsonStringToList(billAttributeConfig, Map.class);
        for (Map<String, Object> ctrlApInfo : selectedValue) {
            String ctrlApType = (String)ctrlApInfo.get("ctrlaptype");

            // Quality-check tasks are judged by a separate hide flag, so a button can be hidden
            // for one kind of task and shown for the other.
            String hideKey = isQualityTask ? "qualitytaskhide" : "hide";
            // A missing flag defaults to true, so an entry is shown only when its flag is present
            // and false. The value must be a Boolean, or the cast throws.
            boolean hide = (Boolean)ctrlApInfo.getOrDefault(hideKey, true);
            if (hide || !ctrlApTypes.contains(ctrlApType)) {
                continue;
            }

            String ctrlApNumber = (String)ctrlApInfo.get("ctrlapnumber");
            // Drops the toolbar prefix that getBtnInfoMap adds, for example "tbmain.bar_save"
            // becomes "bar_save". If two entries end in the same key, the later one replaces the
            // earlier.
            if (ctrlApNumber.indexOf('.') >= 0) {
                int pointIndex = ctrlApNumber.lastIndexOf('.');
                ctrlApNumber = ctrlApNumber.substring(pointIndex + 1);
            }

            // The LinkedHashMap keeps the config's order, and the value is the raw config entry.
            buttonAps.put(ctrlApNumber, ctrlApInfo);
        }
        return buttonAps;
    }

	/**
	 * 取表单按钮信息
	 * 
	 * @param entityNumber
	 * @return
	 */
	public static Map<String, Object> getBtnInfoMap(String entityNumber) {
		// Values are small maps with the keys ctrlapname, opkey and ctrlaptype; entries stay in
		// the order the metadata lists them.
		HashMap<String, Object> btnInfoMap = new LinkedHashMap<String, Object>(16);
		// 取表单配置信息
		String metaDataId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
		FormMetadata formMetaData = (FormMetadata) MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
		// When the form has no runtime metadata, the method logs it and returns an empty map
		// instead of throwing.
		if (formMetaData == null) {
			log.error("获取设计时元数据异常(" + entityNumber + ")");
			return btnInfoMap;
		}

		// 控件
		List<ControlAp<?>> items = formMetaData.getItems();
		for (ControlAp<?> ctrlAp : items) {
			String ctrlApNumber = null;
			String ctrlApName = null;
			if (ctrlAp.isHidden()) {
				continue;
			}
			// Entry and card-entry fields are skipped before the parent walk.
			if (ctrlAp instanceof EntryFieldAp || ctrlAp instanceof CardEntryFieldAp) {
				continue;
			}

			// 隐藏状态
			if (isHiddenForParentContainer(ctrlAp, formMetaData)) {
				continue;
			}

			Class<?> clazz = ctrlAp.getClass();
			// Compares exact classes, so subclasses of these three types do not match.
			if (!BarItemAp.class.equals(clazz) && !MBarItemAp.class.equals(clazz) && !AdvConBarItemAp.class.equals(clazz)) {
				continue;
			}

			Map<String, String> info = new HashMap<String, String>(3);
			// The parent of a button is taken to be its toolbar, and its key and localized name
			// make up the prefix.
			ControlAp<?> toolBar = formMetaData.getItem(ctrlAp.getParentId());
			ctrlApNumber = toolBar.getKey() + "." + ctrlAp.getKey();
			ctrlApName = toolBar.getName().getLocaleValue() + "." + ctrlAp.getName().getLocaleValue();

			ButtonAp btn = (ButtonAp)ctrlAp;
			List<DropdownItem> dropdownItems = btn.getDropdownItems();
			if (dropdownItems != null && dropdownItems.size() > 0) {
				// Dropdown entries are added before the button itself and carry the button's own
				// class name as their type.
				parseDropdownItems(clazz, toolBar, dropdownItems, btnInfoMap);
			}

			info.put("ctrlapname", ctrlApName);
			info.put("opkey", btn.getOperationKey());
			info.put("ctrlaptype", clazz.getSimpleName());
			btnInfoMap.put(ctrlApNumber, info);

			// Button types other than BarItemAp also record the container under its bare key.
			// Repeated buttons in one container just overwrite that same entry.
			if (!BarItemAp.class.equals(clazz)) {
				info = new HashMap<String, String>(3);
				info.put("ctrlapname", toolBar.getName().getLocaleValue());
				info.put("ctrlaptype", toolBar.getClass().getSimpleName());
				btnInfoMap.put(toolBar.getKey(), info);
			}
		}

		return btnInfoMap;
	}

	/**
	 * 解析按钮下拉项
	 * 
	 * @param clazz
	 * @param toolBar
	 * @param dropdownItems
	 * @param btnInfoMap
	 */
	private static void parseDropdownItems(Class<?> clazz, ControlAp<?> toolBar, List<DropdownItem> dropdownItems, Map<String, Object> btnInfoMap) {
		for (DropdownItem item : dropdownItems) {
			Map<String, String> info = new HashMap<String, String>(3);
			String ctrlApNumber = toolBar.getKey() + "." + item.getKey();
			String ctrlApName = toolBar.getName().getLocaleValue() + "." + item.getTitle().getLocaleValue();
			info.put("ctrlapname", ctrlApName);
			info.put("opkey", item.getOperationKey());
			info.put("ctrlaptype", clazz.getSimpleName());
			btnInfoMap.put(ctrlApNumber, info);
		}
	}

	/**
	 * 递归判断父容器的隐藏状态
	 *
	 * @param controlAp
	 * @param formMetadata
	 * @return
	 */
	private static boolean isHiddenForParentContainer(ControlAp controlAp, FormMetadata formMetadata) {
		// A null item ends the walk as not hidden; this happens when a parent id finds no item.
		if (controlAp == null) {
			return false;
		}
		if (controlAp.isHidden()) {
			return true;
		}
		// Recursion continues with the parent item; the first hidden one found returns true.
		return isHiddenForParentContainer((ControlAp)formMetadata.getItem(controlAp.getParentId()), formMetadata);
	}

}
