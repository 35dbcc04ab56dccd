/*
 * Replaces the default hyperlink behaviour of the evaluation detail list. A click on billno loads
 * the detail record's bill id, bill type name and bound entity number and opens som_billevaluate
 * in a new tab in evaluated status, so BillEvaluateFormPlugin takes its read-only path.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.satisfactionevaluation.EvaluateStatusEnum;

/**
 * 满意度评价明细表插件
 *
 */
public class EvaluateDetailListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The cancel is set for every hyperlink field, so links on fields other than billno open
        // nothing.
        super.billListHyperLinkClick(args);
        // 先取消默认打开单据页面
        args.setCancel(true);
        // 点击字段
        String fielldName = args.getHyperLinkClickEvent().getFieldName();
        // 点击字段是单据编码billno
        if (StringUtils.equals(fielldName, "billno")) {
            ListSelectedRow selectRow = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
            // The list's primary key must be a Long for this cast to succeed.
            Long selectId = (Long) selectRow.getPrimaryKeyValue();
            DynamicObject row = BusinessDataServiceHelper.loadSingle(selectId, "som_evaluatedetail",
                "billid,billtype.name,billtype.bindbill_new.number");
            this.showBillEvaluate(row, selectRow.getBillNo());
        }
    }

    private void showBillEvaluate(DynamicObject row, String billNo) {
        Map<String, Object> paramMap = new HashMap<>(4);
        // The bill id is passed as a String because BillEvaluateFormPlugin reads it with
        // Long.parseLong.
        String billId = row.getString("billid");
        String billTypeName = row.getString("billtype.name");
        String entityNumber = row.getString("billtype.bindbill_new.number");
        paramMap.put("billId", billId);
        paramMap.put("billTypeName", billTypeName);
        paramMap.put("entityNumber", entityNumber);
        paramMap.put("billNo", billNo);
        paramMap.put("evaluateStatus", EvaluateStatusEnum.EVALUATED_STATE.getStatus());

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("som_billevaluate");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParams(paramMap);
        this.getView().showForm(parameter);
    }
}
