/*
 * Synchronizes delegated organizations onto business bills. Before the operation, an inline
 * validator reports a message on every bill when the service center has no delegation
 * relationship. BizBillSynOrgValidator then checks each bill's effective status and organizations.
 * After the transaction, each bill becomes a SynBailedOrgDTO, and the list goes to
 * OrganizationSynchronizeUtil.synBailedOrganizationWithoutValidate.
 */
package kd.ssc.task.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.dto.SynBailedOrgDTO;
import kd.ssc.task.util.OrganizationSynchronizeUtil;

/**
 *@description 业务受委托组织同步插件
 */
public class BizBillSynOrgPlugin extends AbstractOperationServicePlugIn {

    /**
     * Assigned only in afterExecuteOperationTransaction; null until then.
     */
    private List<SynBailedOrgDTO> dataList;

    /**
     * onPreparePropertys:
     *@description    准备需要的业务字段
     *
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ssccenter");
        fieldKeys.add("bindbill");
        fieldKeys.add("bindbill_new");
        fieldKeys.add("applycond");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // 同步没有组织的校验
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The service center is read from the first bill only. The result is applied to
                // every bill, so all bills in one batch are judged by the first bill's center.
                long sscid = dataEntities[0].getDataEntity().getLong("ssccenter.id");

                // 查询该共享中心委托关系中的组织
                List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(sscid, true);

                // 组织个数为0，说明委托关系未设置
                if(orgIds.isEmpty()){
                    // An empty list means no organizations are delegated to the center. The same
                    // message is attached to every bill in the batch, not only the first.
                    String errMsg = ResManager.loadKDString("共享中心委托关系未设置，同步失败。","BizBillSynOrgPlugin_0",
                            "ssc-task-opplugin",new Object[0]);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        this.addMessage(dataEntity, errMsg);
                    }
                }
            }
        });

        // 检查业务单据是否能够进行同步受委托组织的操作
        e.getValidators().add(new BizBillSynOrgValidator());
    }

    /**
     * afterExecuteOperationTransaction:
     *@description    操作完成后，同步业务单据的受委托组织
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Built from the entities the finished operation hands back, one DTO per bill.
        this.dataList = trans(e.getDataEntities());
        OrganizationSynchronizeUtil util = new OrganizationSynchronizeUtil(this.dataList);
        util.synBailedOrganizationWithoutValidate();
    }

    /**
     * trans:
     *@description    将操作的单据数据实体转为同步用的数据对象
     *
     */
    private List<SynBailedOrgDTO> trans(DynamicObject[] dataEntities) {
        // Presized to the batch; DTOs keep the order of the bills.
        List<SynBailedOrgDTO> bizData = new ArrayList<>(dataEntities.length);
        for (DynamicObject dyo : dataEntities) {
            SynBailedOrgDTO dto = new SynBailedOrgDTO();
            dto.setBizBillId(dyo.getLong("id"));
            // ssccenter, bindbill_new and applycond are loaded through onPreparePropertys, which
            // is why these paths can be read here.
            dto.setSscid(dyo.getLong("ssccenter.id"));
            dto.setBindBill(dyo.getString("bindbill_new.number"));
            dto.setAppCondId(dyo.getLong("applycond.id"));
            bizData.add(dto);
        }
        return bizData;
    }
}
