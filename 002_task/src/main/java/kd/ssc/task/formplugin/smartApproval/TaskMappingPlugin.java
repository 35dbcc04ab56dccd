/*
 * Lets a user pick business bill types and, for each one, map a fixed list of bill field sources
 * to fields of that bill, stored as task_mapping_basefield records keyed by a generated flag id.
 * The first grid (entryentity) lists bill types; the second grid (subentryentity) always holds 31
 * source rows built from BillFieldSourceEnum, with stored mapped rows written over them. The page
 * cache, under a key ending in the current user id, holds the index of the first-grid row whose
 * mappings are loaded in the second grid. Clicking or adding a first-grid row asks whether to save
 * that loaded row, and confirmCallBack then loads the new current row. Field choice opens a modal
 * task_proptree form whose returned alias and key fill the current second-grid row.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.smartApproval.enums.BillFieldMappedTypeEnum;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;

/**
 * State kept between events is only the form model and the one page-cache entry described by
 * MAPPED_ROW, so every handler reads the loaded row index from the cache rather than from a field.
 */
public class TaskMappingPlugin extends AbstractFormPlugin implements RowClickEventListener, ClickListener, ItemClickListener, SelectRowsEventListener, BeforeF7SelectListener {

    private static final String MAPPED_FIELD = "mappedfield";
    private static final String MAPPED_TYPE = "mappedtype";

    /**
     * Prefix of the page-cache key; the current user id is appended, and the value is the decimal
     * string of the first-grid row index last loaded into the second grid.
     */
    private static final String MAPPED_ROW = "TaskMappingPlugin_CurrentRowIndex_";

    private static final String BILL_ENTRY = "entryentity";

    private static final String SUB_ENTRY = "subentryentity";

    /**
     * Per-row id set from DB.genGlobalLongId when a row is added; it is the only link between a
     * first-grid row and its stored record, used for load, save and delete.
     */
    private static final String FLAG_ID = "flagid";

