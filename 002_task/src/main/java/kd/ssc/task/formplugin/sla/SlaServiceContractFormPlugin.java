/*
 * Drives the SLA service contract edit form. When a bill is created or copied, initBillInfo
 * resolves the shared-service-centre org and checks its SLA initialization record against the
 * opening-period flag. It then either unlocks save and submit and copies in the tallying org, base
 * currency and rate table, or locks the form and shows an error. Property changes copy detail rows
 * from the chosen contract-details record, keep the start date no later than the end date, and
 * pick a customer for the related org. F7 listeners narrow the related-org and customer pickers,
 * while bind and operation events refresh the currency and total labels and the toolbar by bill
 * status.
 */
package kd.ssc.task.formplugin.sla;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.ssc.sla.SlaUtil;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;

/**
 * <p>
 * sla服务清单编辑界面
 * </p>
 */
public class SlaServiceContractFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entry whose rows are replaced with copies of the selected contract-details rows.
     */
    private static final String ENTRY_DETAIL = "condetails";

    /**
     * Caller tags passed to initLableValue to mark whether it runs after data binding or after a
     * currency change.
     */
    private static final String Caller_BindData = "binddata";
    private static final String Caller_PropChange = "propchange";

    private static final String RelationType_Accounting = "1";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject evt) {
        // Registers this plugin as the before-F7 listener for three pickers. beforeF7Select only
        // acts on the relationorg and customer keys, so the contract-details picker opens
        // unfiltered.
        BasedataEdit conDetails = getControl("contractdetails");
        conDetails.addBeforeF7SelectListener(this);
        BasedataEdit relationOrg = getControl("relationorg");
        relationOrg.addBeforeF7SelectListener(this);
        BasedataEdit customer = getControl("customer");
        customer.addBeforeF7SelectListener(this);// 客户
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBillInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is used. The old value is kept so that a rejected date can
        // be rolled back.
        Object propValue = valueSet[0].getNewValue();
        Object hisValue = valueSet[0].getOldValue();
        // 服务清单
        if (StringUtils.equals(propName, "contractdetails")) {
            // 清单名称变更
            changeConDetailAction(model, propValue);
        } else if (StringUtils.equals(propName, "currency")) {
            // Relabels the currency and the three totals with the new currency's name, sign and
            // precision.
            initLableValue(Caller_PropChange);
        } else if (StringUtils.equals(propName, "startdate")) {
            // 合同起始日期
            Date endDate = (Date) model.getValue("enddate");
            // Only a start strictly after the end is rejected, so equal start and end dates are
            // accepted; nothing is checked while either date is empty.
            if (propValue != null
                && endDate != null
                && ((Date) propValue).after(endDate)) {// 如果起始日期大于截止日期
                // Writing the old value back runs this handler again for startdate, where the same
                // check is repeated against the unchanged end date.
                model.setValue("startdate", hisValue);// 回滚至改变前时间
                view.showTipNotification(ResManager.loadKDString("合同起始日期不得晚于合同截止日期。",
                    "SlaServiceContractFormPlugin_8",
                    "ssc-task-formplugin", new Object[0]));// 提示重新选择
            }
        } else if (StringUtils.equals(propName, "enddate")) {
            // 合同截止日期
            Date startDate = (Date) model.getValue("startdate");
            // Mirrors the start-date check: only an end strictly before the start is rejected, and
            // equal dates pass.
            if (propValue != null
                && startDate != null
                && ((Date) propValue).before(startDate)) {// 如果截止日期小于起始日期
                model.setValue("enddate", hisValue);// 回滚至改变前时间
                view.showTipNotification(ResManager.loadKDString("合同截止日期不能早于合同起始日期。",
                    "SlaServiceContractFormPlugin_9",
                    "ssc-task-formplugin", new Object[0]));// 提示重新选择
            }
        } else if (StringUtils.equals(propName, "relationorg")) {
            // 关联组织
            if (propValue != null) {
                // The centre org is read so that the customer lookup is limited to customers that
                // org controls.
                Long orgId = ((DynamicObject) propValue).getLong("id");
                Long sscId = ((DynamicObject) model.getValue("org")).getLong("id");
                QFilter[] qFilters = new QFilter[] {
                    // 过滤条件 内部公司相同
                    new QFilter("internal_company", "=", orgId),
                    // 过滤条件 启用状态
                    new QFilter("enable", "=", "1"),
                    // 过滤条件 审核状态C
                    new QFilter("status", "=", "C"),
                    // 控制范围内财务组织
                    BaseDataServiceHelper.getBaseDataFilter("bd_customer", sscId)};
                // Only the id is loaded, for customers whose internal company is the chosen
                // related org and that are enabled, audited (status C) and within the centre's
                // base-data control scope.
                DynamicObject[] result = BusinessDataServiceHelper.load("bd_customer", "id",
                    qFilters);
                // When several customers match, the first one loaded is taken; when none match,
                // customer is cleared. Clearing the related org itself leaves customer unchanged.
                if (result.length > 0) {// 查询到关联客户时取第一个
                    Long setCustomerId = result[0].getLong("id");
                    model.setValue("customer", setCustomerId);
                } else {
                    model.setValue("customer", null);
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After a row is deleted, the entry cache is refreshed from the remaining condetails rows.
        DynamicObjectCollection conDetailsEntry = this.getModel()
            .getEntryEntity(ENTRY_DETAIL);
        this.getModel().updateEntryCache(conDetailsEntry);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();
        // The related-org picker is cancelled while no centre org is set; otherwise
        // OrgF7ViewShowHelper shapes the list for that centre's id.
        if ("relationorg".equals(key)) {
            IDataModel model = getModel();
            Object ssc = model.getValue("org");
            if (ssc == null) {
                e.setCancel(true);
                return;
            }
            Long sscId = ((DynamicObject) ssc).getLong("id");
            OrgF7ViewShowHelper.beforeF7Select(e, sscId);
        } else if ("customer".equals(key)) {
            addCustomerFilter(e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Toolbar visibility and the labels are both derived from the values just bound, so they
        // run after super.afterBindData.
        setButtonVisible();
        // 初始化币别及合计金额标签
        initLableValue(Caller_BindData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Re-evaluated after every operation so the toolbar follows the current billstatus.
        setButtonVisible();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // 复制的时候是新增 所以逻辑与点击新增时一样
        // (初始化组织、结账组织、基准币别、汇率表及期初标识)
        initBillInfo();
        // 合计值置空为0
        clearWbProperty(model);
    }

    /**
     * <p>
     * 合计值置空为0
     * </p>
     *
     * @param model
     */
    private void clearWbProperty(IDataModel model) {
        // The five sum fields are reset so that the copy starts with no totals from the source
        // bill.
        model.setValue("billamtsum", BigDecimal.ZERO);
        model.setValue("taxsum", BigDecimal.ZERO);
        model.setValue("billamtrecsum", BigDecimal.ZERO);
        model.setValue("billamtinvsum", BigDecimal.ZERO);
        model.setValue("billamtsumstd", BigDecimal.ZERO);
    }

    /**
     * Replaces every condetails row with the rows of the selected sla_contractdetails record and
     * takes its currency. When the selection is cleared, both the currency and the entry are
     * emptied.
     */
    private void changeConDetailAction(IDataModel model, Object propValue) {
        DynamicObjectCollection conDetailsEntry = model.getEntryEntity(ENTRY_DETAIL);
        if (propValue == null) {
            // 合同币别清空
            model.setValue("currency", null);
            // The cache update and view refresh after clear are needed for the grid to show the
            // emptied entry.
            conDetailsEntry.clear();
            model.updateEntryCache(conDetailsEntry);
            this.getView().updateView(ENTRY_DETAIL);
            return;
        }
        // The picked value is reloaded by primary key so that its full detailsentry and currency
        // are available.
        DynamicObject contractDetail = BusinessDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(),
            "sla_contractdetails");
        // 合同币别赋值
        model.setValue("currency", contractDetail.getDynamicObject("currency"));
        DynamicObjectCollection detailsEntry = contractDetail.getDynamicObjectCollection("detailsentry");
        conDetailsEntry.clear();
        // id is skipped so that each new row keeps its own id, while sourceentryid receives the
        // source row's primary key. For example, a source row with key 1001 gives a copied row
        // whose sourceentryid is 1001.
        List<String> excludeFields = Arrays.asList("id", "sourceentryid");
        for (DynamicObject rowH : detailsEntry) {
            DynamicObject newRowH = conDetailsEntry.addNew();
            // Properties are listed from the target row type, and each one is read from the source
            // row under the same name, so the copy matches fields by property name.
            DataEntityPropertyCollection properties = newRowH.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (excludeFields.contains(propertyName) == false) {
                    newRowH.set(propertyName, rowH.get(propertyName));
                } else {
                    if (StringUtils.equals("sourceentryid", propertyName)) {
                        newRowH.set(propertyName, rowH.getPkValue());
                    }
                }
            }
        }
        // Without the cache update and view refresh, the newly added rows would not be shown in
        // the grid.
        model.updateEntryCache(conDetailsEntry);
        this.getView().updateView(ENTRY_DETAIL);
    }

    /**
     * <p>
     * 初始化合同服务清单时带出所属组织、结账组织、基准币别和汇率表，是否期初单据
     * </p>
     */
    private void initBillInfo() {
        IDataModel model = getModel();
        IFormView view = getView();
        // When org is empty, the centre org is resolved from the current org, the user, the app id
        // (the cusAppId custom parameter takes precedence) and the entity. An empty result locks
        // the form and ends initialization here.
        Object orgTemp = model.getValue("org");
        DynamicObject org = null;
        if (orgTemp == null) {
            String appId = getView().getFormShowParameter().getAppId();

            String cusAppId = (String) getView().getFormShowParameter().getCustomParam("cusAppId");
            if (StringUtils.isNotEmpty(cusAppId)) {
                appId = cusAppId;
            }
            String sscOrgId = SlaUtil.getSscOrgOnNew(RequestContext.get().getOrgId(),
                Long.parseLong(RequestContext.get().getUserId()), appId,
                getView().getEntityId());
            // True when sscOrgId is null or empty.
            if (!StringUtils.isNotEmpty(sscOrgId)) {
                view.showErrorNotification(ResManager.loadKDString("请联系管理员授权共享中心数据权限后再提单。",
                    "SlaServiceContractFormPlugin_10",
                    "ssc-task-formplugin", new Object[0]));
                lockPanel(view);
                return;
            }
            model.setValue("org", Long.valueOf(sscOrgId));
            // Only the name is loaded, because the org is used here just for its id and for the
            // name in the error texts.
            org = BusinessDataServiceHelper.loadSingle(Long.valueOf(sscOrgId), "bos_org", "name");
            unlockPanel(view);
        } else {
            org = (DynamicObject) orgTemp;
        }
        // The decision works as follows. With no init record, the form is locked. An opening bill
        // is unlocked only while initialization is unfinished. A non-opening bill, including one
        // with no isPeriod parameter, is unlocked only once initialization is finished. Each lock
        // also shows an error naming the org.
        DynamicObject initData = SlaUtil.getSscInitData(org.getLong("id"));
        if (initData != null) {
            BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
            Object isPeriod = parameter.getCustomParam("isPeriod");
            // isperiod is first taken from the custom parameter, but initSscInitData overwrites it
            // with the negation of isfinishinit. In both unlocking branches that negation equals
            // the case being handled, so a non-opening bill with a null parameter ends up false.
            model.setValue("isperiod", isPeriod);
            boolean isFinishInit = (Boolean) initData.get("isfinishinit");
            if (isPeriod != null && ((Boolean) isPeriod).booleanValue()) {// 期初
                if (isFinishInit) {// 已初始化
                    // 不可新增
                    lockPanel(view);
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%s”的初始化已完成，无法新增期初单据。",
                        "SlaServiceContractFormPlugin_3",
                        "ssc-task-formplugin", new Object[0]), org.getLocaleString("name")));
                } else {// 未初始化
                    // 可新增
                    unlockPanel(view);
                    // 需要将SLA初始设置中的 结账组织、基准币别、汇率表初始化到期初服务清单中
                    initSscInitData(model, initData);
                }
            } else {// 非期初
                if (isFinishInit) {// 已初始化
                    // 可新增
                    unlockPanel(view);
                    // 需要将SLA初始设置中的 结账组织、基准币别、汇率表初始化到服务清单中
                    initSscInitData(model, initData);
                } else {// 未初始化
                    // 不可新增
                    lockPanel(view);
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%s”的初始化未完成，无法新增非期初单据。",
                        "SlaServiceContractFormPlugin_2",
                        "ssc-task-formplugin", new Object[0]),
                        org.getLocaleString("name")));
                }
            }
        } else {
            lockPanel(view);
            view.showErrorNotification(String.format(ResManager.loadKDString("“%s”没有维护SLA初始化设置。",
                "SlaServiceContractFormPlugin_1",
                "ssc-task-formplugin", new Object[0]),
                org.getLocaleString("name")));
        }
    }

    /**
     * <p>
     * 点击新增，组织初始化成功后执行继续初始化
     * </p>
     *
     * @param model
     * @param initData
     */
    private void initSscInitData(IDataModel model, DynamicObject initData) {
        // Opening bills are allowed only before initialization finishes, so an unfinished setup
        // marks the bill as an opening one, and a finished setup marks it as a regular one.
        model.setValue("isperiod", Boolean.valueOf(!initData.getBoolean("isfinishinit")));
        model.setValue("tallyorg", initData.get("accountingorg"));
        model.setValue("basecurrency", initData.get("standardcurrency"));
        model.setValue("exratetable", initData.get("exratetable"));
    }

    /**
     * 根据关联组织过滤客户
     *
     * @param e
     */
    private void addCustomerFilter(BeforeF7SelectEvent e) {
        // Cancels the customer picker while no related org is set. Otherwise it limits the list to
        // ids of customers whose internal company is that org; only that condition is applied
        // here, unlike the automatic pick in propertyChanged.
        IDataModel model = this.getModel();
        // 关联组织
        Object relationOrg = model.getValue("relationorg");
        if (relationOrg == null) {
            e.setCancel(true);
            return;
        }
        Long relationOrgId = ((DynamicObject) relationOrg).getLong("id");

        List<Long> ids = new ArrayList<>(16);
        // 根据组织过滤关联（内部）客户
        QFilter internalFilter = new QFilter("internal_company", "=", relationOrgId);
        DynamicObject[] result = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[] {internalFilter});
        ids = Arrays.stream(result).map(v -> v.getLong("id")).collect(Collectors.toList());

        QFilter addFilter = new QFilter("id", "in", ids);

        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        // The id filter is appended to the list's existing filters, so it narrows them rather than
        // replacing them.
        qFilters.add(addFilter);
    }

    /**
     * Hides save and submit and disables the panels and the contract-details picker; unlockPanel
     * restores exactly the same keys.
     */
    private void lockPanel(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[] {"bar_save", "bar_submit"});
        view.setEnable(Boolean.FALSE,
            new String[] {"advconap", "advconap1", "attachmentpanel", "contractdetails"});
    }

    private void unlockPanel(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[] {"bar_save", "bar_submit"});
        view.setEnable(Boolean.TRUE,
            new String[] {"advconap", "advconap1", "attachmentpanel", "contractdetails"});
    }

    /**
     * Does nothing while currency is empty. Otherwise it shows the currency name and three totals,
     * each prefixed with the currency sign.
     */
    private void initLableValue(String caller) {
        IDataModel model = getModel();
        Object currency = model.getValue("currency");
        if (currency != null) {
            String currName = ((DynamicObject) currency).getString("name");
            String currSign = ((DynamicObject) currency).getString("sign");
            int precision = ((DynamicObject) currency).getInt("amtprecision");
            if (precision == 0) {
                // An amount precision of 0 is treated as 10 decimal places.
                precision = 10;
            }
            Label lbCurrencyVal = getControl("lbcurrencyval");
            lbCurrencyVal.setText(currName);
            BigDecimal billAmtSum = (BigDecimal) model.getValue("billamtsum");
            Label lbBillAmtSumVal = getControl("lbbillamtsumval");
            String val;
            // A non-zero total is scaled to the currency precision; for example, with sign "¥",
            // precision 2 and a total of 12.5, the label shows "¥12.50". A zero total always shows
            // "0.00" after the sign, whatever the precision.
            if (BigDecimal.ZERO.compareTo(billAmtSum) != 0) {
                billAmtSum = billAmtSum.setScale(precision);
                val = currSign.concat(billAmtSum.toString());
            } else {
                val = currSign.concat("0.00");
            }
            lbBillAmtSumVal.setText(val);

            BigDecimal billAmtRecSum = (BigDecimal) model.getValue("billamtrecsum");
            Label lbBillAmtRecSumVal = getControl("lbbillamtrecsumval");
            if (BigDecimal.ZERO.compareTo(billAmtRecSum) != 0) {
                billAmtRecSum = billAmtRecSum.setScale(precision);
                val = currSign.concat(billAmtRecSum.toString());
            } else {
                val = currSign.concat("0.00");
            }
            lbBillAmtRecSumVal.setText(val);

            BigDecimal billAmtInvSum = (BigDecimal) model.getValue("billamtinvsum");
            Label lbBillAmtInvSumVal = getControl("lbbillamtinvsumval");
            if (BigDecimal.ZERO.compareTo(billAmtInvSum) != 0) {
                billAmtInvSum = billAmtInvSum.setScale(precision);
                val = currSign.concat(billAmtInvSum.toString());
            } else {
                val = currSign.concat("0.00");
            }
            lbBillAmtInvSumVal.setText(val);
        }
    }

    private void setButtonVisible() {
        IDataModel model = this.getModel();
        IFormView view = getView();
        String billStatus = (String) model.getValue("billstatus");
        boolean isPeriod = (Boolean) model.getValue("isperiod");
        // Status A hides image, flow, tracking and push. Status B shows image and flow, shows push
        // and hides audit for opening bills only, and leaves tracking unchanged. Status C shows
        // image, flow, tracking and push, and hides audit for opening bills. Any other status
        // changes nothing.
        switch (billStatus) {
            case "A":
                // 查看影像
                view.setVisible(Boolean.FALSE, new String[] {"bar_viewimage"});
                // 查看流程
                view.setVisible(Boolean.FALSE, new String[] {"bar_viewflow"});
                // 审批跟踪
                view.setVisible(Boolean.FALSE, new String[] {"bar_track"});
                // 下推
                view.setVisible(Boolean.FALSE, new String[] {"bar_push"});
                break;
            case "B":
                // 查看影像
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewimage"});
                // 查看流程
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewflow"});
                if (isPeriod) {
                    view.setVisible(Boolean.TRUE, new String[] {"bar_push"});
                    view.setVisible(Boolean.FALSE, new String[] {"bar_audit"});
                } else {
                    view.setVisible(Boolean.FALSE, new String[] {"bar_push"});
                }
                break;
            case "C":
                // 查看影像
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewimage"});
                // 查看流程
                view.setVisible(Boolean.TRUE, new String[] {"bar_viewflow"});
                // 审批跟踪
                view.setVisible(Boolean.TRUE, new String[] {"bar_track"});
                view.setVisible(Boolean.TRUE, new String[] {"bar_push"});
                if (isPeriod) {
                    view.setVisible(Boolean.FALSE, new String[] {"bar_audit"});
                }
                break;
            default:
                break;
        }
    }
}
