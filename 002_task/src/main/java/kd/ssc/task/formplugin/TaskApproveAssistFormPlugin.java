/*
 * Form plugin for a task approval side page that fills a check-point entry, an approval record
 * form and a pause record control for one task, then builds anchor navigation over those sections.
 * afterCreateNewData loads the data and may write "hide-checkpointpanelap" to the page cache,
 * which intAnchorControl reads when afterBindData runs. Per-row checkboxes and the "checkboxall"
 * box are kept in step through checkBoxFieldChanged. A "checkPass" page-cache flag set in
 * propertyChanged tells the row-click handler that the click already changed a checkbox, so the
 * row is not toggled twice. Collapse and expand buttons swap the visibility of three panels.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.formplugin.util.ArtiCheckPointUtil;
import kd.ssc.task.formplugin.util.TaskApproveUtil;

public class TaskApproveAssistFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Key of the check-point panel; it is disabled, hidden and used as an anchor target under
     * different conditions.
     */
    private static final String FLE_CHECK_POINT = "checkpointpanelap";
    public static final String ENTITY_CHECK_POINT = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Registers the approval record control type so the "pauserecordap" control can be cast to
        // ApprovalRecord later.
        ControlTypes.register(ApprovalRecord.class);
    }

    @Override
    public void registerListener(EventObject evt) {
        String poolTypeMyTask = (String) getView().getFormShowParameter().getCustomParam("pooltype-mytask");
        // The row-click toggle is wired only when "pooltype-mytask" is present and not "2";
        // otherwise checkboxes change only through direct edits.
        if (StringUtils.isNotEmpty(poolTypeMyTask) && !"2".equals(poolTypeMyTask)) {
            AbstractGrid taskBill = getView().getControl(ENTITY_CHECK_POINT);
            taskBill.addRowClickListener( this);
        }
        // Each collapse/expand pair shares the click handler below; the suffix picks which panel
        // is affected.
        addClickListeners("collapsevector", "expandvector", "collapsevector1", "expandvector1", "collapsevector2", "expandvector2");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loading runs only while the page cache holds no "billID" entry.
        if(getPageCache().get("billID") == null) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String billId = (String) formShowParameter.getCustomParam("billid");
            Long taskid = (Long) formShowParameter.getCustomParam("taskid");
            Long billTypeId = (Long) formShowParameter.getCustomParam("billtypeid");
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            String pooltype = (String) formShowParameter.getCustomParam("pooltype");
            // "isHist" must be passed as a custom parameter, because unboxing a missing value
            // throws.
            boolean isHist = (Boolean)formShowParameter.getCustomParam("isHist");
            // The check points are filled before the audit record is shown; either step can run on
            // its own.
            setArtiCheckPoint(taskid, billTypeId, pooltype, tasktypeid, billId);
            setAuditRecord(taskid, billTypeId,isHist);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        intAnchorControl();
        FormShowParameter showParam = getView().getFormShowParameter();
        String fromPage = (String) showParam.getCustomParam("from");
        String pooltype = (String) showParam.getCustomParam("pooltype");
        // Admin views and completed pools see the check points read-only.
        if ("admin".equals(fromPage) || TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            getView().setEnable(Boolean.FALSE, FLE_CHECK_POINT);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent event) {
        // Only clicks on the check-point card entry are handled; clicks on other entries fall
        // through.
        if(event.getSource() instanceof CardEntry && ((CardEntry) event.getSource()).getKey().equals(ENTITY_CHECK_POINT)) {
            int row = event.getRow();
            IPageCache pageCache = getView().getPageCache();
            // When propertyChanged has just run for the checkbox, "checkPass" is "true" and the
            // row is left alone; otherwise a click anywhere on the row flips its checkbox.
            if(!"true".equals(pageCache.get("checkPass"))) {
                IDataModel model = getModel();
                // Assumes the row's checkbox value is non-null; a null would fail on unboxing.
                Boolean checkboxfieldValue = (Boolean) model.getValue("checkboxfield", row);
                // beginInit/endInit keep this write from firing propertyChanged, so "checkPass" is
                // not set by the plugin's own toggle, and updateView is then needed to show the
                // new value.
                model.beginInit();
                model.setValue("checkboxfield", !checkboxfieldValue, row);
                model.endInit();
                getView().updateView(ENTITY_CHECK_POINT);
                // Passes the new state so "checkboxall" is recomputed after the flip.
                checkBoxFieldChanged(!checkboxfieldValue);
            }
            // Cleared on every click on the entry so the flag only ever suppresses one toggle.
            pageCache.remove("checkPass");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        if ("collapsevector".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(false, "collapsevector", "entryentity");
            getView().setVisible(true, "expandvector");
        } else if ("expandvector".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(true, "collapsevector", "entryentity");
            getView().setVisible(false, "expandvector");
        }
        if( "collapsevector1".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(false, "collapsevector1", "approvalrecordtabpage");
            getView().setVisible(true, "expandvector1");
        } else if( "expandvector1".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(true, "collapsevector1", "approvalrecordtabpage");
            getView().setVisible(false, "expandvector1");
        }
        if( "collapsevector2".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(false, "collapsevector2", "pauserecordpanel");
            getView().setVisible(true, "expandvector2");
        } else if( "expandvector2".equalsIgnoreCase(fieldKey)) {
            getView().setVisible(true, "collapsevector2", "pauserecordpanel");
            getView().setVisible(false, "expandvector2");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read, which assumes a single-row edit.
        ChangeData changeData = valueSet[0];
        Object newValue = changeData.getNewValue();
        if ("checkboxfield".equals(name)) {
            // Marks the edit so the row-click event that follows the same user action skips its
            // own toggle.
            getView().getPageCache().put("checkPass", "true");
            checkBoxFieldChanged((Boolean) newValue);
        } else if ("checkboxall".equalsIgnoreCase(name)) {
            // Example: checking "checkboxall" with 3 rows sets rows 0, 1 and 2 to true; the writes
            // run inside beginInit so no per-row propertyChanged fires and "checkboxall" is not
            // recomputed.
            int rowCnt = getModel().getEntryRowCount(ENTITY_CHECK_POINT);
            getModel().beginInit();
            for (int i = 0; i < rowCnt; i++) {
                getModel().setValue("checkboxfield", newValue, i);
            }
            getModel().endInit();
            getView().updateView("checkpointpanelap");
        }
    }

    /**
     * Anchors are added in a fixed order: smart audit, big data, check points, approval and
     * pending; only the first three can be dropped by "hide-…" cache flags.
     */
    private void intAnchorControl()  {
        AnchorControl anchorCtl =  getView().getControl("anchorcontrolap");
        anchorCtl.setHighlight(true);
        List<AnchorItems> anchorItems = new ArrayList<>();
        String hide1 = getView().getPageCache().get("hide-smartaudit");
        // A section is listed unless its hide flag equals "true"; a missing flag keeps it.
        if(!"true".equals(hide1)) {
            String title1 = ResManager.loadKDString("智审建议", "TaskApproveAssistFormPlugin_1", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems("flex_smartaudit", title1, new ArrayList<>()));
        }
        hide1 = getView().getPageCache().get("hide-bigdata");
        if(!"true".equals(hide1)) {
            String title1 = ResManager.loadKDString("大数据分析", "TaskApproveAssistFormPlugin_11", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems("flex_bigdata", title1, new ArrayList<>()));
        }
        String hide2 = getView().getPageCache().get("hide-checkpointpanelap");
        if(!"true".equals(hide2)) {
            String title2 = ResManager.loadKDString("人工检查项", "TaskApproveAssistFormPlugin_2", "ssc-task-formplugin");
            anchorItems.add(new AnchorItems(FLE_CHECK_POINT, title2, new ArrayList<>()));
        }
        String title3 = ResManager.loadKDString("审批记录", "TaskApproveAssistFormPlugin_3", "ssc-task-formplugin");
        anchorItems.add(new AnchorItems("flex_approval", title3, new ArrayList<>()));
        String title4 = ResManager.loadKDString("暂挂记录", "TaskApproveAssistFormPlugin_4", "ssc-task-formplugin");
        anchorItems.add(new AnchorItems("flex_pending", title4, new ArrayList<>()));
        anchorCtl.addItems(anchorItems);
    }

    /**
     * Reads the task's saved check-point records first and falls back to ArtiCheckPointUtil by
     * bill type only when none exist.
     */
    private void setArtiCheckPoint(Long taskid, Long billTypeId, String pooltype, Long tasktypeid, Object billId) {
        // The task id is compared as a string; a null task id becomes "null" and matches nothing.
        QFilter filter = new QFilter("taskid", QCP.equals, String.valueOf(taskid));
        DynamicObjectCollection articheckpointrecords = QueryServiceHelper.query("task_articheckpointrecord",
                "articheckpoint as articheckpointid,articheckpoint.name as articheckpointname,iscontented as articheckpointselected", new QFilter[]{filter});
        if (articheckpointrecords == null || articheckpointrecords.size() == 0) {
            // Completed pools show no fallback check points: with no saved records the panel is
            // hidden and flagged for the anchor builder.
            if(TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                getView().setVisible(false, FLE_CHECK_POINT);
                getPageCache().put("hide-checkpointpanelap", "true");
                return;
            }
            articheckpointrecords = ArtiCheckPointUtil.getArtiCheckPointByBillTypeId(billTypeId, String.valueOf(tasktypeid), billId);
            // An empty but non-null fallback collection is not caught here; it yields zero rows
            // and a visible, empty panel.
            if (articheckpointrecords == null) {
                getView().setVisible(false, FLE_CHECK_POINT);
                getPageCache().put("hide-checkpointpanelap", "true");
                return;
            }
        }

        // Row i of the table setter maps to record i; the selected flag from "iscontented" is
        // passed as a string into "checkboxfield".
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < articheckpointrecords.size(); i++) {
            DynamicObject articheckpointrecord = articheckpointrecords.get(i);
            vs.set("articheckpointid", articheckpointrecord.getString("articheckpointid"), i);
            vs.set("checkboxfield", articheckpointrecord.getString("articheckpointselected"), i);
            vs.set("articheckpointname", articheckpointrecord.getString("articheckpointname"), i);
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(ENTITY_CHECK_POINT, vs);
        // Recomputes "checkboxall" from the freshly created rows; with zero rows it becomes true.
        checkBoxFieldChanged(true);
    }

    /**
     * For false, "checkboxall" is cleared without scanning; for true, every row is checked. For
     * example, rows true, false, true stop at row 1 and give false. The writes run inside
     * beginInit, so they do not re-enter propertyChanged.
     */
    private void checkBoxFieldChanged(Boolean checkBox) {
        getModel().beginInit();
        if (checkBox) {
            int rowCnt = getModel().getEntryRowCount(ENTITY_CHECK_POINT);
            boolean checkAll = true;
            for (int i = 0; i < rowCnt; i++) {
                // Assumes every row's checkbox is non-null; the scan breaks at the first unchecked
                // row.
                if (!(Boolean) getModel().getValue("checkboxfield", i)) {
                    checkAll = false;
                    break;
                }
            }
            getModel().setValue("checkboxall", checkAll);
        } else {
            getModel().setValue("checkboxall", false);
        }
        getModel().endInit();
        getView().updateView(FLE_CHECK_POINT);
    }

    private void setAuditRecord(Long taskid, Long billTypeId,boolean isHist) {
        // TaskApproveUtil builds the approval record form parameters, which are shown inside this
        // view.
        FormShowParameter parameEdit = TaskApproveUtil.setAuditRecord(taskid, billTypeId,isHist);
        getView().showForm(parameEdit);
        List<IApprovalRecordGroup> approvalRecordGroups = TaskApproveUtil.setPauseRecord(taskid, isHist);
        Map<String, Object> params = new HashMap<>(1);
        // The "isPC" parameter is set before the record groups are assigned to the pause record
        // control.
        params.put("isPC", "true");
        ((ApprovalRecord) getControl("pauserecordap")).setParameters(params);
        ((ApprovalRecord) getControl("pauserecordap")).setArData(approvalRecordGroups);
    }
}
