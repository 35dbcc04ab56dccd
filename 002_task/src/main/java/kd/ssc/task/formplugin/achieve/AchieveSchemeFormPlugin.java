/*
 * Drives the edit form of a performance scheme, whose header names a shared service center and an
 * assessed object and whose grid entryentity_po holds performance targets. The plugin registers
 * itself as the lookup listener for the target, unit, user and work-group fields and narrows those
 * lookups to the chosen center. Whenever a target is picked, or data is bound, copied, saved or
 * submitted, each row takes its type, unit and classification from its target, and the standard,
 * target and unit cells are locked or unlocked by scoring method. Before save or submit the
 * weights must total 100 and assessname is filled; rows are then ordered by classification.
 * Toolbars and cells are also locked by record state, by existing evaluation reports and by the
 * user's permission on the center.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.business.achieve.helper.QueryDataHelper;

public class AchieveSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Keys of lookup fields that open in single-select mode, checked in beforeF7Select; filled
     * once in the static block and shared by every instance.
     */
    private static Set<String> singleSelect = new HashSet<>(8);

    static {
        singleSelect.addAll(Arrays.asList("poachieveid", "pounitid"));
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Four lookup fields send their BeforeF7Select events to this plugin: the two
        // single-select ones plus userids and workgroups, each cast to BasedataEdit.
        for (String tag : singleSelect) {
            BasedataEdit basedataEdit = (BasedataEdit) getControl(tag);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit userids = (BasedataEdit) getControl("userids");
        userids.addBeforeF7SelectListener(this);
        BasedataEdit workgroups = (BasedataEdit) getControl("workgroups");
        workgroups.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        //控制单据界面状态和实体项状态
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean entryCanModify = true;
        // The locking rules below apply only to a form opened for edit or add; in view status the
        // toolbar is left as the framework shows it.
        if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
            // A disabled scheme ("0" in enable) keeps its toolbar but loses save and submit, and
            // its rows are not restyled.
            if ("0".equals(this.getModel().getValue("enable"))) {
                //不可用
                view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
                entryCanModify = false;
            }
            // A scheme in status "C" is read-only: the advanced entry toolbar and the save button
            // are hidden and submit is greyed out.
            if ("C".equals(this.getModel().getValue("status"))) {
                this.setHideOrShow(Boolean.FALSE);
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_submit"});
                entryCanModify = false;
            }

            // A scheme that already has a row in ssc_achieveevalute pointing to it through
            // assessplanid is locked the same way as status "C".
            QFilter filter = new QFilter("assessplanid", "=", this.getModel().getDataEntity().getPkValue());
            DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
            if (obj != null) {
                this.setHideOrShow(Boolean.FALSE);
                view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                view.setEnable(Boolean.FALSE, new String[]{"bar_submit"});
                entryCanModify = false;
            }
        }

        // In EDIT status the permission check decides the value on its own, replacing any false
        // set above; without permission it also disables the header and row cells.
        if (OperationStatus.EDIT.equals(status)) {
            entryCanModify = this.checkPermissionAndSetStyle();
        }

        //当分录行实体项的【指标】项选择了绩效指标时，显示绩效分类项
        DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");
        //给实体项进行赋值
        if (null != entryentity_po && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = entryentity_po.get(i);
                if (entry != null) {
                    DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                    if (achieveTarget != null) {
                        DynamicObject group = achieveTarget.getDynamicObject("group");
                        if (group != null) {
                            // The classification is not saved with the row in a form the user can
                            // change, so it is refilled from the target's group on every bind.
                            this.getModel().setValue("potargetclassify", group, i);
                        }
                        if (entryCanModify) {
                            this.setEntryStyle(achieveTarget, i);
                        }
                    }
                }
            }
            // Clears the dirty flag so the values written while loading do not count as user
            // changes.
            model.setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        DynamicObject newTarget = null;
        // Only the first change in the set is read; for poachieveid its row index tells which grid
        // row to update.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int index = 0;
        //(1)选择绩效指标时
        if ("poachieveid".equals(propertyName)) {
            newTarget = (DynamicObject) newValue;
            index = e.getChangeSet()[0].getRowIndex();
            if (newTarget == null) {
                return;
            }

            DynamicObject dynamicObject = newTarget.getDynamicObject("unitid");
            String targetType = newTarget.getString("targettype");
            model.setValue("potargettype", targetType, index);
            model.setValue("pounitid", dynamicObject, index);
            DynamicObject classify = newTarget.getDynamicObject("group");
            model.setValue("potargetclassify", classify, index);

            // Unlock first, then lock: setEntryStyle only ever disables cells, so without the
            // reset a row that switched from a direct-score target would keep cells locked from
            // its old target.
            this.clearOldEntryStyle(index);
            this.setEntryStyle(newTarget, index);
        } else if ("assessobject".equals(propertyName) && !ObjectUtils.isEmpty(newValue)) {
            // Target lookups are filtered by assessobject, so choosing a new, non-empty assessed
            // object drops every row picked under the old one.
            model.deleteEntryData("entryentity_po");
        }
    }

    /**
     * Re-enables unit, standard and target cells of one row and clears its target value, undoing
     * what setEntryStyle may have locked or filled.
     */
    private void clearOldEntryStyle(int index) {
        this.getView().setEnable(Boolean.TRUE, index, new String[]{"pounitid", "postandard", "potarget"});
        this.getModel().setValue("potarget", null, index);
    }

    /**
     * Applies one row's cell rules from its target's scoring method and type. Example: a
     * direct-score target of type "1" sets potarget to 100, locks standard and target, clears and
     * locks the unit. A ratio target of type "0" locks only the standard cell, then unlocks the
     * unit.
     */
    private void setEntryStyle(DynamicObject achieveTarget, int index) {
        String targetType = achieveTarget.getString("targettype");
        String scoringmethod = achieveTarget.getString("scoringmethod");

        /**
         *   若选中的绩效指标的评分方式为“比例得分”，标准值设置为不可编辑；
         *   若选中的绩效指标的评分方式为“直接得分”，目标值默认为100，标准值和目标值设置为不可编辑；并且，若指标类型为“1”，清空单位并设置为不可编辑。
         *   若指标类型为“0”，单位设置为可编辑。
         */
        if (ScoreComputeTypeEnum.RATIO.getValue().equals(scoringmethod)) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"postandard"});
        } else if (ScoreComputeTypeEnum.DIRECT.getValue().equals(scoringmethod)) {
            this.getModel().setValue("potarget", new BigDecimal(100), index);
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"postandard", "potarget"});
            if ("1".equals(targetType)) {
                this.getModel().setValue("pounitid", null, index);
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"pounitid"});
            }
        }
        // This runs after the scoring branches, so type "0" always ends with the unit cell
        // enabled.
        if ("0".equals(targetType)) {
            this.getView().setEnable(Boolean.TRUE, index, new String[]{"pounitid"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object source = args.getSource();
        //保存、提交时的校验
        if (source instanceof Save && "save".equals(
                ((Save) source).getOperateKey()) || (source instanceof Submit && "submit".equals(
                ((Submit) source).getOperateKey()))) {
            // Weights are read as whole numbers through countPercent; an empty grid sums to 0 and
            // so also blocks save and submit.
            boolean result = this.validate(model);
            if (!result) {
                this.getView().showErrorNotification(ResManager.loadKDString("绩效参数中所有指标权重之和应为100%。", "AchieveSchemeFormPlugin_0",
                        "ssc-task-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }

            //获取考核对象名称用于考核对象名称字段赋值
            AssessTypeEnum assessType = AssessTypeEnum.getAssessTypeByValue((String) model.getValue("assessobject"));
            // The assessed-object value must map to a known AssessTypeEnum; an empty or unknown
            // value cancels the operation.
            if (assessType == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择考核对象类型。", "AchieveSchemeFormPlugin_4",
                                "ssc-task-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            String assessName = null;
            String errorMsg = "";
            // For user and work group the name is the selected names joined by getAssessName; any
            // other enum value leaves the name null with an empty message, which still cancels the
            // operation.
            switch (assessType) {
                case USER:
                    assessName = getAssessName("userids");
                    if (assessName == null) {
                        errorMsg = ResManager.loadKDString("员工不能为空。", "AchieveSchemeFormPlugin_2",
                                "ssc-task-formplugin", new Object[]{});
                    }
                    break;
                case WORK_GROUP:
                    assessName = getAssessName("workgroups");
                    if (assessName == null) {
                        errorMsg = ResManager.loadKDString("“工作组”不能为空。", "AchieveSchemeFormPlugin_8",
                                "ssc-task-formplugin", new Object[]{});
                    }
                    break;
                case SSC_ORG:
                    // The name is taken from sscid. When no center is chosen, the save is refused.
                    DynamicObject ssc = (DynamicObject) model.getValue("sscid");
                    if (ssc == null) {
                        errorMsg = ResManager.loadKDString("共享中心不能为空。", "AchieveSchemeFormPlugin_9",
                                "ssc-task-formplugin", new Object[]{});
                    } else {
                        assessName = ssc.getString("name");
                    }
                    break;
                default:
                    break;
            }
            // A null name shows the message set for the user, work group or center case.
            if (assessName == null) {
                view.showErrorNotification(errorMsg);
                args.setCancel(true);
                return;
            }
            //赋值
            model.setValue("assessname", assessName);

            //保存、提交时将绩效指标按照所属分类进行排序
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity_po");
            // Row order is changed by pairwise passes: each inner step compares rows j and j+1 by
            // the primary key of their target's classification and moves row j down when its key
            // is larger, repeated once per row.
            for (int i = 0; i < entry.size(); i++) {
                for (int j = 0; j < entry.size() - 1; j++) {
                    // A row with no target or no classification makes the comparison throw; the
                    // exception is caught and that pair keeps its order, so such rows do not block
                    // the save.
                    try {
                        Long pkValue1 = (Long)entry.get(j).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();
                        Long pkValue2 = (Long)entry.get(j + 1).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();
                        if (pkValue1.compareTo(pkValue2) > 0) {
                            this.getModel().moveEntryRowDown("entryentity_po", j);
                        }
                    } catch (Exception e) {
                        boolean jIsNull = entry.get(j) == null;
                        boolean jPIsNull = entry.get(j + 1) == null;
                        if (!jIsNull && !jPIsNull) {
                            boolean jAchieveIsNull = entry.get(j).getDynamicObject("poachieveid") == null;
                            boolean jPAchieveIsNull = entry.get(j + 1).getDynamicObject("poachieveid") == null;
                        }
                    }
                }
            }
            //更新视图，使赋值和排序可以及时更新到视图中
            view.updateView("entryentity_po");
        }
        //撤销校验
        else if (source instanceof UnAudit && "unaudit".equals(((UnAudit) source).getOperateKey())) {
            // Un-audit is refused once an evaluation report refers to this scheme, using the same
            // ssc_achieveevalute lookup as afterBindData.
            QFilter filter = new QFilter("assessplanid", "=", AchieveSchemeFormPlugin.this.getModel().getDataEntity().getPkValue());
            DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
            if (obj != null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("已生成绩效报告的方案不能撤销。", "AchieveSchemeFormPlugin_7",
                                "ssc-task-formplugin", new Object[]{}));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String source = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs after the operation regardless of outcome, so the result flag decides whether the
        // toolbars change.
        switch (source) {
            case "submit":
                if (operationResult.isSuccess()) {
                    view.setVisible(Boolean.FALSE, new String[]{"bar_save"});
                    view.setEnable(Boolean.FALSE, new String[]{"bar_submit"});
                    this.setHideOrShow(Boolean.FALSE);
                }
                // Row styling is reapplied after every submit, successful or not, since the
                // operation may have rebound the grid.
                this.setEntryStyleAfterDoOperation();
                break;
            case "save":
            case "unaudit":
                // A successful save or un-audit reopens editing: save shown, submit enabled, entry
                // toolbar visible, row cells restyled.
                if (operationResult.isSuccess()) {
                    view.setVisible(Boolean.TRUE, new String[]{"bar_save"});
                    view.setEnable(Boolean.TRUE, new String[]{"bar_submit"});
                    this.setHideOrShow(Boolean.TRUE);
                    this.setEntryStyleAfterDoOperation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reapplies setEntryStyle to each row that has a target; unlike afterBindData it ignores
     * permission and record state and does not refill the classification.
     */
    private void setEntryStyleAfterDoOperation() {
        //给实体项进行赋值
        DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");
        if (null != entryentity_po && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = entryentity_po.get(i);
                if (entry != null) {
                    DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                    if (achieveTarget != null) {
                        this.setEntryStyle(achieveTarget, i);
                    }
                }
            }
        }
    }

    @SuppressWarnings("all")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Every lookup below except pounitid is scoped to the shared service center, so those
        // lookups ask for sscid to be chosen first.
        DynamicObject ssc = (DynamicObject) this.getModel().getValue("sscid");
        // Only pounitid may open with no center; for it sscid stays 0, which no case below reads.
        if (ssc == null && !"pounitid".equals(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择共享中心。", "AchieveSchemeFormPlugin_10",
                    "ssc-task-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }
        long sscid = ssc == null ? 0L : ssc.getLong("id");
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // Target and unit lookups allow one selection because each row holds a single target and
        // unit.
        if (singleSelect.contains(name)) {
            showParam.setMultiSelect(false);
        }
        // Filters added to these lists are the ones the lookup applies: tree filters to the
        // classification tree, list filters to the rows.
        List<QFilter> treeQFilters = showParam.getTreeFilterParameter().getQFilters();
        List<QFilter> listFilters = showParam.getListFilterParameter().getQFilters();
        QFilter listFilter = null;
        switch (name) {
            case "poachieveid":
                IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
                // The tree shows the classifications assigned to the center, joined by or with the
                // classifications of enabled targets assigned to the center, so a classification
                // owning a usable target appears even when not itself assigned.
                QFilter useOrgFilter = baseDataService
                        .getBaseDataFilter("ssc_achieveclassify", sscid);
                QFilter groupFilter = null;
                QFilter achieveUseOrgFilter = baseDataService.getBaseDataFilter("ssc_achievetarget",
                        sscid);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObjectCollection collection = QueryServiceHelper
                        .query("ssc_achievetarget", "group", new QFilter[]{enableFilter, achieveUseOrgFilter});
                if (collection != null && collection.size() > 0) {
                    Set<Object> group = collection.stream().map(dynamicObject -> dynamicObject.getLong("group"))
                            .collect(Collectors.toSet());
                    groupFilter = new QFilter("id", "in", group);
                }
                //使用组织过滤与已启用指标所属分类取并集
                if (groupFilter != null) {
                    useOrgFilter.or(groupFilter);
                }
                treeQFilters.add(useOrgFilter);
                DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");
                // Targets already used in any row are excluded, so a target cannot appear twice in
                // the grid.
                if (null != entryentity_po && entryentity_po.size() > 0) {
                    List<Long> selectedAchieveId = new ArrayList<>(entryentity_po.size());
                    for (int i = 0; i < entryentity_po.size(); i++) {
                        DynamicObject entry = entryentity_po.get(i);
                        DynamicObject achieve = entry.getDynamicObject("poachieveid");
                        if (achieve != null) {
                            long achieveId = entry.getDynamicObject("poachieveid").getLong("id");
                            selectedAchieveId.add(achieveId);
                        }
                    }
                    if (selectedAchieveId.size() > 0) {
                        listFilters.add(new QFilter("id", "not in", selectedAchieveId));
                    }
                }
                // Only target types "0" and "1" are offered, the two types setEntryStyle handles.
                listFilters.add(new QFilter("targettype", "in", Arrays.asList
                        ("0", "1")));
                String type = (String) this.getModel().getValue("assessobject");
                if (StringUtils.isNotEmpty(type)) {
                    // Targets are matched to the assessed object with ftlike against their
                    // assessobject field.
                    QFilter filter = new QFilter("assessobject", "ftlike", type);
                    listFilters.add(filter);
                }
                break;
            case "userids":
                // The user list opens with F7 style 3 and is limited to the user ids
                // QueryDataHelper returns for the center.
                showParam.setF7Style(3);
                Set<Long> userIds = QueryDataHelper.querySSCUsers(sscid);
                listFilter = new QFilter("id", "in", userIds);
                listFilters.add(listFilter);
                break;
            case "workgroups":
                // Work groups are limited to those QueryDataHelper returns for the center.
                Set<Long> workgroupIds = QueryDataHelper.queryWorkgroupBySSC(sscid);
                QFilter idFilter = new QFilter("id", "in", workgroupIds);
                listFilters.add(idFilter);
                break;
            default:
                break;
        }
    }
    /**
     * After copying a scheme, rows whose target no longer exists or is disabled are cleared; a
     * copy with no targets is left as is.
     */
    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Set<Long> achieveTargetIds = getAchieveTargetIds(model);
        if (CollectionUtils.isEmpty(achieveTargetIds)) {
            return;
        }
        setEntryAchieveTarget(model, achieveTargetIds);
    }

    /**
     * Loads all referenced targets in one call, keyed by primary key, then for each row whose
     * target is missing from the result or has enable "0" clears the target, type, unit and
     * classification cells.
     */
    private void setEntryAchieveTarget(IDataModel model, Set<Long> achieveTargetIds) {
        QFilter qFilter = new QFilter("id", "in", achieveTargetIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("ssc_achievetarget", qFilter.toArray());
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (int i = 0; i < entityPO.size(); i++) {
            DynamicObject dynamicObject = entityPO.get(i);
            if (!Objects.isNull(dynamicObject)){
                DynamicObject acheiveTarget = dynamicObject.getDynamicObject("poachieveid");
                if (!Objects.isNull(acheiveTarget)) {
                    long id = acheiveTarget.getLong("id");
                    DynamicObject object = dynamicObjectMap.get(id);
                    if (Objects.isNull(object) || "0".equals(object.getString("enable"))) {
                        model.setValue("poachieveid", null, i);
                        model.setValue("potargettype", null, i);
                        model.setValue("pounitid", null, i);
                        model.setValue("potargetclassify", null, i);
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct ids of row targets, skipping rows without one; an empty grid gives an
     * empty set.
     */
    private Set<Long> getAchieveTargetIds(IDataModel model) {
        Set<Long> achievetargetIds = new HashSet<>(8);
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (DynamicObject dy : entityPO) {
            DynamicObject dynamicObject = dy.getDynamicObject("poachieveid");
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            achievetargetIds.add(dynamicObject.getLong("id"));
        }
        return achievetargetIds;
    }

    /**
     * Joins the names of the selected items of a multi-select field, each followed by ';'.
     * Example: users Ann and Bob give "Ann;Bob;". An empty or null selection returns null, which
     * beforeDoOperation treats as missing.
     */
    private String getAssessName(String fieldKey) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection objects = (DynamicObjectCollection) this.getModel().getValue(fieldKey);
        if (objects == null || objects.isEmpty()) {
            return null;
        }
        // Each element of the multi-select collection holds the chosen record under fbasedataid.
        objects.forEach(o -> sb.append(o.getDynamicObject("fbasedataid").getString("name")).append(';'));
        return sb.toString();
    }

    /**
     * True only when the row weights add up to exactly 100; 60 and 40 pass, 60 and 30 fail.
     */
    private boolean validate(IDataModel model) {
        //校验权重之和是否为100
        int percentage = this.countPercent(model, "entryentity_po", "poweight");
        if (percentage != 100) {
            return false;
        }
        return true;
    }

    //计算分录权重之和
    private int countPercent(IDataModel model, String entryEntityTag, String weightTag) {
        // Sums the integer value of the weight field over all rows; a null or empty grid returns
        // 0.
        int percent = 0;
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityTag);
        if (entryEntity == null || entryEntity.isEmpty()) {
            return percent;
        }
        for (DynamicObject entity : entryEntity) {
            percent += entity.getInt(weightTag);
        }
        return percent;
    }

    /**
     * Shows or hides the advanced toolbar above the target grid, which holds the row add, delete
     * and move buttons.
     */
    public void setHideOrShow(Boolean b) {
        IFormView view = this.getView();
        view.setVisible(b, new String[]{"advcontoolbarap"});
    }

    /**
     * Checks the current user's permission on ssc_achievescheme for the scheme's center, passing
     * the app id, "12" and the permission item as given. Any result other than 1 hides save and
     * submit, disables header fields, row buttons and every row's cells, and returns false. A
     * scheme without a center returns true without checking.
     */
    private boolean checkPermissionAndSetStyle() {
        // 获取应用标识
        String appId = this.getView().getFormShowParameter().getAppId();
        // 获取当前用户标识
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("sscid");
        if (createOrg != null) {
            Long sscId = createOrg.getLong("id");
            int hasPermission = PermissionServiceHelper
                    .checkPermission(userId, sscId, "12", appId, "ssc_achievescheme",
                            "0AQ3YJ2LET+U");
            if (hasPermission != 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
                this.getView().setEnable(Boolean.FALSE,
                        new String[]{"name", "number", "sscid", "assessperiod", "assessobject", "userids", "description",
                                "po_add", "po_del", "po_up", "po_down"});
                int rowCount = this.getModel().getEntryRowCount("entryentity_po");
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        this.getView().setEnable(Boolean.FALSE, i,
                                new String[]{"poachieveid", "potargettype", "pounitid", "postandard", "potarget",
                                        "poweight", "podescription"});
                    }
                }
                return false;
            }
        }
        // Reached when permission is granted or no center is set; either way rows may be restyled.
        return true;
    }
}
