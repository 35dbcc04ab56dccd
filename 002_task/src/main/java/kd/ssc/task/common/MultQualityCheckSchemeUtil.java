/*
 * Draws a random sample of completed tasks for each bill entry of a quality-check scheme and turns
 * them into quality-check tasks. Already-extracted task ids are fetched once per run, and the
 * scheme's task condition is built once and shared by all entries, while each entry adds its own
 * bill condition. Counts from all entries are summed, and the dispatcher step runs only when at
 * least one task was created.
 */
package kd.ssc.task.common;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;

/**
 * 多选业务单据的质检方案抽检：按方案的每一行业务单据（taskbillentry），从已审核通过、未被抽检的任务历史中
 * 按抽检数量（samplenum）或抽检比例（scale，%）随机抽取，生成质检任务；
 * 行上的单据条件（conditionjson）过滤业务单据，方案上的任务条件（taskbillcondiontionjson）过滤任务
 */
public class MultQualityCheckSchemeUtil {

    private static final Log log = LogFactory.getLog(MultQualityCheckSchemeUtil.class);

    private static final String HISTORY_ENTITY = "task_taskhistory";

    private static final String SELECT_FIELDS = "id,billid,billnumber,sysbillid,bizdata_tag,subject,billtype,orgid,sscid,"
            + "creator,source,innermsg,apprevalmessage,tasklevelid,createruleid,imageok,flagmsg,imageuploadtime,coefficient,"
            + "multistate,level,extenderp,autoprocess,auditor,assignid,procinstid,personid";

    private static final SecureRandom RAND = new SecureRandom();

    /**
     * @param checkScheme 质检方案
     * @param entities    样本库
     * @return 生成的质检任务数
     */
    public static int excuteQualityCheckTask(DynamicObject checkScheme, DynamicObject[] entities) {
        int sum = 0;
        DynamicObjectCollection billEntries = checkScheme.getDynamicObjectCollection("taskbillentry");
        // 允许重复抽检时只排除本方案抽过的任务，否则排除所有方案抽过的任务
        Long schemeId = checkScheme.getBoolean("isrepeatsample") ? checkScheme.getLong("id") : null;
        Set<Long> extractedTaskIds = QualityCheckSchemeUtil.getExtractedTaskByOtherSchemes(schemeId);
        FilterObject taskFilter = getFilterObject(HISTORY_ENTITY, checkScheme.getString("taskbillcondiontionjson"));
        for (DynamicObject billEntry : billEntries) {
            // The entry's bill form id, used both to match the task's bill type and as the entity
            // for the bill condition.
            String formNumber = billEntry.getString("multaskbill.id");
            QFilter filter = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
            filter.and(new QFilter("qualitysamplelibrary", "=", 0L));
            filter.and(new QFilter("state", "=", TaskStateEnum.AUDIT_PASSED.getValue()));
            filter.and(new QFilter("sscid", "=", checkScheme.getLong("ssccenter.id")));
            filter.and(new QFilter("billtype.bindbill.id", "=", formNumber));
            // An empty set of extracted ids adds no not-in clause.
            if (!extractedTaskIds.isEmpty()) {
                filter.and(new QFilter("id", "not in", extractedTaskIds));
            }
            if (taskFilter != null && taskFilter.getQFilter() != null) {
                filter.and(taskFilter.getQFilter());
            }
            DynamicObjectCollection tasks = QueryServiceHelper.query(HISTORY_ENTITY, SELECT_FIELDS, filter.toArray());
            // 单据表中存在且满足单据条件的任务才可抽检
            FilterObject billFilter = getFilterObject(formNumber, billEntry.getString("conditionjson"));
            List<DynamicObject> validTasks = QualityCheckSchemeUtil.getNextValidTaskSet(tasks, billFilter, formNumber);
            int sampleNum = billEntry.getInt("samplenum");
            // A samplenum above 0 takes precedence; otherwise scale is a percentage of the valid
            // tasks with integer division, so 7 tasks at scale 30 give 210 / 100 = 2.
            int needCount = sampleNum > 0 ? sampleNum : validTasks.size() * billEntry.getInt("scale") / 100;
            // The count is capped at the number of valid tasks, so samplenum 10 with 4 valid tasks
            // samples 4.
            needCount = Math.min(needCount, validTasks.size());
            log.info(String.format("质检方案%s，单据%s：可抽检任务%s条，抽检%s条", checkScheme.getPkValue(), formNumber,
                    validTasks.size(), needCount));
            // When nothing is to be drawn, whether from no valid tasks or from a small percentage,
            // the entry is skipped and no tasks are created.
            if (needCount <= 0) {
                continue;
            }
            // Shuffling a copy leaves validTasks in query order, and taking the first needCount of
            // the shuffled copy draws that many distinct tasks at random.
            List<DynamicObject> candidates = new ArrayList<>(validTasks);
            Collections.shuffle(candidates, RAND);
            sum += QualityCheckSchemeUtil.createQualityCheckTask(entities, checkScheme, candidates.subList(0, needCount));
        }
        // The dispatcher step runs once for the whole scheme, and only after at least one task was
        // created.
        if (sum > 0) {
            QualityCheckSchemeUtil.handleDispatcherTask(checkScheme, entities);
        }
        return sum;
    }

    /**
     * 过滤条件json解析为实体上的过滤对象；无条件时返回null
     */
    private static FilterObject getFilterObject(String entityNumber, String conditionJson) {
        // A blank condition gives null, and the task-condition check in excuteQualityCheckTask
        // skips a null.
        if (StringUtils.isBlank(conditionJson)) {
            return null;
        }
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        // The filter is built against the metadata of the given entity: the history entity for
        // task conditions and the bill form for bill conditions.
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition, true);
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject();
    }
}
