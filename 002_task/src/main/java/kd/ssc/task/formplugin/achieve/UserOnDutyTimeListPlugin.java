/*
 * List logic for user on-duty time records. preOpenForm runs a license check for this list before
 * it opens, and the filter area is switched to common filters. The filters form a chain of sscid,
 * then workgroup, then groupid. A search prunes conditions that sit below the field just changed,
 * and the workgroup and groupid lookups in the filter area are limited to the current
 * organization, with groupid further limited to groups of the chosen workgroups. A successful
 * "recount" opens ssc_usertimeselect as a modal, and the list refreshes when it closes.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.business.achieve.helper.QueryDataHelper;
import kd.ssc.task.util.SscLicenseUtil;

public class UserOnDutyTimeListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        SscLicenseUtil.checkGroupLicense5_0(e, "ssc_userondutytime");
    }
    /**
     * 方法描述： 高级过滤条件改为普通条件
     **/
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(Boolean.FALSE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click events from the "_toolbar_" toolbar are routed to this plugin.
        addItemClickListeners("_toolbar_");

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey  = afterDoOperationEventArgs.getOperateKey();

        if ("recount".equals(operateKey) && operationResult.isSuccess()) {
            // The callback id "ssc_userondutytime" is matched, ignoring case, in closedCallBack,
            // which refreshes the list with updateView.
            CloseCallBack closeCallBack = new CloseCallBack(this, "ssc_userondutytime");
            this.showForm("ssc_usertimeselect", closeCallBack, ShowType.Modal);

        }
    }




    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        IFormView view = this.getView();
        if ("ssc_userondutytime".equalsIgnoreCase(evt.getActionId())) {
            view.updateView();
        }
    }

    /**
     * 方法描述：查询过滤器改写查询与重置过滤器事件
     **/
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // The first FieldName of the current common filter is the field the user just changed.
            String curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            //根据curFieldName判断是否带过滤条件
            if ("sscid.id".equals(curFieldName)) {
                // Changing sscid removes both the workgroup and groupid conditions, and changing
                // workgroup removes only groupid. A condition chosen under the old parent
                // therefore does not keep narrowing the results.
                List<Map<String, List<Object>>> customFilters = args.getFilterValues().get("customfilter");
                customFilters.removeIf(t -> t.get("FieldName").get(0).equals("workgroup.id"));
                customFilters.removeIf(t -> t.get("FieldName").get(0).equals("groupid.id"));
            } else if ("workgroup.id".equals(curFieldName)) {
                List<Map<String, List<Object>>> customFilters = args.getFilterValues().get("customfilter");
                customFilters.removeIf(t -> t.get("FieldName").get(0).equals("groupid.id"));
            }
        }
        // filterContainerAfterSearchClick is called only after the custom filters have been
        // pruned, so it sees the reduced list.
        super.filterContainerAfterSearchClick(args);
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        IListView listView = (IListView) this.getView();
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // The first selected main organization is the one used. Both the workgroup and groupid
        // lookups, by id or name, are limited to records whose createorg is that organization.
        Long sscId = sscIds.get(0);

        if (sscId != null) {
            String fieldName = args.getFieldName();
            if ("groupid.id".equals(fieldName) || "groupid.name".equals(fieldName)) {
                args.addCustomQFilter(new QFilter("createorg", QCP.equals, sscId));

            } else if ("workgroup.id".equals(fieldName) || "workgroup.name".equals(fieldName)) {
                args.addCustomQFilter(new QFilter("createorg", QCP.equals, sscId));

            }

        }
    }

    /**
     * 方法描述 取普通过滤区域F7预置数据
     **/
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        FilterColumnSetFilterEvent args2 = (FilterColumnSetFilterEvent) args;
        if ("workgroup.name".equals(fieldName)) {
            // The first sscid.name value holds an organization id as text and is parsed to a Long;
            // for example "123" gives createorg.id = 123.
            List<Object> sscIds = args2.getCommonFilterValue("sscid.name");
            String curSSCId = sscIds.get(0).toString();
            args.addCustomQFilter(new QFilter("createorg.id", QCP.equals, Long.valueOf(curSSCId)));
        } else if ("groupid.name".equals(fieldName)) {
            List<Object> sscIds = args2.getCommonFilterValue("sscid.name");
            String curSSCId = sscIds.get(0).toString();
            args.addCustomQFilter(new QFilter("createorg.id", QCP.equals, Long.valueOf(curSSCId)));
            List<Object> workGroups = args2.getCommonFilterValue("workgroup.name");
            // The groupid list is narrowed further only when a workgroup is chosen and its first
            // value is not empty. The workgroup values are parsed to ids and QueryDataHelper maps
            // them to user group ids. An empty result adds no id filter, so only the organization
            // filter applies.
            if(workGroups!=null && workGroups.size()>0 && !ObjectUtils.isEmpty(workGroups.get(0))){
                List<Long> workgroupIds = workGroups.stream().map(d-> Long.parseLong(d.toString())).collect(Collectors.toList());
                List<Long> userGroupsId = QueryDataHelper.getUserGroupByWorkgroup(workgroupIds);

                if(userGroupsId.size()>0){
                    args.addCustomQFilter(new QFilter("id", QCP.in, userGroupsId));
                }
            }

        }

    }
    private void showForm(String formId, CloseCallBack closeCallBack, ShowType showType) {
        // The same map supplies the formId when the parameter is built and is also passed as its
        // custom parameters. The close callback is attached only when one is given.
        Map<String, Object> map = new HashMap();
        map.put("formId", formId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(showType);
        showParameter.setCustomParams(map);
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(showParameter);
    }
}
