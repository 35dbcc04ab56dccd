/*
 * Validates each bill before its delegated organizations are synchronized. The organizations come
 * from the bill's service center delegation, not from the bill itself. Effective "2" bills get the
 * on-way organization check plus a use-organization check, "1" bills get the normal check, and any
 * other value is skipped. Each failure message is attached to its own bill.
 */
package kd.ssc.task.opplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.util.BizBillValidateUtil;

/**
 * <p>校验此单据是否可以同步受委托组织：1.生效；2.保存并生效
 *
 */
public class BizBillSynOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            long bizBillId = dyo.getLong("id");
            long sscId = dyo.getLong("ssccenter.id");
            String bindBill = dyo.getString("bindbill_new.number");
            long applyCondId = dyo.getLong("applycond.id");
            // Queried once per bill, so several bills of the same center repeat the same query.
            List<Long> bailedOrganization = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscId, false);
            String effectiveStatus = dyo.getString("effective");

            Map.Entry<Boolean, String> validateResult;
            if("2".equals(effectiveStatus)){
                // 保存并生效的执行针对保存并生效的组织校验
                validateResult = BizBillValidateUtil.validateOnWayBizBillOrgUsed(bailedOrganization, bizBillId, bindBill, applyCondId);
                // 如果校验结果为false，将该错误信息直接返回
                Map.Entry<Boolean, String> useOrgCheckRe = BizBillValidateUtil.checkUseOrgOfOnWayBizBIll(bindBill, bailedOrganization);
                if(!useOrgCheckRe.getKey()){
                    this.addErrorMessage(dataEntity, useOrgCheckRe.getValue());
                }
            }else if("1".equals(effectiveStatus)){
                // 生效的执行正常的校验
                validateResult = BizBillValidateUtil.validateOrgUsed(bailedOrganization, bizBillId, bindBill, applyCondId);
            }else{
                // Any other effective value, including null, adds no message for this bill.
                continue;
            }

            // 如果校验结果为false，将该错误信息直接返回
            if(!validateResult.getKey()){
                this.addErrorMessage(dataEntity, validateResult.getValue());
            }
        }
    }
}
