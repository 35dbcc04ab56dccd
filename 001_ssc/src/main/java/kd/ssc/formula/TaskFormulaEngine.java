/*
 * Decides whether one bill satisfies a filter rule given as JSON. The rule's fields are split into
 * head fields (plain fields of the bill entity, plus "key.id" for reference fields) and body
 * fields. If the rule passes canFastMach, head-only rules are evaluated by the formula engine on
 * head values queried for the bill. Head-plus-body rules first run a formula pre-check on a
 * rewritten rule and then, only if it passes, a database exists query. All other rules go straight
 * to that exists query. Every method is static and shares no state apart from the logger.
 */
package kd.ssc.formula;

import java.util.ArrayList;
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
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.util.TaskOwningSysUtil;

/**
 * @ClassName TaskFormulaEngine
 * @Description 利用公式引擎提高运算速度
 */
public class TaskFormulaEngine {
    private static final Log log = LogFactory.getLog(TaskFormulaEngine.class);

    /**
     * 尝试通过公式引擎快速匹配流程引擎
     *
     * @param billId     单据id
     * @param filterjson 过滤规则
     * @param billEntity 单据类型
     * @return true 符合规则  false  不符合规则  快速匹配过程中产生的异常  也统一返回true
     */
    public static boolean fastMatchByEngine(String billId, String filterjson, String billEntity) {
        // Passes a null erpNumber; TaskOwningSysUtil.getBillIdQFilter decides how that builds the
        // bill id filter.
        return fastMatchByEngine(billId, filterjson, billEntity, null);
    }

    /**
     * Only fastMatchWithBody turns exceptions into true; on the head-only and direct-query paths,
     * query or formula exceptions reach the caller.
     */
    public static boolean fastMatchByEngine(String billId, String filterjson, String billEntity, String erpNumber) {
        boolean result = false;
        FilterObject filterObject = FormulaEngineServiceHelper.getBillFilterObject(billEntity, filterjson);
        Map<String, FilterField> filterFieldMap = FormulaEngineServiceHelper.getAllFilterFields(filterObject);
        Map<String, Set<String>> filterFieldGroupMap = groupFields(billEntity, filterFieldMap);
        Set<String> heads = filterFieldGroupMap.get("head");
        boolean containsHead = heads != null && !heads.isEmpty();
        Set<String> bodys = filterFieldGroupMap.get("body");
        boolean containsBody = bodys != null && !bodys.isEmpty();
        // Body-only rules are refused inside canFastMach, so the fast branch below only ever sees
        // head-only or head-plus-body rules.
        boolean canFastMatch = canFastMach(filterObject, heads, bodys);
        //公式引擎可以快速校验的
        if (canFastMatch && (containsHead || containsBody)) {
            if (!containsBody && containsHead) {
                result = fastMatchOnlyHead(billId, billEntity, filterObject, filterFieldGroupMap, erpNumber);
            }
            // The formula result here is only a pre-check, because body values in the rewritten
            // rule come from the rule itself. True, including true caused by an exception, is
            // confirmed with the real query. False returns false without querying.
            if(containsHead && containsBody) {
                result = fastMatchWithBody(billId, billEntity, filterjson, erpNumber);
                if(result){
                    QFilter filter = filterObject.getQFilter();
                    result = directQuery(billEntity, filter, billId, erpNumber);
                }
            }
        } else {
            // This path also takes rules that have no fields; directQuery accepts a null filter.
            QFilter filter = filterObject.getQFilter();
            result=directQuery(billEntity,filter,billId,erpNumber);
        }
        return result;
    }

