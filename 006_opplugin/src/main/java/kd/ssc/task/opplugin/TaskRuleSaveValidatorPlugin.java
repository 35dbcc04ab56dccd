/*
 * Checks task bill rules before save and reports all problems for each bill in one error message.
 * For each bill it checks five things: the number and name must be unique within the same shared
 * service center; the field mapping entry must not repeat a field; that entry must contain both
 * the organization and applicant rows; a source bill must be set; and the source bill must be
 * within the custom task pool source bills of the chosen classification group. Each check adds
 * text ending in a newline, and validate drops the final newline before adding the message.
 */
package kd.ssc.task.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskFieldConfigEnum;
import kd.ssc.task.business.helper.TaskBillClassifyHelper;

public class TaskRuleSaveValidatorPlugin extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        this.setEntityKey("task_taskbill");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject dyo = dataEntity.getDataEntity();
            long id = dyo.getLong("id");
            String number = dyo.getString("number");
            String name = dyo.getString("name") + "";
            long sscId = dyo.getLong("ssccenter_id");
            //新增
            if (id == 0) {
                if (getList("number", number, sscId)) {
                    errorMsg.append(ResManager.loadKDString("编号已存在。", "TaskRuleSaveValidatorPlugin_0", "ssc-task-opplugin", new Object[]{})).append('\n');
                }
                if (getList("name", name, sscId)) {
                    errorMsg.append(ResManager.loadKDString("名称已存在。", "TaskRuleSaveValidatorPlugin_1", "ssc-task-opplugin", new Object[]{})).append('\n');
                }
            }
            //修改
            else {
                if (getListSave("number", number, id, sscId)) {
                    errorMsg.append(ResManager.loadKDString("编号已存在。", "TaskRuleSaveValidatorPlugin_0", "ssc-task-opplugin", new Object[]{})).append('\n');
                }
                if (getListSave("name", name, id, sscId)) {
                    errorMsg.append(ResManager.loadKDString("名称已存在。", "TaskRuleSaveValidatorPlugin_1", "ssc-task-opplugin", new Object[]{})).append('\n');
                }
            }
            //判断分录行是否存在相同
            String entryField = validatorField(dataEntity, "entryentityfield", ResManager.loadKDString("字段映射", "TaskRuleChildSaveValidatorPlugin_13", "ssc-task-opplugin", new Object[]{}));
            // validatorField returns an empty string when no rows repeat, so only a real message
            // is appended here.
            if (StringUtils.isNotBlank(entryField)) {
                errorMsg.append(entryField).append('\n');
            }
            //判断分录是否存在默认分录：组织、申请人
            String entryOrgField = validatorSystemRecord(dataEntity, "entryentityfield", ResManager.loadKDString("字段映射", "TaskRuleChildSaveValidatorPlugin_13", "ssc-task-opplugin", new Object[]{}));
            if (StringUtils.isNotBlank(entryOrgField)) {
                errorMsg.append(entryOrgField).append('\n');
            }

            //校验来源单据是否在所选业务单据分类的自定义任务池来源单据范围内
            DynamicObject bindBill_new = dyo.getDynamicObject("bindbill_new");
            // A missing source bill is reported on its own, because the classification check below
            // needs the source bill number.
            if (bindBill_new == null) {
                errorMsg.append(ResManager.loadKDString("“来源单据”不能为空。", "TaskRuleChildSaveValidatorPlugin_22", "ssc-task-opplugin", new Object[]{})).append('\n');
            } else {
                String bindBill = bindBill_new.getString("number");
                DynamicObject group = dyo.getDynamicObject("group");
                Long groupId = group.getLong("id");
                // validateBindBill gets the source bill number and the group id and decides
                // whether the bill is in the group's source bill range; false adds the range
                // message.
                boolean validate = TaskBillClassifyHelper.validateBindBill(bindBill, groupId);
                if (!validate) {
                    String msg = ResManager.loadKDString("业务单据的来源单据，未在所选业务单据分类的自定义任务池来源单据范围内。", "TaskRuleSaveValidatorPlugin_8", "ssc-task-opplugin", new Object[]{});
                    errorMsg.append(msg).append('\n');
                }
            }
            // Every appended part ends in a newline, so deleting the last character leaves the
            // lines separated with no trailing break. A bill with no problems gets no message.
            if (errorMsg.length() > 0) {
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }

    }


    /**
     * Finds entry rows that map the same field and returns the entry label, the 分录： prefix and the
     * 1-based row number set followed by 行相同, or an empty string when nothing repeats. Rows in
     * entryentityfield are compared by fieldconfiguration and rows in entryentity by task type id.
     * Rows of any other entry all get an empty name.
     */
    private String validatorField(ExtendedDataEntity extendedDataEntity, String entryName, String entry) {
        Map<String, String> map = null;
        StringBuilder errorMsg = null;
        StringBuilder error = new StringBuilder(entry).append(ResManager.loadKDString("分录：", "TaskRuleChildSaveValidatorPlugin_7", "ssc-task-opplugin", new Object[]{}));
        HashSet<Integer> seqindex = null;
        boolean iserror = false;
        DynamicObjectCollection count = extendedDataEntity.getDataEntity().getDynamicObjectCollection(entryName);
        List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
        for (int i = 0; i < count.size(); i++) {
            map = new HashMap<String, String>();
            String name = "";
            if ("entryentityfield".equals(entryName)) {
                name = (String) count.get(i).get("fieldconfiguration");
            } else if ("entryentity".equals(entryName)) {
                name = count.get(i).getString("tasktype.id");
            }
            String seq = i + 1 + "";
            map.put("name", name);
            map.put("seq", seq);
            list.add(map);
        }
        // list.size() is read again on each pass because matched rows are removed. Each later copy
        // of row i is therefore reported once, with row i, and never starts a group of its own.
        // Example: fields A, B, A, A in rows 1 to 4. At i = 0, rows 4 and 3 match and are removed,
        // giving the set 1, 3, 4. The list then holds only rows 1 and 2, and the loop ends.
        for (int i = 0; i < list.size() - 1; i++) {
            errorMsg = new StringBuilder();
            seqindex = new HashSet<Integer>();
            seqindex.add(Integer.valueOf(list.get(i).get("seq")));
            // Scanning j downward lets list.remove(j) drop a match without shifting the positions
            // still to be visited.
            for (int j = list.size() - 1; j > i; j--) {
                // String.valueOf turns a null field into the text null, so rows with no field set
                // compare equal to each other.
                String namehead = String.valueOf(list.get(j).get("name"));
                String nametail = String.valueOf(list.get(i).get("name"));
                if (namehead.equals(nametail)) {
                    errorMsg.append(list.get(i).get("name"));
                    seqindex.add(Integer.valueOf(list.get(j).get("seq")));
                    list.remove(j);
                    errorMsg.delete(0, errorMsg.length());
                    errorMsg.append(seqindex);
                }
            }
            // Each duplicate group is appended directly after the previous one, with no separator.
            if (errorMsg.length() > 0) {
                error.append(errorMsg).append(ResManager.loadKDString("行相同", "TaskRuleChildSaveValidatorPlugin_8", "ssc-task-opplugin", new Object[]{}));
                iserror = true;
            }
        }
        if (iserror) {
            return error.toString();
        }
        return "";
    }

    /**
     * Returns an error when the field mapping entry lacks the row for the organization key or the
     * applicant key from TaskFieldConfigEnum. If both are missing, one message names both. Any
     * other entry name always gives an empty string.
     */
    private String validatorSystemRecord(ExtendedDataEntity extendedDataEntity, String entryName, String entry) {
        StringBuilder error = new StringBuilder(entry).append(ResManager.loadKDString("分录：", "TaskRuleChildSaveValidatorPlugin_7", "ssc-task-opplugin", new Object[]{}));
        DynamicObjectCollection objects = extendedDataEntity.getDataEntity().getDynamicObjectCollection(entryName);
        Set<String> containsName = new HashSet<>();
        for (DynamicObject obj : objects) {
            String name = "";
            if ("entryentityfield".equals(entryName)) {
                name = (String) obj.get("fieldconfiguration");
            }
            containsName.add(name);
        }
        if ("entryentityfield".equals(entryName)) {
            boolean hasOrg = containsName.contains(TaskFieldConfigEnum.ORG.getFieldKey());
            boolean hasApplier = containsName.contains(TaskFieldConfigEnum.APPLIER.getFieldKey());
            if (!hasOrg && !hasApplier) {
                error.append(ResManager.loadKDString("缺少系统默认分录，即任务池显示字段为“组织”、“申请人”的分录。", "TaskRuleChildSaveValidatorPlugin_16", "ssc-task-opplugin", new Object[]{}));
                return error.toString();
            } else if (!hasOrg) {
                error.append(ResManager.loadKDString("缺少系统默认分录，即任务池显示字段为“组织”的分录。", "TaskRuleChildSaveValidatorPlugin_12", "ssc-task-opplugin", new Object[]{}));
                return error.toString();
            } else if (!hasApplier) {
                error.append(ResManager.loadKDString("缺少系统默认分录，即任务池显示字段为[申请人]的分录。", "TaskRuleChildSaveValidatorPlugin_15", "ssc-task-opplugin", new Object[]{}));
                return error.toString();
            }
        }
        return "";
    }

    /**
     * For a stored bill, returns true if another task_taskbill in the same shared service center,
     * with a different id, has the same value in the given field.
     */
    private boolean getListSave(String filtername, String isexist, Long id, long sscId) {
        QFilter filterid = new QFilter("id", "!=", id);
        QFilter filter = new QFilter(filtername, "=", isexist);
        QFilter sscQFilter = new QFilter("ssccenter", "=", sscId);
        QFilter[] filters = {filter, filterid, sscQFilter};
        return QueryServiceHelper.exists("task_taskbill", filters);
    }

    /**
     * The same lookup for a new bill, which has no id to leave out.
     */
    public boolean getList(String filtername, String isexist, long sscId) {
        QFilter filter = new QFilter(filtername, "=", isexist);
        QFilter sscQFilter = new QFilter("ssccenter", "=", sscId);
        QFilter[] filters = {filter, sscQFilter};
        return QueryServiceHelper.exists("task_taskbill", filters);
    }

}
