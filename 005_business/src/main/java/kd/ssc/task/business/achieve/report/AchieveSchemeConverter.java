/*
 * Turns an achievement assessment scheme into unsaved evaluation documents, one per assessed
 * object, and fills each indicator line with its computed actual value. The constructor rejects a
 * null scheme, then prepareData reads the scheme's assessment type. From that type it picks the
 * assessed-object collection and the evaluation field that points at the object.
 * buildEvaluationData calls computeIndicatorActualValue once, which returns a map from indicator
 * id to a map from object id to value. It then copies the scheme's indicator lines into each new
 * document, looking values up in that map. The dates are copied onto each document and passed to
 * every indicator computation.
 */
package kd.ssc.task.business.achieve.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.IndicatorTypeEnum;
import kd.ssc.task.business.achieve.indicator.CompIndicatorActualCompute;

/**
 * 1.解析评价方案，转化成评价数据，待保存 2.计算评价方案中指标的实际值
 *
 */
@SuppressWarnings("unused")
public class AchieveSchemeConverter {

    private static final Log LOGGER = LogFactory.getLog(AchieveSchemeConverter.class);
    private static final String LOG_PREFIX = "-- ssc AchieveSchemeConverter --";
    // 评价方案
    private final DynamicObject scheme;
    private final Date startDate;
    private final Date endDate;
    /**
     * The assessment type, object field key and assessed-object collection are set once, in
     * prepareData, during construction.
     */
    private String assessType;
    private String assessObjFiledKey;
    private DynamicObjectCollection assessObjects;

    public AchieveSchemeConverter(DynamicObject scheme, Date startDate, Date endDate) {
        // A missing scheme fails immediately, so every later method can read scheme without a null
        // check.
        if (scheme == null) {
            ErrorCode code = new ErrorCode("fi.ssc.schemeDataError",
                    ResManager.loadKDString("绩效方案评价对象类型错误：绩效评价方案不存在。",
                            "AchieveSchemeConverter_0", "ssc-task-business"));
            throw new KDException(code);
        }
        this.scheme = scheme;
        this.startDate = startDate;
        this.endDate = endDate;
        // This must run last in the constructor, because every public method depends on the fields
        // it sets.
        this.prepareData();
    }

