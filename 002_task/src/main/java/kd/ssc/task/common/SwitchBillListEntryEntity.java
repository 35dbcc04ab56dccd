/*
 * Holds a list's filter columns and list columns, plus a map of entry keys to field names.
 * switchAction finds which of those entries the new entity lacks, removes every column bound to a
 * field of a missing entry from the very lists passed to the setters, and then refreshes the list.
 * The setters must be called before switchAction, since the entity name and map are read there.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.filter.FilterColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

/**
 * 列表切换查询的单据（如任务与历史任务）时，分录字段的过滤列和列表列随单据切换：
 * 新单据没有该分录时去掉这些列
 */
public class SwitchBillListEntryEntity {

    /**
     * 切换后的单据标识
     */
    private String entityName;

    /**
     * 分录标识及其字段
     */
    private Map<String, List<String>> entryFileds;

    /**
     * The column lists start empty, but the setters can replace them with null, which the removal
     * steps tolerate.
     */
    private List<FilterColumn> fastFilterColumns = new ArrayList<>();

    private List<FilterColumn> listFilterColumns = new ArrayList<>();

    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    private List<IListColumn> listColumns = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntryFileds(Map<String, List<String>> entryFileds) {
        this.entryFileds = entryFileds;
    }

    public void setFilterColumns(List<FilterColumn> fastFilterColumns, List<FilterColumn> listFilterColumns,
            List<FilterColumn> schemeFilterColumns) {
        this.fastFilterColumns = fastFilterColumns;
        this.listFilterColumns = listFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    /**
     * 按切换后的单据调整分录字段的列，并刷新列表
     */
    public void switchAction(BillList billList) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<String> missingFields = new ArrayList<>();
        if (entryFileds != null) {
            for (Map.Entry<String, List<String>> entry : entryFileds.entrySet()) {
                // An entry key missing from the new entity turns each of its fields into a path
                // entry.field; for example, entry key e with field user gives e.user.
                if (!entityType.getAllEntities().containsKey(entry.getKey())) {
                    for (String field : entry.getValue()) {
                        missingFields.add(entry.getKey() + "." + field);
                    }
                }
            }
        }
        if (!missingFields.isEmpty()) {
            removeFilterColumns(fastFilterColumns, missingFields);
            removeFilterColumns(listFilterColumns, missingFields);
            removeFilterColumns(schemeFilterColumns, missingFields);
            if (listColumns != null) {
                listColumns.removeIf(c -> isEntryField(c.getListFieldKey(), missingFields));
            }
        }
        // The list is refreshed even when nothing was removed.
        billList.refresh();
    }

    private void removeFilterColumns(List<FilterColumn> columns, List<String> missingFields) {
        if (columns != null) {
            columns.removeIf(c -> isEntryField(c.getFieldName(), missingFields));
        }
    }

    private boolean isEntryField(String key, List<String> missingFields) {
        if (key == null) {
            return false;
        }
        for (String field : missingFields) {
            // A key matches a missing path exactly or as that path followed by a dot, so e.user
            // matches e.user and e.user.name but not e.username.
            if (key.equals(field) || key.startsWith(field + ".")) {
                return true;
            }
        }
        return false;
    }
}
