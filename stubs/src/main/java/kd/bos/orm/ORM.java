// Stand-in for the host platform's class: queries business objects by entity number, on the stand-in's data store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public kd.bos.entity.MainEntityType getDataEntityType(String entityName) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
    }

    public kd.bos.dataentity.entity.DynamicObject newDynamicObject(String entityName) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    /** One page of the rows: from row start (0 first), at most limit rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int start, int limit) {
        DataSet all = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        java.util.List<Object[]> page = new java.util.ArrayList<>();
        int i = 0;
        for (kd.bos.algo.Row row : all) {
            if (i >= start && page.size() < limit) {
                Object[] values = new Object[all.fields().size()];
                for (int f = 0; f < values.length; f++) {
                    values[f] = row.get(f);
                }
                page.add(values);
            }
            i++;
        }
        return new DataSet(all.fields(), page);
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** The entity's business objects that meet the filters, as the store holds them. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(standin.Store.type(entityName), null, java.util.Arrays.asList(
                kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, selectFields, filters)));
    }

    /** The same, with all the entity's fields. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(standin.Store.type(entityName), null, java.util.Arrays.asList(
                kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, "", filters)));
    }

    /** The same, in the given order ("field [asc|desc], ..."). */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(standin.Store.type(entityName), null, java.util.Arrays.asList(
                kd.bos.servicehelper.BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBys)));
    }

    /** The first business object that meets the filters, all its fields; null when none. */
    public kd.bos.dataentity.entity.DynamicObject queryOne(String entityName, QFilter[] filters) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    /** The first row of the query that meets the filters, as a query returns it (a base-data field is its id); null when none. */
    public kd.bos.dataentity.entity.DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    /** Inserts the object into the store. */
    public Object insert(kd.bos.dataentity.entity.DynamicObject obj) {
        return standin.Store.save(obj);
    }

    /** The entity's row of that id in the store, else null. */
    public kd.bos.dataentity.entity.DynamicObject getById(String entityName, Object pk) {
        return standin.Store.byId(entityName, pk);
    }

    /** Deletes the entity's row of that id from the store. */
    public void delete(String entityName, Object pk) {
        standin.Store.delete(entityName, pk);
    }

    /** Inserts each object into the store. */
    public Object[] insert(java.util.List<kd.bos.dataentity.entity.DynamicObject> objs) {
        Object[] ids = new Object[objs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = standin.Store.save(objs.get(i));
        }
        return ids;
    }

    /** Rows from..from+length of the query (distinct or not: the stand-in's rows are distinct by id). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
            int from, int length, kd.bos.orm.query.WithDistinctable distinct) {
        DataSet all = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
        if (distinct != null && distinct.isDistinct()) {
            all = all.distinct();
        }
        return all.range(from, length);
    }

    /** The number of the entity's rows that meet the filters. */
    public int count(String algoKey, String entityName, String field, QFilter[] filters) {
        return count(algoKey, entityName, filters);
    }

    /** The number of the entity's rows that meet the filters. */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
