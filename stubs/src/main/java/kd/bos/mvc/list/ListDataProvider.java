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

    /** The stored rows of the list's bill form that meet its filters, from start, at most limit (negative: all). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        List<DynamicObject> found = Store.find(entityName, filters.toArray(new QFilter[0]));
        for (int i = start; i < found.size() && (limit < 0 || rows.size() < limit); i++) {
            DynamicObject row = new DynamicObject(type);
            row.values().putAll(found.get(i).values());
            rows.add(row);
        }
        return rows;
    }
}