    /**
     * Builds one new document per assessed object, each with one line per scheme indicator row.
     * The result is null when there are no assessed objects. Nothing is saved here.
     */
    public List<DynamicObject> buildEvaluationData() {
        if ((assessObjects == null) || (assessObjects.size() < 1)) {
            return null;
        }
        List<DynamicObject> result = new ArrayList<>();
        // 提交人id
        long currUserId = RequestContext.get().getCurrUserId();
        // 所属中心
        Object ssc = scheme.get("sscid");
        String sscId = scheme.getString("sscid.id");

        Object assessPlanId = scheme.get("id");// 评价方案id
        Object assessPeriod = scheme.get("assessperiod");// 评价周期
        // SSC_ORG objects are the center records themselves and carry their own id. Other types
        // are rows whose base-data reference is fbasedataid.
        boolean isSSCType = AssessTypeEnum.SSC_ORG.getValue().equals(assessType);

        // 方案指标分录
        DynamicObjectCollection schemeIndicEntry = scheme.getDynamicObjectCollection("entryentity_po");
        // 方案中所有指标的实际值
        Map<Long, Map<Long, BigDecimal>> indicatorActualValues = this.computeIndicatorActualValue();

        for (DynamicObject assessObject : assessObjects) {
            DynamicObject newAchEva = BusinessDataServiceHelper.newDynamicObject("ssc_achieveevalute");
            // 编号
            newAchEva.set("number", CodeRuleServiceHelper.getNumber("ssc_achieveevalute", newAchEva, sscId));
            // 所属中心
            newAchEva.set("sscid", ssc);
            // 评价方案
            newAchEva.set("assessplanid", assessPlanId);
            // 评价周期
            newAchEva.set("assessperiod", assessPeriod);
            // 评价维度
            newAchEva.set("assessdimension", assessType);
            // 提交人
            newAchEva.set("applicant", currUserId);

            // 评价对象id
            Long assessObjId;
            // 设置评价对象
            if (isSSCType) {
                // For SSC_ORG no object field is set, because sscid was already written above.
                assessObjId = assessObject.getLong("id");
                newAchEva.set("assessname", assessObject.get("name"));
            } else {
                // assessObjFiledKey names the document field that stores the object, for example
                // assessuserid for users or workgroup for work groups.
                assessObjId = assessObject.getLong("fbasedataid.id");
                newAchEva.set(assessObjFiledKey, assessObjId);
                newAchEva.set("assessname", assessObject.get("fbasedataid.name"));
                
                //如果生成的是人员的绩效单据，将人员的部门带入到单据中
                if("2".equals(assessType)){
                	//提交人
                	newAchEva.set("applicant", assessObjId);
                    //部门
                    long userMainOrgId = UserServiceHelper.getUserMainOrgId(assessObjId);
                    newAchEva.set("dept", userMainOrgId);
                }
            }
            // 设置评价周期的开始和结束时间
            newAchEva.set("periodstart", startDate);
            newAchEva.set("periodend", endDate);
            newAchEva.set("createtime", new Date());
            newAchEva.set("creator", currUserId);
            newAchEva.set("enable", "1");// “启用”：1 ; “禁用”：0
            newAchEva.set("status", "A");// 暂存

            DynamicObjectCollection evaluationEntry = newAchEva.getDynamicObjectCollection("entryentity_po");

            // Scheme lines are copied field by field. The description is stored in
            // scoringstandard.
            for (DynamicObject row : schemeIndicEntry) {
                // 评价分录添加一条记录
                DynamicObject addNew = evaluationEntry.addNew();
                // 绩效指标
                addNew.set("poachieveid", row.get("poachieveid"));
                // 指标类型
                addNew.set("potargettype", row.get("potargettype"));
                // 计量单位
                addNew.set("pounitid", row.get("pounitid"));
                // 定量标准
                addNew.set("postandard", row.get("postandard"));
                addNew.set("potarget", row.get("potarget"));
                // 权重
                addNew.set("poweight", row.get("poweight"));
                // 评分标准
                addNew.set("scoringstandard", row.get("podescription"));
                // 获取指标的实际值 指标可能为空，元素不含有该指标时也为空。
                Long indicatorId = row.getLong("poachieveid.id");
                // Null results when the indicator is subjective, when it was not computed, or when
                // the inner map has no entry for this object.
                BigDecimal actualValue = indicatorActualValues.get(indicatorId) == null ? null
                        : indicatorActualValues.get(indicatorId).get(assessObjId);
                // 实际值
                addNew.set("poactual", actualValue);
            }
            result.add(newAchEva);
        }

        return result;
    }

