/*
 * Validates shared work bill definitions on save. The bill number must match NUMBER_PATTERN and be
 * unique in the validator's own entity, and each panel row in entryentity must have a valid number
 * that occurs once within the bill. A bad or duplicate bill number ends that record's checks with
 * one error; panel problems are gathered and reported together as one error.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 共享工单保存校验：编码合法且不重复，面板编码合法且在工单内不重复（编码即生成的单据及面板的标识）
 */
public class WorkBillDefineValidator extends AbstractValidator {

    /**
     * The first character must be a letter, followed by letters, digits or underscores; "a_1"
     * passes, while "1a" and "a-b" fail.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject workBill = dataEntity.getDataEntity();
            String number = workBill.getString("number");
            if (StringUtils.isEmpty(number) || !NUMBER_PATTERN.matcher(number).matches()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("工单编码不合法，请采用英文字母、数字和下划线命名。",
                        "WorkBillDefineValidator_0", "ssc-task-opplugin"));
                continue;
            }
            QFilter[] filters = {new QFilter("number", "=", number), new QFilter("id", "!=", workBill.getLong("id"))};
            // getEntityKey is the entity this validator runs on, so the uniqueness query follows
            // whichever form it is bound to; the id filter leaves the record itself out.
            if (QueryServiceHelper.exists(this.getEntityKey(), filters)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("工单编码“%s”已存在。",
                        "WorkBillDefineValidator_1", "ssc-task-opplugin"), number));
                continue;
            }
            Set<String> panelNumbers = new HashSet<>();
            StringBuilder errorMsg = new StringBuilder();
            // Rows marked "2" are skipped before any number is collected, so another row may reuse
            // the number of such a panel.
            for (DynamicObject panel : workBill.getDynamicObjectCollection("entryentity")) {
                // Panels marked "2" are being removed and are not generated.
                if ("2".equals(panel.getString("pcheckmeta"))) {
                    continue;
                }
                String panelNumber = panel.getString("number");
                // An invalid number never enters the set, so two identical invalid numbers each
                // get the invalid message, not the duplicate one.
                if (StringUtils.isEmpty(panelNumber) || !NUMBER_PATTERN.matcher(panelNumber).matches()) {
                    errorMsg.append(String.format(ResManager.loadKDString("面板编码“%s”不合法，请采用英文字母、数字和下划线命名。",
                            "WorkBillDefineValidator_2", "ssc-task-opplugin"), panelNumber));
                } else if (!panelNumbers.add(panelNumber)) {
                    errorMsg.append(String.format(ResManager.loadKDString("面板编码“%s”重复。",
                            "WorkBillDefineValidator_3", "ssc-task-opplugin"), panelNumber));
                }
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}
