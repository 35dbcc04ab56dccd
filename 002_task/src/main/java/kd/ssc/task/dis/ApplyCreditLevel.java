/*
 * Decides whether a task's applicant, taken as the task creator, passes a rule's credit-level
 * filter. prepareData must run first: it gathers the creators of the constructor's tasks and
 * caches each one's credit level name from task_creditfiles. match then parses the JSON filter
 * and, when it has rows, evaluates it as an Excel-style formula against the cached name. Without
 * prepareData, or for an applicant with no credit file, any filter that has rows fails.
 */
package kd.ssc.task.dis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Matches the credit level of a task's applicant against the credit-level filter of a rule's bill
 * entry. prepareData loads the credit levels of all the tasks' applicants once.
 */
public class ApplyCreditLevel {

    private static final Log log = LogFactory.getLog(ApplyCreditLevel.class);

    /**
     * Tasks whose creators prepareData loads. match only finds levels for creators of these tasks.
     */
    private DynamicObject[] unDisTaskcol;

    // 申请人ID - 信用等级名称
    private Map<Long, String> userCreditLevelMap = new HashMap<>();

    public ApplyCreditLevel(DynamicObject[] unDisTaskcol) {
        this.unDisTaskcol = unDisTaskcol;
    }

    public void prepareData() {
        // Reset on each call so the cache reflects only the current load.
        userCreditLevelMap = new HashMap<>();
        Set<Long> creators = new HashSet<>();
        if (unDisTaskcol != null) {
            for (DynamicObject task : unDisTaskcol) {
                creators.add(task.getLong("creator.id"));
            }
        }
        if (creators.isEmpty()) {
            return;
        }
        // 'D' is the excluded credit file status
        QFilter[] qFilters = new QFilter[]{new QFilter("user", "in", creators), new QFilter("status", "!=", 'D')};
        DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles", "user.id,creditlevel.name", qFilters);
        for (DynamicObject creditFile : creditFiles) {
            // putIfAbsent keeps the first file returned for a user when several exist.
            userCreditLevelMap.putIfAbsent(creditFile.getLong("user.id"), creditFile.getString("creditlevel.name"));
        }
    }

    /**
     * An empty filter, or one without rows, matches; otherwise the applicant needs a credit level
     * that the filter accepts.
     */
    @SuppressWarnings("unchecked")
    public boolean match(DynamicObject task, String applyCreditFilter) {
        if (StringUtils.isEmpty(applyCreditFilter)) {
            return true;
        }
        // The filter is parsed twice: here as a plain map to check filterRow, and again in
        // getCreExpFormula as a FilterCondition.
        Map<String, Object> filters = (Map<String, Object>) SerializationUtils.fromJsonString(applyCreditFilter, HashMap.class);
        Object filterRow = filters.get("filterRow");
        if (filterRow == null || ((List<Object>) filterRow).isEmpty()) {
            return true;
        }
        String creLevelName = userCreditLevelMap.get(task.getLong("creator.id"));
        if (StringUtils.isEmpty(creLevelName)) {
            log.info("ApplyCreditLevel: no credit level of applicant " + task.getLong("creator.id"));
            return false;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("applycreditlevel.name", creLevelName);
        // Defaults to "false", so a formula error ends as no match.
        Object result = "false";
        try {
            result = FormulaEngine.execExcelFormula(getCreExpFormula(applyCreditFilter), map);
        } catch (FormulaException e) {
            log.error("ApplyCreditLevel: credit level filter failed: " + applyCreditFilter, e);
        }
        // Compared as text, so either a Boolean true or the string "true" counts as a match.
        return "true".equals(String.valueOf(result));
    }

    private static String getCreExpFormula(String applyCreditFilter) {
        FilterCondition fc = SerializationUtils.fromJsonString(applyCreditFilter, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_disrulef7creditlevel");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
        filterBuilder.buildFilter(false);
        FilterObject filterObject = filterBuilder.getFilterObject();
        if (filterObject == null) {
            // A filter that builds no filter object becomes "1 = 2", which always fails.
            return "1 = 2";
        }
        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        // match supplies the credit level name under applycreditlevel.name, so the script built
        // here is evaluated with that value bound.
        return scriptBuilder.buildFilterScript(filterObject)[0];
    }
}
