/*
 * Computes an indicator's actual value by evaluating its formula with calculation factor values.
 * Construction loads the rule JSON, parses the expression and its variable names, then loads the
 * factors usable by mainOrgId, keyed by number; it fails if any variable has no factor. Both
 * compute methods resolve each variable through the factor engine chosen by the factor's
 * datasource, then run the formula. Factor results are cached per assessment object in
 * compedFactors, so repeated calls on one instance reuse them. Callers can share that cache
 * between instances through the getter and setter.
 */
package kd.ssc.task.business.achieve.indicator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.FactorTypeEnum;
import kd.ssc.task.business.achieve.factor.IFactorComputeEngine;
import kd.ssc.task.business.achieve.factory.FactorComputeFactory;

/**
 * 计算绩效指标的实际值。
 */
public class CompIndicatorActualCompute {

    private static final Log LOGGER = LogFactory.getLog(CompIndicatorActualCompute.class);
    private static final String LOG_PREFIX = "-- ssc achieve CompIndicatorActualCompute --";

    private static final String ERROR_CODE = "fi.ssc.computeIndicatorActualError";

    private final Long mainOrgId;
    private final Long indicatorId;
    private final Date startDate;
    private final Date endDate;
    /**
     * Set by prepareFormulaData and evaluated unchanged for every assessment object.
     */
    private String formulaExpression;
    /**
     * Variable names taken from the expression; each must match a factor number, because
     * factorsData is keyed by number.
     */
    private Set<String> vars;
    /**
     * Maps each factor number to its row holding id, number and datasource.
     */
    private Map<String, DynamicObject> factorsData;
    // 已经计算的因子值，key：考核对象ID，value：计算因子值缓存
    private Map<Long, Map<String, Object>> compedFactors;

    /**
     * 构造函数。
     *
     * @param mainOrgId   服务中心ID
     * @param indicatorId 绩效卡片ID
     * @param startDate   计算开始时间
     * @param endDate     计算结束时间
     */
    public CompIndicatorActualCompute(Long mainOrgId, Long indicatorId,
                                      Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mainOrgId = mainOrgId;
        // An ID of 0 is rejected in the same way as null.
        if (indicatorId == null || indicatorId.equals(0L)) {
            ErrorCode code = new ErrorCode(
                    ERROR_CODE,
                    ResManager.loadKDString("构造计算指标实际值计算对象失败，传入空指标。",
                            "CompIndicatorActualCompute_0", "ssc-task-business"));
            throw new KDException(code);
        }
        this.indicatorId = indicatorId;

        // The formula must be parsed before prepareFactorData, because that method filters factors
        // by the vars found here; if the indicator does not exist, the null JSON fails in
        // prepareFormulaData.
        String ruleJson = queryIndicatorRuleJson(indicatorId);
        prepareFormulaData(ruleJson);
        prepareFactorData();
    }

    /**
     * 构造函数
     *
     * @param mainOrgId 服务中心ID
     * @param indicator 绩效卡片
     * @param startDate 计算开始时间
     * @param endDate   计算结束时间
     */
    public CompIndicatorActualCompute(Long mainOrgId, DynamicObject indicator
            , Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mainOrgId = mainOrgId;
        if (indicator == null) {
            ErrorCode code = new ErrorCode(
                    ERROR_CODE,
                    ResManager.loadKDString("构造计算指标实际值计算对象失败，传入空指标。",
                            "CompIndicatorActualCompute_0", "ssc-task-business"));
            throw new KDException(code);
        }
        // The ID and rule JSON come straight from the passed object, so it must have been loaded
        // with the id and ruleexpjson_tag fields.
        this.indicatorId = indicator.getLong("id");

        String ruleJson = indicator.getString("ruleexpjson_tag");
        prepareFormulaData(ruleJson);
        prepareFactorData();
    }


