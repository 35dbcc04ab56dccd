/*
 * Validates distribution rules when they are saved. For each rule, the problems are collected into
 * one message and reported once. The checks cover: a number already used by another rule of the
 * same centre, no business bills in entryentity, and user-group rows in entryentity1 missing a
 * group or an organisation range.
 */
package kd.ssc.task.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分配规则保存校验：编码在共享中心内唯一；至少一个业务单据；每个用户组分录须有用户组和组织范围
 */
public class DisRuleSaveValidator extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds this validator to the distribution rule entity.
        this.setEntityKey("task_disrule");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject rule = dataEntity.getDataEntity();
            // Messages are appended so that one rule can report several problems together.
            StringBuilder errorMsg = new StringBuilder();
            String number = rule.getString("number");
            // A blank number is not checked for uniqueness.
            if (StringUtils.isNotBlank(number)) {
                // Excluding the rule's own id keeps a re-save of an existing rule from matching
                // itself. A new rule has id 0 and matches nothing.
                QFilter[] filters = {new QFilter("number", "=", number),
                        new QFilter("ssccenter", "=", rule.getLong("ssccenter.id")),
                        new QFilter("id", "!=", rule.getLong("id"))};
                if (QueryServiceHelper.exists("task_disrule", filters)) {
                    errorMsg.append(String.format(ResManager.loadKDString("编码“%s”已存在。",
                            "DisRuleSaveValidator_0", "ssc-task-opplugin"), number));
                }
            }
            DynamicObjectCollection billTypes = rule.getDynamicObjectCollection("entryentity");
            if (billTypes == null || billTypes.isEmpty()) {
                errorMsg.append(ResManager.loadKDString("请至少添加一个业务单据。",
                        "DisRuleSaveValidator_1", "ssc-task-opplugin"));
            }
            DynamicObjectCollection groups = rule.getDynamicObjectCollection("entryentity1");
            // Rows are reported 1-based, e.g. the first row appears as "row 1".
            for (int i = 0; groups != null && i < groups.size(); i++) {
                DynamicObject group = groups.get(i);
                if (group.get("usergroup") == null) {
                    errorMsg.append(String.format(ResManager.loadKDString("用户组与组织配置第%s行：用户组不能为空。",
                            "DisRuleSaveValidator_2", "ssc-task-opplugin"), i + 1));
                }
                Object orgRange = group.get("orgrange");
                // The range may be null or an empty multi-value collection; both fail.
                if (orgRange == null || (orgRange instanceof DynamicObjectCollection && ((DynamicObjectCollection) orgRange).isEmpty())) {
                    errorMsg.append(String.format(ResManager.loadKDString("用户组与组织配置第%s行：组织范围不能为空。",
                            "DisRuleSaveValidator_3", "ssc-task-opplugin"), i + 1));
                }
            }
            // A rule with no problems gets no message.
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}
