/*
 * Edit-form logic for a points-adjustment record. The form registers itself as the pre-selection
 * listener on the target, user and dept lookups, and beforeF7Select narrows each lookup list by
 * property name. propertyChanged keeps project in step with target, warns when score falls outside
 * the target's configured range, and clears dept when the newly chosen user has no entry in it. A
 * user picked through the lookup comes back in closedCallBack under the "afterSelectUser" action
 * id, which sets both user and dept from the chosen entry row. afterBindData locks fields in edit
 * mode by bill status and permission, afterCopyData drops a copied target whose enable flag is
 * "0", and a successful save closes the view.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 加减分记录编辑界面插件
 */
public class ExtraPointsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys shared by getControl, getModel and the property-name checks in the event
     * handlers, so a key must match the form's field identifier exactly.
     */
    private static final String KEY_TARGET = "target";

    private static final String KEY_PROJECT = "project";

    private static final String KEY_USER = "userid";

    private static final String KEY_DEPT = "dept";

    /**
     * Value of the target's "enable" field that afterCopyData treats as disabled.
     */
    private static final String DISABLE = "0";

    /**
     * Zero with scale 2. BigDecimal.equals also compares scale, so a score of 0.00 matches here
     * and skips the range check, while 0 or 0.000 does not match and still goes through
     * checkScoreZone.
     */
    private static final BigDecimal ZERO = new BigDecimal(new BigInteger("0"), 2);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绩效指标
        BasedataEdit project = (BasedataEdit) this.getControl(KEY_TARGET);
        project.addBeforeF7SelectListener(this);
        // 人员
        UserEdit user = (UserEdit) this.getControl(KEY_USER);
        user.addBeforeF7SelectListener(this);
        OrgEdit dept = (OrgEdit) this.getControl(KEY_DEPT);
        dept.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so each branch acts on a single new
        // value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (KEY_TARGET.equals(propertyName)) {
            if (newValue != null) {
                DynamicObject achieveTarget = (DynamicObject) newValue;
                // Project is always taken from the chosen target's "group", and clearing the
                // target clears project too, so the two never disagree.
                this.getModel().setValue(KEY_PROJECT, achieveTarget.getDynamicObject("group"));
                BigDecimal score = (BigDecimal) this.getModel().getValue("score");
                // 判断加减分值是否在指标分值区间内
                if (score != null && !ZERO.equals(score)) {
                    this.checkScoreZone(achieveTarget, score);
                }
            } else {
                this.getModel().setValue(KEY_PROJECT, null);
            }
        } else if ("score".equals(propertyName)) {
            BigDecimal score = (BigDecimal) newValue;
            if (score != null && !ZERO.equals(score)) {
                // The range check runs only once a target is chosen, because the bounds come from
                // the target.
                DynamicObject achieveTarget = (DynamicObject) this.getModel().getValue(KEY_TARGET);
                if (achieveTarget != null) {
                    this.checkScoreZone(achieveTarget, score);
                }
            }
        } else if (KEY_USER.equals(propertyName)) {
            DynamicObject newUser = (DynamicObject) newValue;
            if (newUser == null) {
                return;
            }
            // The user is reloaded from cache with its department entry rows, because the lookup
            // value does not carry them.
            QFilter qFilter = new QFilter("id", QCP.equals, newUser.getLong("id"));
            QFilter[] qFilters = {qFilter};
            String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
            DynamicObject selectedOrg = (DynamicObject) this.getModel().getValue(KEY_DEPT);
            if (selectedOrg != null) {
                Long userOrgId = selectedOrg.getLong("id");
                // The selected dept is kept only if one of the user's entry rows has a dpt with
                // the same id. For example, a user with entries in depts 10 and 20 and a selected
                // dept of 30 gets dept cleared.
                DynamicObject userOrg = user.getDynamicObjectCollection("entryentity").stream()
                        .filter(deptE -> Objects.equals(userOrgId, deptE.getDynamicObject("dpt").getLong("id"))).findAny().orElse(null);
                if (userOrg == null) {
                    this.getModel().setValue(KEY_DEPT, null);
                }
            }
        }
    }

    /**
     * 判断指标分值是否在区间内
     * @param achieveTarget 指标
     * @param score         分值
     */
    private void checkScoreZone(DynamicObject achieveTarget, BigDecimal score) {
        // Each bound counts only when its flag is set. Both bounds are inclusive, so a score equal
        // to maxscore or minscore passes. With min -5 and max 10, a score of 12 shows the first
        // message and -6 shows the second. The upper check returns early, so at most one
        // notification appears. The value itself is left unchanged.
        boolean hasSetUp = achieveTarget.getBoolean("setup");
        boolean hasSetDown = achieveTarget.getBoolean("setdown");
        BigDecimal maxScore = achieveTarget.getBigDecimal("maxscore");
        BigDecimal minScore = achieveTarget.getBigDecimal("minscore");
        if (hasSetUp && maxScore != null && maxScore.compareTo(score) < 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("“加减分值”"
                    + "应小于“指标分值最大值”。", "ExtraPointsListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        if (hasSetDown && minScore != null && minScore.compareTo(score) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("“加减分值”"
                    + "应大于或等于“指标分值最小值”。", "ExtraPointsListPlugin_2", "ssc-task-formplugin"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locking applies only when the form is opened in EDIT status; new and view modes are not
        // touched.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.EDIT)) {
            String billStatus = (String) this.getModel().getValue("billstatus");
            // In these four bill statuses, all eight editable fields are disabled and the save
            // button is hidden.
            if ("B".equals(billStatus) || "C".equals(billStatus) || "D".equals(billStatus) || "E".equals(billStatus)) {
                this.getView().setEnable(Boolean.FALSE, "org", KEY_USER, "date", KEY_PROJECT, "score", "reason", KEY_DEPT, KEY_TARGET);
                this.getView().setVisible(Boolean.FALSE, "btnsave");
            }

            // The permission check runs only when org is set. Any result other than 1 disables six
            // fields (dept and target stay as they were) and hides bar_save.
            Long userId = RequestContext.get().getCurrUserId();
            DynamicObject ssc = (DynamicObject) this.getModel().getValue("org");
            String appId = this.getView().getFormShowParameter().getAppId();
            if (ssc != null) {
                int hasPermission = PermissionServiceHelper.checkPermission(userId, ssc.getLong("id"), "12", appId, "ssc_extrapoints", "0AQ3YJ2LET+U");
                if (hasPermission != 1) {
                    this.getView().setEnable(Boolean.FALSE, "org", KEY_USER, "date", KEY_PROJECT, "score", "reason");
                    this.getView().setVisible(Boolean.FALSE, "bar_save");
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (KEY_TARGET.equals(name)) {
            ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
            // The target lookup lists only records whose targettype is "2".
            QFilter extraPointTypeFilter = new QFilter("targettype", "=", "2");
            qFilters.add(extraPointTypeFilter);
        } else if (KEY_USER.equals(name)) {
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            //设置是否汇总 true:合并 false:不合并
            listShowParameter.setCustomParam("ismergerows", false);
            // 默认包含下级组织
            listShowParameter.setCustomParam("isIncludeAllSub", true);
            // The close callback id must match the "afterSelectUser" check in closedCallBack,
            // which fills dept from the department row of the chosen user.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "afterSelectUser"));
        } else if (KEY_DEPT.equals(name)) {
            DynamicObject user = (DynamicObject) this.getModel().getValue(KEY_USER);
            // Dept depends on the user's entry rows, so the dept lookup is cancelled with a tip
            // until a user is chosen.
            if (user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“人员”。", "ExtraPointsFormPlugin_0", "ssc-task-formplugin"));
                event.setCancel(Boolean.TRUE);
                return;
            }

            long userId = user.getLong("id");
            String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
            DynamicObject selectedUser = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, new QFilter[]{new QFilter("id", "=", userId)});
            if (selectedUser != null) {
                DynamicObjectCollection deptEntrys = selectedUser.getDynamicObjectCollection("entryentity");
                if (deptEntrys != null && deptEntrys.size() > 0) {
                    // The dpt id of each entry row of the user is collected, and the dept list is
                    // limited to those ids. If the user is not found or has no entries, no filter
                    // is added.
                    List<Long> orgIdList = new ArrayList<>(deptEntrys.size());
                    for (DynamicObject dynamicObject : deptEntrys) {
                        Long deptId = dynamicObject.getDynamicObject("dpt").getLong("id");
                        orgIdList.add(deptId);
                    }

                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "in", orgIdList));
                }
            }

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if ("afterSelectUser".equals(actionId)) {
            // Only the first returned row is used.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                ListSelectedRow selectedRow = returnData.get(0);

                // The entry primary key identifies which department row of the user was picked,
                // while the primary key is the user id.
                Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();
                Long userId = (Long) selectedRow.getPrimaryKeyValue();
                QFilter qFilter = new QFilter("id", QCP.equals, userId);
                QFilter[] qFilters = {qFilter};
                String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
                if (user != null) {
                    this.getModel().setValue(KEY_USER, userId);
                    DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
                    // The dept is set from the entry row whose primary key equals the picked one;
                    // if no row matches, dept is cleared.
                    DynamicObject userOrg = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
                    if (userOrg != null) {
                        this.getModel().setValue(KEY_DEPT, userOrg.getDynamicObject("dpt").getPkValue());
                    } else {
                        this.getModel().setValue(KEY_DEPT, null);
                    }
                }

            }
        }
    }

    /**
     * @Description: 复制单据后事件
     */
    @Override
    public void afterCopyData(EventObject e) {
        IDataModel model = this.getModel();
        Object targetObj = model.getValue(KEY_TARGET);

        // 如果绩效指标有 则需要校验该绩效指标是否失效
        if (Objects.nonNull(targetObj)) {
            DynamicObject target = (DynamicObject) targetObj;
            long id = target.getLong("id");
            // The enable flag is read fresh from ssc_achievetarget by id, not from the copied
            // value, so a target disabled since the source record was made is caught.
            DynamicObject achieveTarget = BusinessDataServiceHelper.loadSingle(id, "ssc_achievetarget", "enable");
            String enable = achieveTarget.getString("enable");
            if (DISABLE.equals(enable)) {
                model.setValue(KEY_TARGET, null);
            }
        }
    }
}
