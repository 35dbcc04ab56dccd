/*
 * Checks business bills that need a voucher when they are saved. It gathers the child records of
 * the bill's entry rows and fails the bill if more than one of them has isvoucherhandler set.
 */
package kd.ssc.task.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单据保存校验：需要凭证时，只能有一个分录开启“共享处理人为凭证制证人”
 */
public class VoucherHandlerValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds this validator to the business bill entity.
        this.setEntityKey("task_taskbill");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            // Bills that need no voucher are not checked.
            if (!dyo.getBoolean("isneedvoucher")) {
                continue;
            }
            // The flag is kept on the child records (task_taskbill_child) of the entry rows.
            DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
            List<Long> childPkIds = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                childPkIds.add(entry.getLong("childpkid"));
            }
            // A bill without entry rows has nothing to check.
            if (childPkIds.isEmpty()) {
                continue;
            }
            // The flag is read from the stored child records, so it reflects what is saved in
            // them, not edits still on the entry rows.
            QFilter[] filters = {new QFilter("id", "in", childPkIds), new QFilter("isvoucherhandler", "=", Boolean.TRUE)};
            DynamicObjectCollection handlers = QueryServiceHelper.query("task_taskbill_child", "id,isvoucherhandler", filters);
            // Zero or one flagged child passes; two or more fail.
            if (handlers.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("每个业务单据只能开启一个“共享处理人为凭证制证人”参数。",
                        "VoucherHandlerValidator_0", "ssc-task-opplugin"));
            }
        }
    }
}