    /**
     * Returns false at the first refused row, so a rule is fast-matchable only when every row
     * clears both checks below.
     */
    private static boolean canFastMach(FilterObject filterObject, Set<String> heads, Set<String> bodys) {
        boolean containsHead = heads != null && !heads.isEmpty();
        boolean containsBody = bodys != null && !bodys.isEmpty();
        if (containsBody && !containsHead) {
            return false;
        }
        //规则中不含有时间控件，和引用关系!
        List<FilterRow> filterRows = filterObject.getFilterRows();
        for (FilterRow row : filterRows) {
            //时间控件
            int cmpGroupId = row.getCompareType().getGroupId();
            // These two compare groups are refused for head and body rows alike.
            if (6 == cmpGroupId || 9 == cmpGroupId) {
                return false;
            }
            //引用关系
            // Compare ids "37" and "9" are refused only on body fields. Head rows using them can
            // still be fast-matched.
            if (null != bodys && bodys.contains(row.getFilterField().getFullFieldName())) {
                String cmpId = row.getCompareType().getId();
                if ("37".equals(cmpId) || "9".equals(cmpId)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the rule JSON again, rewrites its body rows, fills head values from the database and
     * body values from the rule, and evaluates the first generated script. Any exception is logged
     * with the raw rule and counted as a match.
     */
    private static boolean fastMatchWithBody(String billId, String billEntity, String filterjson, String erpNumber) {
        boolean result;
        try {
            FilterObject oldObj = FormulaEngineServiceHelper.getBillFilterObject(billEntity,filterjson);
            FilterObject newObj = rebuildFilterObj(billEntity, oldObj, filterjson);
            //构造数据map
            Map<String, Object> value = constructMapContainsBody(billId,billEntity,newObj, erpNumber);
            //将规则转换成表达式
            FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
            String[] filterScripts = scriptBuilder.buildFilterScript(newObj);
            String filterScript = filterScripts[0];
            log.info("单据id："+  billId +" 转换后规则："+filterScript);
            //利用公式执行引擎判断
            result = (boolean) FormulaEngine.execExcelFormula(filterScript, value);
        } catch (Exception e) {
            log.error("单据id："+  billId +" 转换前规则："+filterjson+"异常信息："+e.getMessage(),e);
            result = true;
        }
        return result;
    }

    /**
     * @description: 构建新的过滤规则
     *               单据体字段统一使用比较符 cp，并使用该字段首次出现时的值
     */
    private static FilterObject rebuildFilterObj(String billEntity, FilterObject oldObj, String filterJson){
        String cp  = "67";

        FilterCondition oldFc = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        List<SimpleFilterRow> oldSimpRows = oldFc.getFilterRow();
        Map<String, List<FilterValue>> oldFieldMap = new HashMap<>();
        Set<String> bodyFields = new HashSet<>();
        List<SimpleFilterRow> newSimpRows = new ArrayList<>(16);
        List<FilterRow> filterRows = oldObj.getFilterRows();
        for(FilterRow row : filterRows){
            FilterField rowField = row.getFilterField();

            // Body fields are everything except plain head fields. They are recorded by
            // getFieldName and later matched against SimpleFilterRow.getFieldName.
            if(billEntity.equals(rowField.getEntityKey()) && rowField.getFieldName().equals(rowField.getFullFieldName())){
                continue;
            }
            bodyFields.add(rowField.getFieldName());
        }
        for(SimpleFilterRow row : oldSimpRows){
            //遍历过程中改变row的compareType和 value
            String fieldName = row.getFieldName();
            if(bodyFields.contains(fieldName)){
                List<FilterValue> value = row.getValue();
                if(!oldFieldMap.containsKey(fieldName)){
                    oldFieldMap.put(fieldName,value);
                }else {
                    value = oldFieldMap.get(fieldName);
                }
                // These rows belong to the FilterCondition parsed from JSON just above, so
                // changing them does not alter oldObj.
                row.setCompareType(cp);
                row.setValue(value);
            }
            newSimpRows.add(row);
        }
        FilterCondition newFc = new FilterCondition();
        newFc.setFilterRow(newSimpRows);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, newFc);
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject();
    }

    /**
     * @description: 构造公式计算所需的数据：单据头字段查询数据库，其它字段取规则中的值
     * @param billId
     * @param billEntity
     * @param newObj
     * @param erpNumber
     * @return Map
     */
    private static Map<String, Object> constructMapContainsBody(String billId, String billEntity, FilterObject newObj, String erpNumber) {
        Map<String, Object> valueMap = new HashMap<>(16);
        Map<String, FilterField> fieldMap = newObj.getAllFilterFields();
        Set<String> headFiledSet = new HashSet<>();
        for(Map.Entry<String, FilterField> fieldEntry : fieldMap.entrySet()){
            FilterField field = fieldEntry.getValue();
            String fieldName = field.getFieldName();
            if(field.getEntityKey().equals(billEntity) && field.getFieldName().equals(field.getFullFieldName())) {
                headFiledSet.add(fieldName);
                //引用类字段 -> XXX.id
                if(StringUtils.isNotEmpty(field.getRefEntityId())) {
                    String fieldId = field.getSrcFieldKey() + ".id";
                    headFiledSet.add(fieldId);
                }
            }
        }
        //构造selectfield
        String selectField = getSelectFields(billId,headFiledSet);
        QFilter qFilter = TaskOwningSysUtil.getBillIdQFilter(erpNumber, billId);
        // If no row is returned, dyo is null and the loop below throws; fastMatchWithBody then
        // counts the bill as a match.
        DynamicObject dyo = QueryServiceHelper.queryOne(billEntity, selectField, qFilter.toArray());
        for(String field : headFiledSet){
            valueMap.put(field,dyo.get(field));
        }
        for(FilterRow row : newObj.getFilterRows()){
            String fildName = row.getFilterField().getFieldName();
            if(!headFiledSet.contains(fildName)){
                // Each body variable takes the first value of its rewritten row, cast to String. A
                // non-string value or an empty value list throws and is likewise counted as a
                // match by the caller.
                String fieldValue = (String)row.getValue().get(0);
                valueMap.put(fildName, fieldValue);
            }
        }
        return valueMap;
    }

    /**
     * 页面过滤器只有单据头
     *
     * @param billId
     * @param billEntity
     * @param filterObject
     * @param filterFieldGroupMap
     * @param erpNumber
     * @return
     */
    private static boolean fastMatchOnlyHead(String billId, String billEntity, FilterObject filterObject, Map<String, Set<String>> filterFieldGroupMap, String erpNumber) {
        //构造selectField
        String selectFields = getSelectFields(billId, filterFieldGroupMap.get("head"));
        //构造数据查询domain
        QFilter qFilter = TaskOwningSysUtil.getBillIdQFilter(erpNumber, billId);
        //查询数据库
        DynamicObject dyo = QueryServiceHelper.queryOne(billEntity, selectFields, qFilter.toArray());
        //构造数据map
        Map<String,Object> value = constructMapOnlyHead(dyo, filterFieldGroupMap);
        //构造计算公式
        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        // The script comes from the original, unrewritten FilterObject, and only its first entry
        // is used. Nothing is caught on this path.
        String[] filterScripts = scriptBuilder.buildFilterScript(filterObject);
        String filterScript = filterScripts[0];

        //利用公式执行引擎判断
        return (boolean) FormulaEngine.execExcelFormula(filterScript, value);
    }

    /**
     * @description: 直接查询单据  效率低
     * @param  billEntity
     * @param  filter
     * @param  billId
     * @return boolean
     */
    private static boolean directQuery(String billEntity, QFilter filter, String billId, String erpNumber) {
        log.info("直接查表，billid："+billId);
        QFilter idFilters = TaskOwningSysUtil.getBillIdQFilter(erpNumber, billId);
        // The id filter narrows the rule filter to this one bill, so exists answers whether this
        // bill satisfies the rule. A rule without conditions has no filter; the bill then only has
        // to exist.
        QFilter billFilter = filter == null ? idFilters : filter.and(idFilters);
        return QueryServiceHelper.exists(billEntity, billFilter.toArray());
    }

    /**
     * 构建只有单据头的数据
     *
     * @param dyo
     * @param filterFieldGroupMap
     * @return
     */
    private static Map<String, Object> constructMapOnlyHead(DynamicObject dyo, Map<String, Set<String>> filterFieldGroupMap) {
        // The keys include the "key.id" entries that groupFields added for reference fields;
        // getSelectFields queried the same set. A null dyo throws here.
        Map<String, Object> valueMap = new HashMap<>(16);
        Set<String> fields = filterFieldGroupMap.get("head");
        for (String s : fields) {
            valueMap.put(s, dyo.get(s));
        }
        return valueMap;
    }

    //根据单据头字段生成查询字段
    private static String getSelectFields(String billId, Set<String> filterHeadFieldSet) {
        // The result always starts with id, and the last comma is cut off. Example: {a, b.id}
        // gives "id,a,b.id" in the set's iteration order; an empty set gives "id".
        StringBuilder sb = new StringBuilder();
        sb.append("id,");
        for (String s : filterHeadFieldSet) {
            sb.append(s);
            sb.append(",");
        }
        String s = sb.toString();
        s= s.substring(0, s.length()-1);
        log.info("单据id："+billId + "查询字段：" + s);
        return s;
    }

    /**
     * 根据单据类型将字段分组
     *
     * @param filterFieldMap
     * @return
     */
    private static Map<String, Set<String>> groupFields(String bill, Map<String, FilterField> filterFieldMap) {
        // Head fields are stored by field name and body fields by full field name. Null or empty
        // input returns an empty map, so callers get null for both groups.
        Map<String, Set<String>> groupMap = new HashMap<>();
        if (filterFieldMap == null || filterFieldMap.isEmpty()) {
            return groupMap;
        }
        for (Map.Entry<String, FilterField> field : filterFieldMap.entrySet()) {
            FilterField value = field.getValue();
            if (value.getEntityKey().equals(bill) && value.getFieldName().equals(
                    value.getFullFieldName())) {
                Set<String> set = groupMap.computeIfAbsent("head", k -> new HashSet<>());
                set.add(value.getFieldName());
                //引用类字段
                if (value.getRefEntityId() != null) {
                    set.add(value.getSrcFieldKey() + ".id");
                }
            } else {
                Set<String> set = groupMap.computeIfAbsent("body", k -> new HashSet<>());
                set.add(value.getFullFieldName());
            }
        }
        return groupMap;
    }

}