    /**
     * 计算绩效指标的实际值。
     *
     * @param assessType  考核对象类型
     * @param assessObjId 考核对象ID
     * @return 计算结果
     */
    public BigDecimal computeIndicatorActualValue(String assessType, Long assessObjId) {
        // The cache is created lazily because it may already have been supplied through
        // setCompedFactors.
        if (compedFactors == null) {
            compedFactors = new HashMap<>();
        }
        checkAssessType(assessType);

        // Cached values are reused only by assessment object ID; startDate, endDate and mainOrgId
        // are fixed per instance, so a cache shared across instances assumes the same window and
        // org.
        Map<String, Object> thisCompedFactors =
                compedFactors.computeIfAbsent(assessObjId, k -> new HashMap<>());
        Map<String, Object> paramCtx = new HashMap<>(16);
        for (String var : vars) {
            Object compedFactorValue = thisCompedFactors.get(var);
            // A null entry means the factor is not computed yet; checkParamIsNull rejects null
            // results, so this path never caches a null.
            if (compedFactorValue == null) {
                try {
                    IFactorComputeEngine factorCompute = getFactorComputeEngine(var);
                    long factorId = factorsData.get(var).getLong("id");
                    Object factorValue = factorCompute.computeFactorValue(mainOrgId, factorId, assessType, assessObjId, startDate, endDate);
                    // 非空校验
                    checkParamIsNull(var, factorValue);
                    thisCompedFactors.put(var, factorValue);
                    paramCtx.put(var, factorValue);
                } catch (Exception e) {
                    ErrorCode code = new ErrorCode(
                            ERROR_CODE,
                            String.format(ResManager.loadKDString("计算因子%1s计算错误：%2s。", "CompIndicatorActualCompute_6",
                                    "ssc-task-business"), factorsData.get(var).getString("number"), e.getMessage()));
                    throw new KDException(code);
                }
            } else {
                paramCtx.put(var, compedFactorValue);
            }
        }
        return runFormula(paramCtx, assessType, assessObjId);
    }

    /**
     * 计算绩效指标的实际值,批量计算。
     *
     * @param assessType  考核对象类型
     * @param assessObjIds 考核对象ID
     * @return 计算结果
     */
    public Map<Long, BigDecimal> batchComputeIndicatorActualValue(String assessType, Set<Long> assessObjIds) {
        if (compedFactors == null) {
            compedFactors = new HashMap<>();
        }
        checkAssessType(assessType);
        Map<Long, BigDecimal> result = new HashMap<>(16);
        for (Long assessObj: assessObjIds) {
            Map<String, Object> thisCompedFactors =
                    compedFactors.computeIfAbsent(assessObj, k -> new HashMap<>());
            Map<String, Object> paramCtx = new HashMap<>(16);
            for (String var : vars) {
                Object compedFactorValue = thisCompedFactors.get(var);
                if (compedFactorValue == null) {
                    // Here the engine lookup sits outside the try, so a factor type error surfaces
                    // unwrapped, unlike in the single-object method.
                    IFactorComputeEngine factorCompute = getFactorComputeEngine(var);
                    long factorId = factorsData.get(var).getLong("id");
                    try {
                        // The factor is computed once for the whole ID set. Because every object's
                        // value is cached below, later loop iterations find it cached. For
                        // example, 3 objects and 2 variables make 2 batch calls instead of 6.
                        Map<Long, Object> batchFactorValue = factorCompute.batchComputeFactor(mainOrgId, factorId,
                                assessType, assessObjIds, startDate, endDate);
                        // An object missing from the batch map reads as null and fails the next
                        // check.
                        Object factorValue = batchFactorValue.get(assessObj);
                        // 非空校验
                        checkParamIsNull(var, factorValue);
                        paramCtx.put(var, factorValue);
                        // 非考核人对象的数据也保存
                        for (Map.Entry<Long, Object> ele : batchFactorValue.entrySet()) {
                            // Only the current object's value was null-checked; a null stored for
                            // another object reads back as "not computed" and triggers a fresh
                            // batch call when that object is reached.
                            compedFactors.computeIfAbsent(ele.getKey(), k -> new HashMap<>()).put(var, ele.getValue());
                        }
                    } catch (Exception e) {
                        LOGGER.error(LOG_PREFIX +
                                String.format("compute the actual value of %s factor occur error:", factorsData.get(var).getString("number")), e);
                        ErrorCode code = new ErrorCode(ERROR_CODE,
                                String.format(ResManager.loadKDString("计算因子%1s计算错误：%2s。", "CompIndicatorActualCompute_6",
                                        "ssc-task-business"), var, e.getMessage()));
                        throw new KDException(code);
                    }
                } else {
                    paramCtx.put(var, compedFactorValue);
                }
            }
            // The formula runs per object with its own context; a null formula result is stored as
            // null.
            result.put(assessObj, runFormula(paramCtx, assessType, assessObj));
        }
        return result;
    }

