/*
 * Rejects on-way rule operations for business bills that are not in the required state, then
 * checks their organisations. A record must have both effective and createtaskmodel equal to "0",
 * which matches the message asking for the shared-center task creation mode and the disabled
 * state. A record that fails this gets that one error and is skipped. Records that pass have their
 * organisation ids checked by two BizBillValidateUtil calls, and each call can add its own
 * message.
 */
package kd.ssc.task.opplugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.ssc.task.util.BizBillValidateUtil;

/**
 * <p>在途业务单据规则校验器。</p>
 */
public class TaskRuleOnWayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            String effective = dyo.getString("effective");
            String createTaskModel = dyo.getString("createtaskmodel");
            if (!"0".equals(effective) || !"0".equals(createTaskModel)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择“任务创建模式”为“共享中心创建任务”且“失效”的业务单据。", "TaskRuleOnWayValidator_1", "ssc-task-opplugin", new Object[0]));
                continue;
            }
            String bindBill = dyo.getString("bindbill_new.id");
            long applyCondId = dyo.getLong("applycond.id");
            long bizBillId = dyo.getLong("id");
            List<Long> bailedOrg = this.getBailedOrg(dyo);
            // A false key means the check failed, and the value holds the text shown to the user;
            // the second check runs either way.
            Map.Entry<Boolean, String> orgUseValidateRe = BizBillValidateUtil
                    .validateOnWayBizBillOrgUsed(bailedOrg, bizBillId, bindBill, applyCondId);
            if (!orgUseValidateRe.getKey()) {
                this.addErrorMessage(dataEntity, orgUseValidateRe.getValue());
            }
            Map.Entry<Boolean, String> useOrgCheckRe = BizBillValidateUtil
                    .checkUseOrgOfOnWayBizBIll(bindBill, bailedOrg);
            if (!useOrgCheckRe.getKey()) {
                this.addErrorMessage(dataEntity, useOrgCheckRe.getValue());
            }
        }
    }

    /**
     * Maps the sscbillorgpar multi-select collection to the list of referenced organisation ids,
     * read through fbasedataid_id.
     */
    private List<Long> getBailedOrg(DynamicObject dyo) {
        return dyo.getDynamicObjectCollection("sscbillorgpar").stream()
                .map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
    }
}
