/*
 * Validates decision items of task_decisionitem on save. Number and name must be present and
 * unique within the creating organization, and decisionvalue must not be empty. The
 * CommonValidateUtil calls append their messages to a shared buffer instead of reporting them.
 * After the three checks, the buffer becomes one error for that item.
 */
package kd.ssc.task.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.ssc.task.util.CommonValidateUtil;

/**
 * 决断因子保存操作校验
 */
public class DecisionItemSaveValidator extends AbstractValidator {
    private static final String ENTITY_DECISIONITEM = "task_decisionitem";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds the validator to task_decisionitem; the same key is passed to the uniqueness
        // checks below.
        this.setEntityKey(ENTITY_DECISIONITEM);
    }

    @Override
    public void validate() {
        StringBuffer errorMsg = new StringBuffer();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A null primary key becomes 0. Otherwise the key is parsed from its string form, so a
            // non-numeric key would throw NumberFormatException.
            Long id = dataEntity.getBillPkId()==null ? 0L : Long.parseLong(dataEntity.getBillPkId()+""); // 获取ID
            String name = dataEntity.getValue("name")==null ? null : dataEntity.getValue("name").toString(); // 获取名称
            String number = dataEntity.getValue("number")==null ? null : dataEntity.getValue("number").toString(); // 获取编号
            // createorg is the scope for the uniqueness checks; when it is empty, the scope id
            // stays 0.
            Object objSSCCenter = dataEntity.getValue("createorg");
            Long ssccenter = 0L;
            if (objSSCCenter != null) {
                DynamicObject dySSCCenter = (DynamicObject)objSSCCenter;
                ssccenter = dySSCCenter.getLong("id"); // 获取组织
            }

            // 校验“编号”
            CommonValidateUtil.validatePropertyIfExisted(dataEntity, ENTITY_DECISIONITEM, id, "number",
                    number, "createorg", ssccenter,
                    ResManager.loadKDString("编号不能为空；","DecisionItemSaveValidator_0",
                    "ssc-task-opplugin",new Object[0]),
                    ResManager.loadKDString("该编号已存在；","DecisionItemSaveValidator_1",
                    "ssc-task-opplugin",new Object[0]),errorMsg);

            // 校验“名称”
            CommonValidateUtil.validatePropertyIfExisted(dataEntity, ENTITY_DECISIONITEM, id, "name",
                    name, "createorg", ssccenter,
                    ResManager.loadKDString("名称不能为空；","DecisionItemSaveValidator_2",
                    "ssc-task-opplugin",new Object[0]),
                    ResManager.loadKDString("该名称已存在；","DecisionItemSaveValidator_3",
                    "ssc-task-opplugin",new Object[0]),errorMsg);

            // 校验“值”
            CommonValidateUtil.nullValidateAndTip(dataEntity, "decisionvalue",
                    ResManager.loadKDString("值不能为空","DecisionItemSaveValidator_4",
                    "ssc-task-opplugin",new Object[0]),errorMsg);

            // 拼接错误消息 有错则显示
            if (errorMsg.length() > 0) {
                // All messages except the value message end with a full-width semicolon;
                // replaceEnding receives the combined text of every failed check for this item.
                this.addMessage(dataEntity, CommonValidateUtil.replaceEnding(errorMsg.toString()), ErrorLevel.Error);
                // Reset after reporting so messages never carry over to the next item; an empty
                // buffer needs no reset.
                errorMsg = new StringBuffer();
            }
        }
    }
}
