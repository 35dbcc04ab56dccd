/*
 * Builds filters and combo items for task list screens: enabled-status QFilters, combo items read
 * from an entity's id and name, and the shared-center filter column and the columns that depend on
 * it. Combo items and delegated org ids are cached in the page cache under the given key joined
 * with the shared-center id, so each center is read once and then reused from cached JSON. When a
 * search switches the shared center, the dependent filter values are dropped and the chosen center
 * is returned.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;

/**
 * Filters shared by the task screens and the distribution: enabled base data, enabled
 * distribution rules, and the common filter columns of the lists.
 */
public class CommonFilterUtil {

    private static final Log log = LogFactory.getLog(CommonFilterUtil.class);

    /**
     * 启用的基础资料过滤条件
     *
     * @param metaName 基础资料属性路径，如 entryentity.userfield；为空时即当前实体本身
     * @return 该基础资料已启用的条件
     */
    public static QFilter getEnableMetaQFilterByMetaName(String metaName) {
        // A null or empty path gives the entity's own enable field; for example,
        // entryentity.userfield gives entryentity.userfield.enable.
        String property = (metaName == null || metaName.isEmpty()) ? "enable" : metaName + ".enable";
        return new QFilter(property, "=", EnableStatusEnum.Enable.getValue());
    }

    /**
     * 启用的分配规则过滤条件
     */
    public static QFilter getEnableDisRuleQFilter() {
        return new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
    }

    /**
     * 实体数据转下拉项：名称为标题，ID为值
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        // A null filter is passed on as a null filter array rather than being wrapped.
        QFilter[] filters = filter == null ? null : filter.toArray();
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id,name", filters);
        List<ComboItem> comboItems = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            comboItems.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return comboItems;
    }

    /**
     * 设置公共过滤条件是否允许删除
     */
    public static void setCanRemove(List<FilterColumn> filterColumns, boolean canRemove) {
        if (filterColumns == null) {
            return;
        }
        for (FilterColumn filterColumn : filterColumns) {
            // Only CommonFilterColumn entries can be marked; other column types in the list are
            // left as they are.
            if (filterColumn instanceof CommonFilterColumn) {
                ((CommonFilterColumn) filterColumn).setCanRemove(canRemove);
            }
        }
    }

    /**
     * 按共享中心重置公共过滤条件的下拉项，下拉项按缓存键与共享中心缓存在页面缓存中
     *
     * @param setDefault 是否将第一项设为默认值
     */
    public static void resetComboItems(IPageCache pageCache, String cacheKey, CommonFilterColumn filterColumn,
                                       String entityName, QFilter filter, Object sscId, boolean setDefault) {
        // The key pairs cacheKey with the shared center, so cacheKey orgs and sscId 100 give
        // orgs_100, and each center keeps its own entry.
        String key = cacheKey + "_" + sscId;
        List<ComboItem> comboItems = new ArrayList<>();
        String cached = pageCache == null ? null : pageCache.get(key);
        if (cached != null) {
            // The cached JSON maps value to caption, and OrderedField keeps the stored order so
            // the items come back in the order they were written.
            for (Map.Entry<String, Object> item : JSON.parseObject(cached, Feature.OrderedField).entrySet()) {
                comboItems.add(new ComboItem(new LocaleString(String.valueOf(item.getValue())), item.getKey()));
            }
        } else {
            comboItems = getComboItems(entityName, filter);
            if (pageCache != null) {
                // A LinkedHashMap keeps the query order in the cached JSON, which the ordered
                // parse above relies on.
                Map<String, Object> items = new java.util.LinkedHashMap<>();
                for (ComboItem comboItem : comboItems) {
                    items.put(comboItem.getValue(), comboItem.getCaption().toString());
                }
                pageCache.put(key, JSON.toJSONString(items));
            }
        }
        filterColumn.setComboItems(comboItems);
        // A default is set only when there is at least one item, and the first item becomes the
        // default.
        if (setDefault && !comboItems.isEmpty()) {
            filterColumn.setDefaultValue(comboItems.get(0).getValue());
        }
    }

