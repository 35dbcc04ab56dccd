// Stand-in for the host platform's class: reads a list's rows; plug-ins may subclass it to add to the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();

    /** The host tells the provider which bill form and filters the list shows. */
    public void setContext(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    private String entry;

    /** The entity of the list's rows. */
    public kd.bos.entity.EntityType getEntityType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The entry whose rows the list shows a row each (null: a row per bill). */
    public void setEntry(String entry) {
        this.entry = entry;
    }

    /** The stored rows of the list's bill form that meet its filters, from start, at most limit (negative: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        List<DynamicObject> found = Store.find(entityName, filters.toArray(new QFilter[0]));
        if (entry != null) {
            // a row per entry row that meets the filters: the bill's values with just that entry row
            List<DynamicObject> views = new ArrayList<>();
            for (DynamicObject bill : found) {
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(bill.getDataEntityType());
                    view.values().putAll(bill.values());
                    view.values().put(entry, new DynamicObjectCollection(entryRow.getDynamicObjectType(), view, List.of(entryRow)));
                    if (QFilter.testAll(filters.toArray(new QFilter[0]), view)) {
                        views.add(view);
                    }
                }
            }
            found = views;
        }
        for (int i = start; i < found.size() && (limit < 0 || rows.size() < limit); i++) {
            DynamicObject row = new DynamicObject(type);
            row.values().putAll(found.get(i).values());
            rows.add(row);
        }
        return rows;
    }
}
