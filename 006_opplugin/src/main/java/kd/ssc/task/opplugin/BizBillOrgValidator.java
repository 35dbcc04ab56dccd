/*
 * Checks, for each bill in the batch, whether the organizations in its sscbillorgpar entries may
 * be used, and attaches any failure message to that bill. The checks themselves are done by
 * BizBillValidateUtil. For a save, the bill's effective value picks the check: "0" and unknown
 * values are skipped. For any other operation the normal check always runs. A bill with effective
 * "2" also gets a use-organization check, so one bill can receive two errors.
 */
package kd.ssc.task.opplugin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.ssc.task.util.BizBillValidateUtil;

/**
 * <p>校验此单据是否可以执行当前操作：1.生效；2.保存并生效
 *
 */
public class BizBillOrgValidator extends AbstractValidator {
    /**
     * 判断是否是保存操作
     */
    private static final String SAVEOP = "save";

    @Override
    public void validate(){
        // Read once before the loop because the operation key is the same for every bill.
        boolean isSaveOp = SAVEOP.equals(this.getOperateKey());

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            long bizBillId = dyo.getLong("id");
            String bindBill = dyo.getString("bindbill_new.number");
            long applyCondId = dyo.getLong("applycond.id");
            // getBailedOrg maps each sscbillorgpar row to its fbasedataid_id, keeping row order
            // and duplicates; no rows gives an empty list. It is built before the branch, so
            // skipped bills build it too.
            List<Long> bailedOrg = this.getBailedOrg(dyo);
            String effectiveStatus = dyo.getString("effective");
            Map.Entry<Boolean, String> validateResult;
            // The "1" branch below tests effectiveStatus, which is read from the same effective
            // field, so it behaves the same as testing effective.
            if(isSaveOp) {
                // 如果是保存操作，要根据页面上生效字段的值再做判断
                String effective = dyo.getString("effective");
                if("0".equals(effective)){
                    // 不生效的要跳过校验
                    continue;
                }else if("2".equals(effective)){
                    // 保存并生效的，执行针对保存并生效的组织校验
                    validateResult = BizBillValidateUtil
                            .validateOnWayBizBillOrgUsed(bailedOrg, bizBillId, bindBill, applyCondId);
                    // 如果校验结果为false，将该错误信息直接返回
                    Map.Entry<Boolean, String> useOrgCheckRe = BizBillValidateUtil.checkUseOrgOfOnWayBizBIll(bindBill, bailedOrg);
                    // This message is added on its own; the validateResult check at the end still
                    // runs, so a "2" bill can get both messages.
                    if(!useOrgCheckRe.getKey()){
                        this.addErrorMessage(dataEntity, useOrgCheckRe.getValue());
                    }
                }else if("1".equals(effectiveStatus)){
                    // 生效的执行正常的校验
                    validateResult = BizBillValidateUtil.validateOrgUsed(bailedOrg, bizBillId, bindBill, applyCondId);
                }else{
                    // 其余情况跳过校验
                    continue;
                }
            }else{
                // 非保存操作，直接执行正常的校验
                validateResult = BizBillValidateUtil.validateOrgUsed(bailedOrg, bizBillId, bindBill, applyCondId);
            }

            // 如果校验结果为false，将该错误信息直接返回
            if(!validateResult.getKey()){
                this.addErrorMessage(dataEntity, validateResult.getValue());
            }
        }
    }

    /**
     * <p>getBailedOrg:获取组织
     * @param dyo 传入的动态对象实体
     * @return List<Long>           所传入实体中某一条单据里的组织
     */
    private List<Long> getBailedOrg(DynamicObject dyo){
        // 从传入实体中获取指定业务单据的组织
        return dyo
                .getDynamicObjectCollection("sscbillorgpar")
                .stream()
                .map(d -> d.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
    }
}
