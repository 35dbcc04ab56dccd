/*
 * Edit-form plugin that locks the key fields of a saved record and keeps two derived fields in
 * step with their selections. Whenever querylist or querylisth changes, the selected record's
 * number is passed through list metadata to find its query entity. That entity's name is written
 * into mainquery or mainqueryh, and the field is cleared when the selection is cleared or nothing
 * resolves.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;

import org.apache.commons.lang3.StringUtils;

public class TaskQuerylistpoolEditPlugin extends AbstractBasePlugIn {
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // Only in EDIT status are number, bill_new and the two query lists disabled, so the values
        // that mainquery and mainqueryh derive from can't change after creation. New records stay
        // editable.
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "bill_new", "querylist", "querylisth"});
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("querylist".equals(name)) {
            // When the value is cleared, the new value is null and the main-entity field is cleared too.
            DynamicObject dy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            String number = dy == null ? null : dy.getString("number");
            String mainEntityFormId = number == null ? null : this.getMainEntityFormId(number);
            // The value is set between beginInit and endInit, and the field is then refreshed
            // explicitly with updateView so the new value shows on the form.
            this.getModel().beginInit();
            this.getModel().setValue("mainquery", mainEntityFormId);
            this.getModel().endInit();
            this.getView().updateView("mainquery");
        }

        // Same steps as above, pairing querylisth with mainqueryh.
        if ("querylisth".equals(name)) {
            DynamicObject dy = (DynamicObject)e.getChangeSet()[0].getNewValue();
            String number = dy == null ? null : dy.getString("number");
            String mainEntityFormId = number == null ? null : this.getMainEntityFormId(number);
            this.getModel().beginInit();
            this.getModel().setValue("mainqueryh", mainEntityFormId);
            this.getModel().endInit();
            this.getView().updateView("mainqueryh");
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Follows a chain: the list metadata's BillList control gives an entity id, the id gives a
     * form id by number, and the form id gives entity metadata whose root entity is cast to
     * QueryEntity. It returns null as soon as any step finds nothing.
     */
    public QueryEntity getQueryEntity(String entityName) {
        String queryEntityName = null;
        Map<String, Object> meta = FormMetadataCache.getListMeta(entityName);
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);
            queryEntityName = list.getEntityId();
        }

        if (StringUtils.isEmpty(queryEntityName)) {
            return null;
        } else {
            String queryFormId = MetadataDao.getIdByNumber(queryEntityName, MetaCategory.Form);
            if (StringUtils.isEmpty(queryFormId)) {
                return null;
            } else {
                EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
                return entityMeta == null ? null : (QueryEntity)entityMeta.getRootEntity();
            }
        }
    }

    /**
     * Returns the query entity's entity name, or null when getQueryEntity could not resolve one.
     */
    public String getMainEntityFormId(String entityName) {
        QueryEntity queryEntity = this.getQueryEntity(entityName);
        if (queryEntity == null) {
            return null;
        } else {
            return queryEntity.getEntityName();
        }
    }
}