    /**
     * 准备计算指标用的计算公式相关的数据。
     *
     * @param ruleExpJson 公式表达式
     */
    private void prepareFormulaData(String ruleExpJson) {
        // Null covers both a missing indicator and an indicator without a rule expression.
        if (ruleExpJson == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE,
                    ResManager.loadKDString("该计算类型绩效指标不存在计算公式。",
                            "CompIndicatorActualCompute_1", "ssc-task-business"));
            throw new KDException(code);
        }
        CRFormula crFormula = SerializationUtils.fromJsonString(
                ruleExpJson, CRFormula.class);
        formulaExpression = crFormula.getExpression();
        BOSExpression bosExpression = new BOSExpression(crFormula.getExpression());
        vars = bosExpression.getVars();
    }

    private void prepareFactorData() {
        // Factors are limited to the formula's numbers and to those the base data use-org filter
        // grants to mainOrgId.
        QFilter numberFilter = new QFilter("number", "in", vars);
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_calculationfactor", mainOrgId);
        String selectFields = "id,number,datasource";
        DynamicObjectCollection factors = QueryServiceHelper.query(
                "ssc_calculationfactor",
                selectFields,
                new QFilter[]{numberFilter, useOrgFilter});
        if (factors == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE,
                    String.format(ResManager.loadKDString("计算指标公式中的计算因子%s不存在，或当前组织无使用权。",
                            "CompIndicatorActualCompute_2", "ssc-task-business"), vars));
            throw new KDException(code);
        }
        // If two factors share a number, the first row wins.
        Map<String, DynamicObject> factorsMap = factors.stream().collect(
                Collectors.toMap((f) -> f.getString("number"), (f) -> f, (f1, f2) -> f1));
        // vars is cut down to the missing numbers so the message lists only them; for example,
        // vars {A,B,C} with found {A,C} reports [B]. The instance is unusable afterwards anyway,
        // because the constructor throws.
        if (!factorsMap.keySet().containsAll(vars)) {
            vars.removeAll(factorsMap.keySet());
            ErrorCode code = new ErrorCode(ERROR_CODE,
                    String.format(ResManager.loadKDString("计算指标公式中的计算因子%s不存在，或当前组织无使用权。",
                            "CompIndicatorActualCompute_2", "ssc-task-business"), vars));
            throw new KDException(code);
        }
        factorsData = factorsMap;
    }

    /**
     * 根据指标ID，查询该绩效指标的计算公式。
     *
     * @param indicatorId 指标ID
     * @return 该绩效指标的计算公式
     */
    private String queryIndicatorRuleJson(Long indicatorId) {
        QFilter idFilter = new QFilter("id", "=", indicatorId);
        DynamicObject dyn = QueryServiceHelper.queryOne("ssc_achievetarget", "ruleexpjson_tag",
                idFilter.toArray());
        return (dyn == null ? null : dyn.getString("ruleexpjson_tag"));
    }

    /**
     * 根据计算因子编码查询该计算因子对应的工厂类实例。
     *
     * @param factorNumber 计算因子编码
     * @return 工厂类实例
     */
    private IFactorComputeEngine getFactorComputeEngine(String factorNumber) {
        DynamicObject factor = factorsData.get(factorNumber);
        // The datasource string picks the engine family, and an unknown value is reported by
        // factor number.
        FactorTypeEnum type = FactorTypeEnum.getFactorTypeByValue(factor.getString("datasource"));
        if (type == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE,
                    String.format(ResManager.loadKDString("计算指标公式中的计算因子%s类型错误。",
                            "CompIndicatorActualCompute_3", "ssc-task-business"), factor.getString("number")));
            throw new KDException(code);
        }
        return FactorComputeFactory.getFactorComputeInstance(type);
    }

    /**
     * 运行计算公式，返回结果。
     *
     * @param paramCtx  计算公式中变量的数值
     * @param assessType 考核对象类型
     * @param assObj 考核对象
     * @return 公式计算结果
     */
    protected BigDecimal runFormula(Map<String, Object> paramCtx, String assessType, Long assObj) {

        // Each evaluation logs its full parameter map at info level.
        LOGGER.info(LOG_PREFIX + "paramCtx is :" + paramCtx);
        try {
            Object actualValue = FormulaEngine.runFormula(formulaExpression, paramCtx);
            return getBigDecimal(actualValue);
        } catch (RunFormulaException e) {
            // 如果运行公式出现异常，输出错误，记录日志，然后返回0.
            LOGGER.error(LOG_PREFIX + String.format("compute the actual value of %s indicator occur error.assObjId:%s,errorInfo:",
                    indicatorId, assObj), e);
            // Only RunFormulaException is absorbed as zero. A conversion failure from
            // getBigDecimal, such as a non-numeric string, still propagates.
            return BigDecimal.ZERO;
        }
    }

    private void checkAssessType(String assessTypeStr) {
        // The type is only validated; engines still receive the original string.
        AssessTypeEnum assessTypeEnum = AssessTypeEnum.getAssessTypeByValue(assessTypeStr);
        if (assessTypeEnum == null) {
            ErrorCode errorCode = new ErrorCode("fi.ssc.indicatorDataError",
                    ResManager.loadKDString("“考核对象类型”错误：不支持该类型。",
                            "CompIndicatorActualCompute_10", "ssc-task-business"));
            throw new KDException(errorCode);
        }
    }

    /**
     * Builds a readable label. Type "2" looks up a person name in bos_user, and type "1" looks up
     * a user group name. Any other type gives an empty string, and a missing record leaves only
     * the prefix.
     */
    protected String buildAssessObjInfo(String assessType, Long AssessObj) {
        String info = "";
        if ("2".equals(assessType)) {
            info = ResManager.loadKDString("人员", "CompIndicatorActualCompute_7", "ssc-task-business");

            QFilter idFilter = new QFilter("id", "=", AssessObj);
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name",
                    idFilter.toArray());
            if (user != null) {
                info += user.getString("name");
            }
        } else if ("1".equals(assessType)) {
            info = ResManager.loadKDString("用户组", "CompIndicatorActualCompute_8", "ssc-task-business");
            QFilter idFilter = new QFilter("id", "=", AssessObj);
            DynamicObject group = QueryServiceHelper.queryOne("task_usergroup", "name",
                    idFilter.toArray());
            if (group != null) {
                info += group.getString("name");
            }
        }
        return info;
    }

    private void checkParamIsNull(String factorNumber, Object factorValue) {
        if (factorValue == null) {
            ErrorCode code = new ErrorCode(ERROR_CODE,
                    String.format(ResManager.loadKDString("计算因子%s的值返回为空，请检查计算因子的配置或实现逻辑。",
                            "CompIndicatorActualCompute_9", "ssc-task-business"), factorNumber));
            throw new KDException(code);
        }
    }

    /**
     * 将给定Object的值转换为BigDecimal。
     *
     * @param value 待转换的值
     * @return BigDecimal
     */
    protected BigDecimal getBigDecimal(Object value) {
        // A null input returns null rather than zero.
        BigDecimal ret = null;

        if (value != null) {
            if (value instanceof BigDecimal) {
                ret = (BigDecimal) value;
            } else if (value instanceof String) {
                ret = new BigDecimal((String) value);
            } else if (value instanceof BigInteger) {
                ret = new BigDecimal((BigInteger) value);
            } else if (value instanceof Number) {
                // Converting through toString keeps the decimal form: a Double 0.1 becomes 0.1
                // instead of its exact binary expansion.
                ret = new BigDecimal(value.toString());
            } else {
                LOGGER.info(LOG_PREFIX + "Not possible to coerce"
                        + " [" + value + "] from class " + value.getClass()
                        + " into a BigDecimal.");
                ErrorCode code = new ErrorCode(ERROR_CODE,
                        String.format(ResManager.loadKDString("计算指标的实际值计算结果%s转化为数字形式失败。",
                                "CompIndicatorActualCompute_5",
                                "ssc-task-business"), value));
                throw new KDException(code);
            }
        }

        return ret;
    }

    /**
     * Returns the live cache map itself, so changes by the caller affect later computations.
     */
    public Map<Long, Map<String, Object>> getCompedFactors() {
        return compedFactors;
    }

    /**
     * Replacing the cache lets several instances share computed factor values, or clears them when
     * set to null.
     */
    public void setCompedFactors(Map<Long, Map<String, Object>> compedFactor) {
        this.compedFactors = compedFactor;
    }

    public String getFormulaExpression() {
        return formulaExpression;
    }

    public Long getIndicatorId() {
        return indicatorId;
    }
}
