/*
 * Lets the user pick one voucher template from a list supplied by the calling form and reports the
 * choice back. The custom show parameters are read in initialize and kept in params. When new data
 * is created, the JSON list under "tempParam" fills the entryentity grid with number, name, book
 * type and template id. Clicking btnsave returns the caller's billnumber and billid, together with
 * the chosen row's tempid, to the parent form and closes this one.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskVoucherSelectTempFormPlugin extends AbstractFormPlugin {
    private Map<String, Object> params;
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[] {"btnsave"});
        // params must be set here because both afterCreateNewData and click read it later.
        this.params = this.getFormShowParameter();
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initEntityValue();
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("btnsave")){
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, the form shows a tip and stays open without returning
            // anything.
            if(selectRows.length <= 0){
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条凭证模板。", "TaskVoucherSelectTempFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // The returned template is taken from the first selected row.
            int row = selectRows[0];
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
            Map<String,Object> retparams = new HashMap<>(8);
            // billnumber and billid are passed back unchanged from the caller's parameters, so the
            // parent can tell which bill the template was chosen for.
            retparams.put("billnumber",this.params.get("billnumber"));
            retparams.put("billid",this.params.get("billid"));
            retparams.put("tempid",entryentity.getLong("tempid"));
            this.getView().returnDataToParent(retparams);
            this.getView().close();
        }
    }

    private void initEntityValue() {
        Object tempParamValue = this.params.get("tempParam");
        // A missing or blank tempParam leaves the grid as it was created.
        if(StringUtils.isBlank(tempParamValue)){
            return;
        }
        String contentStr = (String)tempParamValue;
        // Expects a JSON array of objects, each read through the keys number, name, booktype and
        // tempid; an absent key passes null to setValue.
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(contentStr, List.class);
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // Existing rows are cleared first, and exactly one row is created per list element, so
        // index i matches the list position.
        model.batchCreateNewEntryRow("entryentity",paramList.size());
        int i = 0;
        for (Map<String,Object> map:paramList) {
            model.setValue("number",map.get("number"),i);
            model.setValue("name",map.get("name"),i);
            model.setValue("booktype",map.get("booktype"),i);
            model.setValue("tempid",map.get("tempid"),i);
            i++;
        }
    }

    private Map<String, Object> getFormShowParameter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParams();
    }
}
