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
}