    /**
     * 计算分录中指标的实际值,返回Map（指标id，map（评价对象id，实际值））
     *
     * @return map（指标id，map（评价对象id，实际值））
     */
    public Map<Long, Map<Long, BigDecimal>> computeIndicatorActualValue() {
        // Keyed by indicator id. Each value maps object ids to actual values, or is null for a
        // subjective indicator.
        Map<Long, Map<Long, BigDecimal>> indicatorActualValues = new HashMap<>();
        // 方案指标分录
        DynamicObjectCollection schemeIndicEntry = scheme.getDynamicObjectCollection("entryentity_po");
        // 指标id 集合
        Set<Long> indicatorIds = schemeIndicEntry.stream().map(i -> i.getLong("poachieveid.id"))
                .collect(Collectors.toSet());
        // Only indicators that appear in the scheme's lines are loaded, and only with the fields
        // listed below.
        QFilter idFilter = new QFilter("id", "in", indicatorIds);
        String selectFields = "id,number,targettype,ruleexpjson_tag,maxscore,minscore,setup,setdown";
        DynamicObjectCollection indicators = QueryServiceHelper.query("ssc_achievetarget", selectFields,
                idFilter.toArray());
        // 评价对象id
        Set<Long> assessObjIds;
        // 设置评价对象
        if (AssessTypeEnum.SSC_ORG.getValue().equals(assessType)) {
            // These ids must match the ones used in buildEvaluationData, so that values can be
            // looked up per object.
            assessObjIds = assessObjects.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        } else {
            assessObjIds = assessObjects.stream().map(a -> a.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        // Factor values one indicator computes are handed to the next through
        // set/getCompedFactors, so shared factors are not computed again. The first indicator
        // starts with null.
        Map<Long, Map<String, Object>> compedFactor = null;
        for (DynamicObject indicator : indicators) {
            long id = indicator.getLong("id");
            // An id already in the map is skipped, so each indicator is computed at most once.
            if (indicatorActualValues.containsKey(id)) {
                continue;
            }
            // 指标类型
            IndicatorTypeEnum targetType = IndicatorTypeEnum.getIndicatorTypeByValue(indicator.getString("targettype"));
            // An unrecognized target type stops the whole computation with an error that names the
            // indicator's key.
            if (targetType == null) {
                ErrorCode code = new ErrorCode("fi.ssc.indicatorDataError",
                        String.format(ResManager.loadKDString("绩效指标%s类型错误：没有该类型的绩效指标。",
                        "AchieveSchemeConverter_2", "ssc-task-business"), indicator.getPkValue()));
                throw new KDException(code);
            }
            switch (targetType) {
                case COMPUTABILITY_INDICATOR:
                    try {
                        CompIndicatorActualCompute actualCompute = new CompIndicatorActualCompute(
                                scheme.getLong("sscid.id"), indicator, startDate, endDate);
                        // 传递已经缓存的结果值
                        actualCompute.setCompedFactors(compedFactor);
                        // One batch call computes the indicator for every assessed object.
                        Map<Long, BigDecimal> elementActualValue = actualCompute.batchComputeIndicatorActualValue(
                                assessType, assessObjIds);
                        // 缓存结果值
                        compedFactor = actualCompute.getCompedFactors();
                        indicatorActualValues.put(id, elementActualValue);
                    } catch (Exception e) {
                        // Any exception, including one from the formula engine, is logged and
                        // rethrown. The message carries the indicator number and the cause's
                        // message.
                        LOGGER.error(LOG_PREFIX + "compute indicator actual value error:", e);
                        ErrorCode code = new ErrorCode("fi.ssc.computeIndicatorActualError",
                                String.format(ResManager.loadKDString("绩效指标%1s实际值计算错误：%2s",
                                "AchieveSchemeConverter_3", "ssc-task-business"), indicator.getString("number"), e.getMessage()));
                        throw new KDException(code);
                    }
                    break;
                case SUBJECTIVITY_INDICATOR:
                    // A subjective indicator gets a null entry, so lookups give null and its
                    // actual value is left blank.
                    indicatorActualValues.put(id, null);
                    break;
				default:
					break;
            }
        }
        return indicatorActualValues;
    }

    /**
     * Reads assessobject and resolves it to an enum. An unknown value throws with that value in
     * the message.
     */
    private void prepareData() {
        // 获取方案评价对象类型，判断是人员、工作组、共享中心
        assessType = scheme.getString("assessobject");
        AssessTypeEnum assessTypeEnum = AssessTypeEnum.getAssessTypeByValue(assessType);
        if (assessTypeEnum == null) {
            ErrorCode code = new ErrorCode("fi.ssc.schemeDataError",
                    String.format(ResManager.loadKDString("绩效方案评价对象类型错误：没有%s类型的评价方案。",
                    "AchieveSchemeConverter_1", "ssc-task-business"), assessType));
            throw new KDException(code);
        }
        // 评价对象
        switch (assessTypeEnum) {
            case USER:
                assessObjects = scheme.getDynamicObjectCollection("userids");// 获取人员
                assessObjFiledKey = "assessuserid";
                break;
            case WORK_GROUP:
                assessObjects = scheme.getDynamicObjectCollection("workgroups");// 工作组
                assessObjFiledKey = "workgroup";
                break;
            case SSC_ORG:
                // An SSC_ORG scheme assesses only its own center, so the collection holds the
                // single sscid object.
                assessObjects = new DynamicObjectCollection();// 共享中心
                assessObjects.add(scheme.getDynamicObject("sscid"));
                assessObjFiledKey = "sscid";
                break;
			default:
				break;
        }
    }

}
