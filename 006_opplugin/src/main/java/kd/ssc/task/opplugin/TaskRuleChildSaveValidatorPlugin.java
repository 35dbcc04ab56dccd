/*
 * Checks a task rule child before save and reports every problem for a record as a single error.
 * Each record goes through four checks in turn. Priority rows must not give a longer timeliness to
 * a smaller priority value. Rows in the filter, check and level entries must not repeat a name.
 * Exactly one level row must be marked default. Each check returns a buffer or null; the non-null
 * results are joined with " \n\r" and added once at Error level.
 */
package kd.ssc.task.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class TaskRuleChildSaveValidatorPlugin extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setEntityKey("task_taskbill_child");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            // Collects all failing checks, so the user sees them together instead of only the
            // first.
            StringBuilder error = new StringBuilder();
            //优先级高的时效短的情况
            StringBuffer sb0 = validateLevel(extendedDataEntity, null);
            if (sb0 != null) {
                error.append(sb0).append(" \n\r");
            }

            // 执行校验
            StringBuffer sb1 = validatorField(extendedDataEntity, "entryentityfilter", ResManager.loadKDString("满足任务创建的条件","TaskRuleChildSaveValidatorPlugin_0", "ssc-task-opplugin", new Object[0]), null);
            if (sb1 != null) {
                error.append(sb1).append(" \n\r");
            }

            StringBuffer sb2 = validatorField(extendedDataEntity, "entryentitycheck",ResManager.loadKDString( "检查项配置","TaskRuleChildSaveValidatorPlugin_1", "ssc-task-opplugin", new Object[0]), null);
            if (sb2 != null) {
                error.append(sb2).append(" \n\r");
            }

            StringBuffer sb3 = validatorField(extendedDataEntity, "entryentitylevel", ResManager.loadKDString("优先级和时效","TaskRuleChildSaveValidatorPlugin_2", "ssc-task-opplugin", new Object[0]), null);
            if (sb3 != null) {
                error.append(sb3).append(" \n\r");
            }

            StringBuffer sb4 = validatorSystemRecord(extendedDataEntity, "entryentitylevel", ResManager.loadKDString("优先级和时效","TaskRuleChildSaveValidatorPlugin_2", "ssc-task-opplugin", new Object[0]));
            if (sb4 != null) {
                error.append(sb4).append(" \n\r");
            }
            if (error.length() > 0) {
                String errorStr = null;
                // validatorField ends each of its lines with "\n\r", and validate then appends "
                // \n\r". The replacement removes that doubled break, and trim strips the final
                // separator.
                errorStr = error.toString().replace("\n\r \n\r", "").trim();

                addMessage(extendedDataEntity, errorStr, ErrorLevel.Error);
            }
        }
    }

    /**
     * Compares every pair of level rows that have a priority. If row i has a smaller priority
     * value than some later row j but a larger timeliness, row i is reported once, because the
     * break stops at its first conflict. Example: row 1 has priority 1 and timeliness 8, row 2 has
     * priority 2 and timeliness 4; since 1 < 2 and 8 > 4, row 1 is reported. Returns null when
     * nothing is found; the error argument is never read.
     */
    private StringBuffer validateLevel(ExtendedDataEntity dataEntities, StringBuffer error) {

        StringBuffer errorMsg = new StringBuffer();

        DynamicObjectCollection countLevel = (DynamicObjectCollection) dataEntities.getObjectByName("entryentitylevel");
        List<Map<String, Integer>> list = new ArrayList<>();
        for (int i = 0; i < countLevel.size(); i++) {
            Map<String, Integer> map = new HashMap<>();
            DynamicObject priorityObj = countLevel.get(i).getDynamicObject("priority");
            // Rows without a priority are skipped, but seq keeps the original row number i + 1, so
            // messages still name the right row.
            if (priorityObj == null) {
                continue;
            }
            int priorityValue = (int) priorityObj.get("priority");
            BigDecimal timeliness = (BigDecimal) countLevel.get(i).get("timeliness");
            map.put("priorityValue", priorityValue);
						// intValue() drops the decimal part, so a timeliness of 2.9 compares as 2.
						map.put("timeliness", timeliness.intValue());
            map.put("seq", i + 1);
            list.add(map);
        }

        for (int i = 0; i < list.size() - 1; i++) {
            int listPriorityValue = list.get(i).get("priorityValue");
            int listTimeliness = list.get(i).get("timeliness");
            int listSeq = list.get(i).get("seq");

            for (int j = list.size() - 1; j > i; j--) {
                int priorityValueList = list.get(j).get("priorityValue");
                int timelinessList = list.get(j).get("timeliness");

                if (listPriorityValue < priorityValueList && listTimeliness > timelinessList) {
                    errorMsg.append(String.format(ResManager.loadKDString("“优先级和时效”分录第%s行：优先级越高，设置的时效应该越小。", "TaskRuleChildSaveValidatorPlugin_4", "ssc-task-opplugin", new Object[0]), listSeq));
                    break;
                }
            }
        }

        if (errorMsg.length() > 0) {
            return errorMsg;
        }

        return null;
    }


    /**
     * Finds rows in one entry that share a display name. The filter entry uses fieldname; the
     * other two entries use the name of the referenced priority or taskcheck. A missing reference
     * gives an empty string, so two rows without one count as equal. Each group of equal rows adds
     * one line, such as [1, 3] followed by the "rows are the same" text, after the entry title
     * prefix. Returns null when there are no duplicates.
     */
    private StringBuffer validatorField(ExtendedDataEntity dataEntities, String entryName, String entry, StringBuffer errorin) {
        StringBuffer errorInfo = new StringBuffer();
        Map<String, String> map = null;
        StringBuffer errorMsg = null;
        StringBuilder error = new StringBuilder(entry).append(ResManager.loadKDString("分录：", "TaskRuleChildSaveValidatorPlugin_7", "ssc-task-opplugin", new Object[0]));
        HashSet<Integer> seqindex = null;
        boolean iserror = false;
        DynamicObjectCollection count = (DynamicObjectCollection) dataEntities.getObjectByName(entryName);
        List<Map<String, String>> list = new ArrayList<>(10);
        for (int i = 0; i < count.size(); i++) {
            map = new HashMap<>();
            String name = "";
            if ("entryentityfilter".equals(entryName)) {
                name = (String) count.get(i).get("fieldname");
            }else if ("entryentitylevel".equals(entryName)) {
                DynamicObject priorityObj = count.get(i).getDynamicObject("priority");
                if (priorityObj != null) {
                    name = priorityObj.get("name")+"";
                }
            } else if ("entryentitycheck".equals(entryName)) {
                DynamicObject priorityObj = count.get(i).getDynamicObject("taskcheck");
                if (priorityObj != null) {
                    name = priorityObj.get("name")+"";
                }
            }
            String seq = i + 1 + "";
            map.put("name", name);
            map.put("seq", seq);
            list.add(map);
        }

        for (int i = 0; i < list.size() - 1; i++) {
            errorMsg = new StringBuffer();
            seqindex = new HashSet<>();
            // The current row's number starts the set, and each later match adds its own number,
            // so the set ends up holding the whole group.
            seqindex.add(Integer.valueOf(list.get(i).get("seq")));
            for (int j = list.size() - 1; j > i; j--) {//i前面已经判断过了
                String namehead = String.valueOf(list.get(j).get("name"));
                String nametail = String.valueOf(list.get(i).get("name"));

                if (namehead.equals(nametail)) {
                    errorMsg.append(list.get(i).get("name"));
                    seqindex.add(Integer.valueOf(list.get(j).get("seq")));
                    // Removing the matched row stops it from being reported again as the start of
                    // its own group. Because j counts down, the removal does not shift rows still
                    // to be visited.
                    list.remove(j);
                    // Only the set's text survives in the buffer; for example, names A, B, A give
                    // "[1, 3]" when i = 0.
                    errorMsg.delete(0, errorMsg.length());
                    errorMsg.append(seqindex);
                }
            }

            if (errorMsg.length() > 0) {
                error.append(errorMsg).append(ResManager.loadKDString("行相同", "TaskRuleChildSaveValidatorPlugin_8", "ssc-task-opplugin", new Object[0])).append("\n\r");
                iserror = true;
            }
        }

        if (iserror) {
            return errorInfo.append(error);
        }
        return null;
    }
	/**
	 * Counts the entry rows whose isdefault is true and requires exactly one. Zero rows yields the
	 * "no default priority selected" message, and two or more yields the "only one default
	 * priority" message, each after the entry title prefix.
	 */
	private StringBuffer validatorSystemRecord(ExtendedDataEntity dataEntities, String entryName, String entry) {
		StringBuffer error = new StringBuffer(entry).append(ResManager.loadKDString("分录：", "TaskRuleChildSaveValidatorPlugin_7", "ssc-task-opplugin", new Object[0]));
		DynamicObjectCollection objects = (DynamicObjectCollection) dataEntities.getValue(entryName);
		int defaultNum = 0;
		for (DynamicObject obj : objects) {
			boolean isdefault = obj.getBoolean("isdefault");
			if (isdefault) {
				defaultNum++;
			}
		}

		if (defaultNum == 0) {
			error.append(ResManager.loadKDString("未选择默认优先级", "TaskRuleChildSaveValidatorPlugin_20", "ssc-task-opplugin", new Object[0]));
			return error;
		} else if (defaultNum > 1) {
			error.append(ResManager.loadKDString("只能设置一条默认优先级，请检查。", "TaskRuleChildSaveValidatorPlugin_21", "ssc-task-opplugin", new Object[0]));
			return error;
		}
		return null;
	}

}
