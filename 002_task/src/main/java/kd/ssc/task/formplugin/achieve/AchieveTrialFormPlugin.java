/*
 * Lets a user trial-compute an indicator's actual value for one assessment object over a date
 * range. Before binding, it narrows the assessment-object type dropdown to the types passed in the
 * custom parameters and fills in defaults. The lookups for the object and the org field are
 * filtered by the indicator's control sets or by the chosen org. Pressing OK runs trial(), which
 * resolves the type, object, org and dates, then writes the computed value into "actualvalue".
 * Choosing a different non-empty org clears the picked object, so the object is always chosen
 * under the current org's filter.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.task.business.achieve.helper.QueryDataHelper;
import kd.ssc.task.business.achieve.indicator.ComputeOverride4Trial;

/**
 * The plugin is its own F7 listener; registerListener attaches it to both "assessobj" and
 * "orgfield", and beforeF7Select tells the two apart by control key.
 */
public class AchieveTrialFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit assessObj = (BasedataEdit) this.getControl("assessobj");
        assessObj.addBeforeF7SelectListener(this);

        BasedataEdit orgField = (BasedataEdit) this.getControl("orgfield");
        orgField.addBeforeF7SelectListener(this);

        // A click on "btnok" is routed to trial() by click().
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        final IDataModel model = this.getModel();
        final FormShowParameter fsp = this.getView().getFormShowParameter();

        // 计算日期最大只能到当前时间
        final DateRangeEdit headFieldEdit = (DateRangeEdit)this.getView().getControl("assessrange");
        // The cap is fixed when the form binds, so a form left open keeps the bind-time limit.
        headFieldEdit.setMaxDate(new Date());

        // 考核对象来源维度控制
        final String itemStr = fsp.getCustomParam("baseData_item");
        // Without "baseData_item" the method returns here, so the dropdown keeps all its items and
        // no default type or org is set.
        if (StringUtils.isEmpty(itemStr)) {
            return;
        }
        // Values are matched as exact strings, so "bos_user,task_workgroup" yields two entries,
        // but a space after a comma would stop the next value from matching.
        final List<String> customItems = Arrays.asList(itemStr.split(","));

        // 设置下拉列表
        final ItemClassTypeEdit selectDimTypeFields =
            (ItemClassTypeEdit) this.getControl("assessobjtype");
        final ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
        final List<ValueMapItem> comboItems = prop.getComboItems();
        final List<ComboItem> items = new ArrayList<>(3);
        // Items keep the property's own order; listed values absent from the property are ignored.
        for (ValueMapItem valueMapItem : comboItems) {
            String value = valueMapItem.getValue();
            if (customItems.contains(value)) {
                ComboItem item = new ComboItem();
                item.setValue(value);
                item.setCaption(valueMapItem.getName());
                items.add(item);
            }
        }
        selectDimTypeFields.setComboItems(items);

        // 设置默认值
        final String defValue = items.get(0).getValue();
        model.setValue("assessobjtype", defValue);
        // getDefOrgId gives 0 when "mainOrg" is absent.
        model.setValue("orgfield", getDefOrgId());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final IDataModel model = this.getModel();

        final BasedataEdit baseData = (BasedataEdit)beforeF7SelectEvent.getSource();
        final String key = baseData.getKey();

        final String assessObjType = (String)model.getValue("assessobjtype");
        // This is 0 when the "indicator" parameter is missing.
        final Long indicatorId = getIndicatorId();

        final ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Filters appended to this list restrict the records the lookup shows.
        final List<QFilter> listFilters = lsp.getListFilterParameter().getQFilters();

        if ("assessobj".equals(key)) {
            final Long orgId = (Long)model.getValue("orgfield_id");
            // An id of 0 is handled the same as null: no org chosen.
            final boolean sscIsEmpty = null == orgId || 0 == orgId;

            if ("bos_user".equals(assessObjType)) {
                lsp.setF7Style(3);

                final Set<Long> userIds;
                // With no org, candidates come from the indicator's control set; with an org, from
                // that org.
                if (sscIsEmpty) {
                    userIds = QueryDataHelper.queryIndicatorCtrlUserSet(indicatorId);
                } else {
                    userIds = QueryDataHelper.querySSCUsers(orgId);
                }

                final QFilter listFilter = new QFilter("id", "in", userIds);
                listFilters.add(listFilter);
            } else if ("task_workgroup".equals(assessObjType)) {
                final Set<Long> workgroupIds;
                if (sscIsEmpty) {
                    workgroupIds = QueryDataHelper.queryIndicatorCtrlWorkgroupSet(indicatorId);
                } else {
                    workgroupIds = QueryDataHelper.queryWorkgroupBySSC(orgId);
                }

                // For workgroups a null set means no filter is added; the user branch has no such
                // check and passes its set straight to the filter.
                if (null == workgroupIds) {
                    return;
                }

                final QFilter listFilter = new QFilter("id", "in", workgroupIds);
                listFilters.add(listFilter);
            }
        } else if ("orgfield".equals(key)) {
            // The org lookup is restricted only when the indicator's control org set is non-null.
            final Set<Long> orgIds = QueryDataHelper.queryIndicatorCtrlOrgSet(indicatorId);
            if (null != orgIds) {
                final QFilter listFilter = new QFilter("id", "in", orgIds);
                listFilters.add(listFilter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        if ("btnok".equals(key)) {
            trial();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        // Only the first change row is read.
        final ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        final String changeProperty = e.getProperty().getName();

        if ("orgfield".equals(changeProperty)) {
            // Clearing the org keeps the chosen object, while picking a new org empties it.
            if (!ObjectUtils.isEmpty(newValue)) {
                model.setValue("assessobj", null);
            }
        }
    }

    /**
     * A non-numeric "mainOrg" makes Long.parseLong throw NumberFormatException.
     */
    private long getDefOrgId() {
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        final String mainOrg = fsp.getCustomParam("mainOrg");

        if (StringUtils.isEmpty(mainOrg)) {
            return 0L;
        }
        return Long.parseLong(mainOrg);
    }

    private long getIndicatorId() {
        final FormShowParameter fsp = this.getView().getFormShowParameter();
        final String indicator = fsp.getCustomParam("indicator");

        if (StringUtils.isEmpty(indicator)) {
            return 0L;
        }
        return Long.parseLong(indicator);
    }

    /**
     * Each missing input (unknown type, missing org or object, missing date) ends the method
     * silently without a message, leaving "actualvalue" unchanged.
     */
    private void trial() {
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();

        final AssessTypeEnum assessObjType = getAssessType();
        if (null == assessObjType) {
            return;
        }

        final Long mainOrgId;
        final Long assessObjId;
        final Long sscId = (Long)model.getValue("orgfield_id");
        final boolean sscIsEmpty = null == sscId || 0 == sscId;
        // For SSC_ORG the org itself is the assessed object, so it is required and no separate
        // main org is passed.
        if (AssessTypeEnum.SSC_ORG == assessObjType) {
            if (sscIsEmpty) {
                return;
            }

            mainOrgId = null;
            assessObjId = sscId;
        } else {
            final DynamicObject assessObj = (DynamicObject)model.getValue("assessobj");
            if (null == assessObj) {
                return;
            }

            // For users and workgroups the org is optional and only scopes the computation as
            // mainOrgId; it is null when unset.
            mainOrgId = sscIsEmpty ? null : sscId;
            assessObjId = assessObj.getLong("id");
        }

        Date startDate = (Date)model.getValue("startdate");
        Date endDate = (Date)model.getValue("enddate");
        if (null == startDate || null == endDate) {
            return;
        }

        // The end date is pushed to 23:59:59 of its own day so the whole last day falls in range;
        // for example, an end date at 00:00 becomes 23:59:59 of that day. Milliseconds are left as
        // they were.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        endDate = calendar.getTime();

        try {
            final ComputeOverride4Trial actualCompute = new ComputeOverride4Trial(mainOrgId,
                getIndicatorId(), startDate, endDate);
            final Map<Long, BigDecimal> indicatorActualValue =
                actualCompute.batchComputeIndicatorActualValue(assessObjType.getValue(),
                    Collections.singleton(assessObjId));
            // The result map is keyed by object id; if it lacks this id, null is written.
            model.setValue("actualvalue", indicatorActualValue.get(assessObjId));

            view.showSuccessNotification(ResManager.loadKDString("指标试算成功。",
                "AchieveTrialFormPlugin_1", "ssc-task-formplugin"));
        } catch (Exception ex) {
            view.showMessage(ResManager.loadKDString("指标试算出错",
                "AchieveTrialFormPlugin_0", "ssc-task-formplugin"),
                ex.getMessage(), MessageTypes.Default);
        }
    }

    /**
     * Maps the dropdown's entity type to an AssessTypeEnum; unknown strings give null, which
     * trial() treats as nothing to compute. A null type string makes the switch throw
     * NullPointerException.
     */
    private AssessTypeEnum getAssessType() {
        String entityType = (String)this.getModel().getValue("assessobjtype");
        AssessTypeEnum result;
        switch (entityType) {
            case "bos_org":
                result = AssessTypeEnum.SSC_ORG;
                break;
            case "bos_user":
                result = AssessTypeEnum.USER;
                break;
            case "task_workgroup":
                result = AssessTypeEnum.WORK_GROUP;
                break;
            default:
                result = null;
        }
        return result;
    }
}