    private static final String BILL_TYPE = "billtype";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "";
        // Any failure reading the app id is swallowed so that the blank check below supplies the
        // fallback.
        try {
            appId = e.getFormShowParameter().getAppId();
        } catch (Exception e1) {
        }
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        // Organisation id 0 is passed; any result other than 1 cancels opening the form with the
        // no-permission message.
        int hasAddPermission = PermissionServiceHelper.checkPermission(userId, Long.valueOf(0), appId,
                "task_algri_mode", "20ERIR9=UVN2");
        if (hasAddPermission != 1) {
            e.setCancelMessage(ResManager.loadKDString("无“AI算法管理”的“前往配置”权限，请联系管理员。", "TaskMappingPlugin_7", "ssc-task-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers the F7 filter on the bill type field, row clicks on the first grid and the
        // button click on the mapped field editor; the handlers below depend on these
        // registrations.
        BasedataEdit billtype = this.getControl(BILL_TYPE);
        // 单据类型
        billtype.addBeforeF7SelectListener(this);
        AbstractGrid entryentity = this.getControl(BILL_ENTRY);
        entryentity.addRowClickListener(this);
        // 来源字段
        TextEdit souce = this.getControl(MAPPED_FIELD);
        souce.addButtonClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The second grid is reset to its 31 default rows first, so initDate can match stored
        // details onto existing rows.
        subEntryClearDate();
        initDate();
    }

    /**
     * 初始化时，默认带出所有单据的映射字段
     */
    private void initDate() {
        // All records are loaded with no filter, ordered by updatetime; only bill type and flag id
        // go into the first grid, while details are loaded per row on demand.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("task_mapping_basefield",
                "id,flagid,billtype,entryentity.billfieldsource,entryentity.mappedtype,entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.billfieldsourcenumber",
                null, "updatetime");
        // With no stored records the cache stays empty, so the first row click takes the else
        // branch of entryRowClick and only records its index.
        if (dynamicObjects.length == 0) {
            return;
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity(BILL_ENTRY);
        for (DynamicObject item : dynamicObjects) {
            DynamicObject addNew = entryentity.addNew();
            addNew.set(BILL_TYPE, item.getDynamicObject(BILL_TYPE));
            addNew.set(FLAG_ID, item.get(FLAG_ID));
        }
        // 更新表格
        this.getView().updateView(BILL_ENTRY);
        // 将默认选中的设置第一行
        AbstractGrid entry = this.getControl(BILL_ENTRY);
        entry.selectRows(0);
        // Row 0 is recorded as loaded, so the next row click asks to save it before switching.
        this.getView().getPageCache().put(MAPPED_ROW + RequestContext.get().getCurrUserId(), String.valueOf(0));
        // 加载第一行的明细
        DynamicObjectCollection sourceCol = dynamicObjects[0].getDynamicObjectCollection(BILL_ENTRY);
        setStoredRows(sourceCol);
    }

    /**
     * Each stored detail row is written into the second-grid row with the same source number, over
     * its default values. Rows with no stored detail keep their defaults.
     */
    private void setStoredRows(DynamicObjectCollection sourceCol) {
        // Only the source name, type, field and field number are written; the source number column
        // keeps its default, which a match by name leaves unchanged.
        for (int i = 0; i < sourceCol.size(); i++) {
            DynamicObject source = sourceCol.get(i);
            int row = findSubEntryRow(source);
            // A stored row whose key matches none of the 31 default rows is dropped from the grid.
            if (row < 0) {
                continue;
            }
            this.getModel().setValue("billfieldsource", source.get("billfieldsource"), row);
            this.getModel().setValue(MAPPED_TYPE, source.get(MAPPED_TYPE), row);
            this.getModel().setValue(MAPPED_FIELD, source.get(MAPPED_FIELD), row);
            this.getModel().setValue("mappedfieldnumber", source.get("mappedfieldnumber"), row);
        }
    }

    /**
     * Linear scan over the second grid returning the first row whose chosen key equals the stored
     * value, or -1 when none does.
     */
    private int findSubEntryRow(DynamicObject source) {
        // Rows stored without a source number are matched by the source name.
        String key = StringUtils.isNotEmpty(source.getString("billfieldsourcenumber")) ? "billfieldsourcenumber" : "billfieldsource";
        DynamicObjectCollection rows = getModel().getEntryEntity(SUB_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (StringUtils.equals(source.getString(key), rows.get(i).getString(key))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on grids other than the first are ignored.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, BILL_ENTRY)) {
            // A cached index exists once any row has been loaded; it is absent only before the
            // first load or first added row.
            String rowStr = this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId());
            if (rowStr != null) {
                // 表格1的单据类型
                DynamicObject billType = (this.getModel().getEntryEntity(BILL_ENTRY)
                        .get(Integer.parseInt(rowStr))).getDynamicObject(BILL_TYPE);
                // When the loaded row has no bill type, clicking that same row does nothing, and
                // clicking another row shows a tip and reselects the loaded one, so an untyped row
                // cannot be left behind.
                if (billType == null) {
                    // 还原选择的行
                    int index = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
                    if (index == Integer.parseInt(rowStr)) {
                        return;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2", "ssc-task-formplugin", new Object[0]));
                    AbstractGrid entry = this.getControl(BILL_ENTRY);
                    entry.selectRows(Integer.parseInt(rowStr));
                    return;
                }
                // 保存表格2的数据
                ConfirmCallBackListener saveOperator = new ConfirmCallBackListener("saveOperator", this);
                // The actual switch to the clicked row happens in confirmCallBack, which runs for
                // both OK and Cancel.
                this.getView().showConfirm(String.format(ResManager.loadKDString("确认保存单据类型“%s”？", "TaskMappingPlugin_1", "ssc-task-formplugin", new Object[0]), billType.getString("name")), MessageBoxOptions.OKCancel, saveOperator);
            } else {
                // 选择的第一行
                // 记录当前行的行号
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(BILL_ENTRY);
                this.getView().getPageCache().put(MAPPED_ROW + RequestContext.get().getCurrUserId(), String.valueOf(currentRowIndex));
                // 单据类型
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                if (entryEntity.get(currentRowIndex).get(BILL_TYPE) == null) {
                    subEntryClearDate();
                } else {
                    // 刷新表格2
                    refreshMappedData(currentRowIndex);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a "Yes" result saves; either way the code below moves the loaded row to the current
        // one.
        if (StringUtils.equals(e.getCallBackId(), "saveOperator")) {
            if (StringUtils.equals(e.getResult().toString(), "Yes")) {
                // The cache still holds the previously loaded row here, so that row is saved, not
                // the newly clicked one.
                String rowStr = this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId());
                // 保存表格2的数据
                saveBillMapped(Integer.parseInt(rowStr));
            }
            // 记录当前行的行号
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(BILL_ENTRY);
            this.getView().getPageCache().put(MAPPED_ROW + RequestContext.get().getCurrUserId(), String.valueOf(currentRowIndex));
            // 单据类型
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity.get(currentRowIndex).get(BILL_TYPE) == null) {
                subEntryClearDate();
            } else {
                // 刷新表格2
                refreshMappedData(currentRowIndex);
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        if (evt.getEntryProp().getName().equals(BILL_ENTRY)) {
            // 新增行后，锁死其他单据类型数据行
            int rowCount = getModel().getEntryRowCount("entryentity");
            // Locks the bill type on every row but the last, newly added one; with 3 rows, rows 0
            // and 1 are locked. propertyChanged unlocks them once a type is chosen.
            for (int i = 0; i < rowCount - 1 && rowCount > 0; i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{BILL_TYPE});
            }
            if (this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId()) != null) {
                String rowStr = this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId());
                // 表格1的单据类型
                DynamicObject billType = (getModel().getEntryEntity(BILL_ENTRY)
                        .get(Integer.parseInt(rowStr))).getDynamicObject(BILL_TYPE);
                // An untyped loaded row has nothing worth saving, so no confirmation is shown.
                if (billType == null) {
                    return;
                }
                // 保存表格2的数据
                ConfirmCallBackListener saveOperator = new ConfirmCallBackListener("saveOperator", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("确认保存单据类型“%s”？", "TaskMappingPlugin_1", "ssc-task-formplugin", new Object[0]), billType.getString("name")), MessageBoxOptions.OKCancel, saveOperator);
            } else {
                // The first added row, when nothing was loaded before, is recorded as row 0.
                this.getView().getPageCache().put(MAPPED_ROW + RequestContext.get().getCurrUserId(), String.valueOf(0));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 修改单据类型，清除表格2
        if (StringUtils.equals(e.getProperty().getName(), BILL_TYPE)) {
            subEntryClearDate();
            // Only the first change is checked; clearing the value to null keeps the other rows
            // locked.
            if (e.getChangeSet()[0].getNewValue() != null) {
                // 解锁其他单据类型
                int rowCount = getModel().getEntryRowCount(BILL_ENTRY);
                for (int i = 0; i < rowCount - 1 && rowCount > 0; i++) {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{BILL_TYPE});
                }
            }
        }
    }

    /**
     * 加载选择行的单据的字段映射
     *
     * @param selectedrow 选择的单据类型行
     */
    private void refreshMappedData(int selectedrow) {
        // 单据类型的唯一id
        Object flagId = getModel().getEntryEntity("entryentity").get(selectedrow).get(FLAG_ID);
        if (flagId == null) {
            subEntryClearDate();
            return;
        }
        // 加载选择的单据类型的字段映射
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("task_mapping_basefield",
                "id, billtype, entryentity.billfieldsource, entryentity.mappedtype, entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.billfieldsourcenumber",
                new QFilter[]{new QFilter(FLAG_ID, "=", flagId)});
        // No stored record for this flag id yet, as for a row added but never saved, yields the
        // default rows.
        if (dynamicObject == null) {
            subEntryClearDate();
            return;
        }
        // 重构表格
        DynamicObjectCollection sourceCol = dynamicObject.getDynamicObjectCollection("entryentity");
        // 清除全部
        subEntryClearDate();
        setStoredRows(sourceCol);
    }

    /**
     * 初始化时，清除表格2数据，并初始化
     */
    private void subEntryClearDate() {
        // 清空表格2所有数据
        getModel().deleteEntryData("subentryentity");
        // 初始化已映射数据
        this.getModel().batchCreateNewEntryRow(SUB_ENTRY, 3);
        // Rows 0 to 2 take name, field name and mapped type from BillFieldSourceEnum codes "0" to
        // "2".
        for (int i = 0; i < 3; i++) {
            this.getModel().setValue("billfieldsource", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getBridge().loadKDString(), i);
            this.getModel().setValue("billfieldsourcenumber", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getFieldName(), i);
            this.getModel().setValue(MAPPED_TYPE, BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getMappedType().getValue(), i);
        }
        // 初始化未映射数据
        subEntryNotMappedInit();
    }

    /**
     * 初始化未映射字段
     */
    private void subEntryNotMappedInit() {
        // Appends 28 rows, giving indices 3 to 30 and 31 rows in all; the batch count and the loop
        // bound below must stay in step.
        this.getModel().batchCreateNewEntryRow(SUB_ENTRY, 28);
        for (int i = 3; i <= 30; i++) {
            this.getModel().setValue("billfieldsource", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getBridge().loadKDString(), i);
            this.getModel().setValue("billfieldsourcenumber", BillFieldSourceEnum.getBillFieldSource(String.valueOf(i)).getFieldName(), i);
            // These sources start as UnMapped, so saveBillMapped skips them until a field is
            // chosen and the type changes.
            this.getModel().setValue(MAPPED_TYPE, BillFieldMappedTypeEnum.UnMapped.getValue(), i);
        }
    }

    @Override
    // 单据字段树点击
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Reacts only to the button on the mapped field editor.
        if (StringUtils.equals("mappedfield", key)) {
            // The current second-grid row is read here and used below to pass that row's source
            // name to the tree form.
            int selectedrow = getModel().getEntryCurrentRowIndex(SUB_ENTRY);
            int row = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
            // A negative index means the first grid has no current row.
            if (row < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增一个“单据类型”。", "TaskMappingPlugin_4", "ssc-task-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection entrys = getModel().getEntryEntity(BILL_ENTRY);
            if (entrys.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先新增一个“单据类型”。", "TaskMappingPlugin_4", "ssc-task-formplugin", new Object[0]));
                return;
            }
            DynamicObject billType = entrys.get(row).getDynamicObject(BILL_TYPE);
            if (billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“单据类型”。", "TaskMappingPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> para = new HashMap();
            para.put("formId", "task_proptree");
            // Opens task_proptree modally with the selected bill type's number and name, so the
            // tree shows that bill's fields.
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 表
            showParameter.setCustomParam("entityKey", billType.get("number"));
            showParameter.setCustomParam("entityName", billType.getString("name"));
            showParameter.setCustomParam("includeEntity", "includeEntity");
            // 字段
            showParameter.setCustomParam("fieldconfiguration",
                    getModel().getEntryEntity(SUB_ENTRY).get(selectedrow)
                            .get("billfieldsource"));
            // The action id is matched in closedCallBack to fill the returned field.
            CloseCallBack closeCallBack = new CloseCallBack(this, "mappedfieldnametree");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals(evt.getActionId(), "mappedfieldnametree")) {
            // A null return leaves the row unchanged.
            if (evt.getReturnData() == null) {
                return;
            }
            // The returned map supplies alias as the shown field name and key as the field number;
            // the current second-grid row is read at close time.
            Map<String, String> returnData = (Map<String, String>) evt.getReturnData();
            int currentRow = this.getModel().getEntryCurrentRowIndex(SUB_ENTRY);
            // 填值
            this.getModel().setValue(MAPPED_FIELD, returnData.get("alias"), currentRow);
            this.getModel().setValue("mappedfieldnumber", returnData.get("key"), currentRow);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Only the bill type field gets a list filter.
        if (BILL_TYPE.equals(key)) {
            DynamicObjectCollection objectCollection = getModel().getEntryEntity(BILL_ENTRY);
            QFilter idFilter = null;
            // 只能选择未添加的单据类型
            if (!CollectionUtils.isEmpty(objectCollection)) {
                Set<Object> ids = new HashSet<>(16);
                // Collects ids of bill types already in the grid, skipping untyped rows, so the
                // same type cannot be chosen twice.
                objectCollection.stream().filter(s -> s.get(BILL_TYPE) != null).forEach(s -> ids.add(s.get("billtype.id")));
                idFilter = new QFilter("id", "not in", ids);
            }
            // 只能选择业务单据类型
            QFilter typeFilter = new QFilter("modeltype", "=", "BillFormModel");
            if (idFilter != null) {
                typeFilter = typeFilter.and(idFilter);
            }
            showParameter.getListFilterParameter().setFilter(typeFilter);
            showParameter.setCaption(ResManager.loadKDString("业务对象列表", "TaskRuleEditPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The donothing_save operation saves the current first-grid row.
        if (source instanceof Donothing) {
            // 保存按钮
            String key = ((Donothing) source).getOperateKey();
            if ("donothing_save".equals(key)) {
                int selectedrow = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
                saveBillMapped(selectedrow);
            }
        }
        if (source instanceof DeleteEntry) {
            // 删除按钮
            String key = ((DeleteEntry) source).getOperateKey();
            // This runs before the entry is removed, so the row's flag id is still readable and
            // its stored record is deleted first.
            if ("deleteentry".equals(key)) {
                // 表格1的选中行的行号
                int selectedrow = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
                deleteBillMapped(selectedrow);
                this.getView().showSuccessNotification(ResManager.loadKDString("“单据类型”删除成功。", "TaskMappingPlugin_6", "ssc-task-formplugin", new Object[0]));
            }
        }
        if (source instanceof NewEntry) {
            // 新增按钮
            String key = ((NewEntry) source).getOperateKey();
            if ("newentry".equals(key)) {
                // An empty first grid always allows adding.
                if (getModel().getEntryRowCount(BILL_ENTRY) == 0) {
                    return;
                }
                // 表格1的当前选中行的行号
                int selectedrow = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
                // Adding is cancelled while the current row still has no bill type.
                if (getModel().getEntryEntity(BILL_ENTRY).get(selectedrow).get(BILL_TYPE) == null) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After a row is added, the new current row gets a fresh global id as its flag id.
        if ("newentry".equals(e.getOperateKey())) {
            // 记录当前行的行号
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(BILL_ENTRY);
            // 生成全局唯一id
            getModel().setValue(FLAG_ID, DB.genGlobalLongId(), currentRowIndex);
            if (this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId()) != null) {
                String rowStr = this.getView().getPageCache().get(MAPPED_ROW + RequestContext.get().getCurrUserId());
                // 表格1的单据类型
                DynamicObject billType = (getModel().getEntryEntity(BILL_ENTRY)
                        .get(Integer.parseInt(rowStr))).getDynamicObject(BILL_TYPE);
                // With only one row, that row is the new one, so an untyped loaded row is not
                // treated as an error.
                if (billType == null && getModel().getEntryRowCount(BILL_ENTRY) != 1) {
                    // 还原选择的行
                    AbstractGrid entry = this.getControl(BILL_ENTRY);
                    entry.selectRows(Integer.parseInt(rowStr));
                    this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2", "ssc-task-formplugin", new Object[0]));
                }
            }
        } else if ("deleteentry".equals(e.getOperateKey())) {
            // 更新表格1
            this.getView().updateView(BILL_ENTRY);
            int selectedrow = getModel().getEntryCurrentRowIndex(BILL_ENTRY);
            if (selectedrow >= 0) {
                // 选中当前行
                AbstractGrid entry = this.getControl(BILL_ENTRY);
                entry.selectRows(selectedrow);
                // 刷新表格2
                refreshMappedData(selectedrow);
                this.getView().getPageCache().put(MAPPED_ROW + RequestContext.get().getCurrUserId(), String.valueOf(selectedrow));
            } else {
                subEntryClearDate();
            }
        } else if ("donothing_refresh".equals(e.getOperateKey())) {
            // Refresh rebuilds both grids from storage, the same way a new form starts.
            getModel().deleteEntryData(BILL_ENTRY);
            subEntryClearDate();
            initDate();
        }
    }

    /**
     * 删除数据库中，统一id的单据
     *
     * @param row 选择的单据类型所在行
     */
    private void deleteBillMapped(int row) {
        // 单据类型的唯一id
        Object flagId = getModel().getEntryEntity(BILL_ENTRY).get(row).get("flagid");
        if (flagId != null) {
            // Deletes every record carrying this flag id.
            DeleteServiceHelper.delete("task_mapping_basefield",
                    new QFilter[]{new QFilter(FLAG_ID, "=", flagId)});
        }
    }

    /**
     * Upserts the record for the given first-grid row: loads it by flag id or creates it, sets
     * header fields, then replaces all its detail rows with the second grid's mapped rows.
     */
    private void saveBillMapped(int selectedrow) {
        // 单据类型录入保存
        // 表格1
        DynamicObjectCollection billTypeEntry = getModel().getEntryEntity(BILL_ENTRY);
        // 表格1的数据为空，则告知用户
        if (billTypeEntry.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 表格1选中行的数据
        DynamicObject billType = billTypeEntry.get(selectedrow).getDynamicObject(BILL_TYPE);
        // 表格1没有选中单据类型的情况下，则告知用户
        if (billType == null) {
            // An untyped row is not saved, since the record needs a bill type.
            this.getView().showTipNotification(ResManager.loadKDString("“单据类型”不能为空。", "TaskMappingPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 表格1的唯一id
        Object flagId = getModel().getEntryEntity(BILL_ENTRY).get(selectedrow).get(FLAG_ID);
        // 表格2
        DynamicObjectCollection subentryentity = getModel().getEntryEntity(SUB_ENTRY);
        // 根据单据类型的唯一id查询
        DynamicObject queryOne = BusinessDataServiceHelper.loadSingle("task_mapping_basefield",
                "id,billtype,flagid,createrid,createtime,updatetime,entryentity.billfieldsource,entryentity.mappedfield,entryentity.mappedfieldnumber,entryentity.mappedtype,entryentity.billfieldsourcenumber",
                new QFilter[]{new QFilter(FLAG_ID, "=", flagId)});
        // No record yet for this flag id: a new one is created, and createtime is set only here,
        // so later saves keep it.
        if (queryOne == null) {
            queryOne = BusinessDataServiceHelper.newDynamicObject("task_mapping_basefield");
            queryOne.set("createtime", new Date());
        }
        queryOne.set(BILL_TYPE, billType);
        queryOne.set(FLAG_ID, flagId);
        // Creator and update time are overwritten on every save.
        queryOne.set("createrid", RequestContext.get().getCurrUserId());
        queryOne.set("updatetime", new Date());
        // 操作实体2
        DynamicObjectCollection entryentity = queryOne.getDynamicObjectCollection(BILL_ENTRY);
        // 清除源数据
        entryentity.clear();
        for (DynamicObject dyo : subentryentity) {
            // 只记录表格2里已映射类型的数据
            if (BillFieldMappedTypeEnum.Mapped.getValue().equals(dyo.getString("mappedtype"))) {
                DynamicObject addNew = entryentity.addNew();
                addNew.set("billfieldsource", dyo.get("billfieldsource"));
                addNew.set(MAPPED_FIELD, dyo.get(MAPPED_FIELD));
                addNew.set("mappedfieldnumber", dyo.get("mappedfieldnumber"));
                addNew.set(MAPPED_TYPE, dyo.get(MAPPED_TYPE));
                addNew.set("billfieldsourcenumber", dyo.get("billfieldsourcenumber"));
            }
        }
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{queryOne});
        this.getView()
                .showSuccessNotification(String.format(ResManager.loadKDString("单据类型“%s”映射配置保存成功。", "TaskMappingPlugin_0", "ssc-task-formplugin", new Object[0]), billType.getString("name")));
    }

}