    /**
     * 点击搜索时若切换的是共享中心，清空随共享中心变化的过滤值
     *
     * @return 所选共享中心；切换的不是共享中心时为null
     */
    public static Object handleCommonFilterNullWhenClickSwitchSSC(FilterContainerSearchClickArgs args, String sscFieldName,
                                                                  List<String> nullFieldValues) {
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return null;
        }
        List<Object> fieldNames = currentCommonFilter.get("FieldName");
        List<Object> sscValues = currentCommonFilter.get("Value");
        // The shared-center column must be the first common filter and must hold a non-empty
        // value; otherwise nothing is cleared and null is returned.
        if (fieldNames == null || fieldNames.isEmpty() || !sscFieldName.equals(fieldNames.get(0))
                || sscValues == null || sscValues.isEmpty() || sscValues.get(0) == null || "".equals(sscValues.get(0))) {
            return null;
        }
        // Walks backward so that removing an entry does not shift the indexes still to visit, and
        // stops before index 0 so the shared-center entry is kept. Names and values are removed at
        // the same index to stay aligned, and a null nullFieldValues skips the loop.
        for (int i = fieldNames.size() - 1; i > 0 && nullFieldValues != null; i--) {
            if (nullFieldValues.contains(fieldNames.get(i))) {
                fieldNames.remove(i);
                sscValues.remove(i);
            }
        }
        return sscValues.get(0);
    }

    /**
     * 委托给共享中心的组织过滤条件，组织列表按缓存键与共享中心缓存在页面缓存中
     */
    public static QFilter getDeputeOrgOfSSCCenterFilter(IPageCache pageCache, String cacheKey, Object sscId) {
        String key = cacheKey + "_" + sscId;
        String cached = pageCache == null ? null : pageCache.get(key);
        List<Long> orgIds;
        if (cached != null) {
            orgIds = JSON.parseArray(cached, Long.class);
        } else {
            // On a cache miss the center id is read through its string form, so either a Long or a
            // numeric string works; the org list is then cached as a JSON array.
            orgIds = OrgRelationQueryHelper.getFromOrgList(Long.valueOf(String.valueOf(sscId)));
            if (pageCache != null) {
                pageCache.put(key, JSON.toJSONString(orgIds));
            }
        }
        return new QFilter("id", "in", orgIds);
    }

    /**
     * 质检方案过滤增加“智能质检方案”选项（值为0，代表共享中心下全部智能方案）
     */
    public static void createSmartSchemeFilter(CommonFilterColumn filterColumn, long sscId) {
        QFilter qFilter = new QFilter("ssccenter", "=", sscId);
        // With no smart check scheme in this center, the column is left unchanged.
        if (!QueryServiceHelper.exists("task_smartcheckscheme", new QFilter[]{qFilter})) {
            return;
        }
        // Copies the current items and appends one with value 0, so the existing options stay
        // ahead of it.
        List<ComboItem> comboItems = new ArrayList<>(filterColumn.getComboItems());
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("智能质检方案", "CommonFilterUtil_0",
                "ssc-task-formplugin")), "0"));
        filterColumn.setComboItems(comboItems);
    }

    /**
     * 初始化共享中心过滤条件：下拉项为共享中心，默认值为传入的共享中心
     */
    public static void filterContainerInitDefMainOrg(FilterContainer filterContainer, CommonFilterColumn filterColumn,
                                                     String entityName, String sscId, String appId) {
        // The options are every org flagged as a shared center; entityName and appId are only
        // logged.
        List<ComboItem> comboItems = getComboItems("bos_org", new QFilter("fisscc", "=", Boolean.TRUE));
        filterColumn.setComboItems(comboItems);
        filterColumn.setDefaultValue(sscId);
        log.info("filterContainerInitDefMainOrg: " + entityName + ", app " + appId + ", default " + sscId);
    }
}
