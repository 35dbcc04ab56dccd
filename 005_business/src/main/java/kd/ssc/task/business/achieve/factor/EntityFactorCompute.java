/*
 * Computes performance factor values for a set of assessment objects by querying the business
 * entity configured on a factor record and aggregating one configured field per assessment object.
 * The single-object and batch entry points both delegate to computeFactorValues. That method loads
 * the factor configuration and validates it with checkData. It then builds filters from the stored
 * condition JSON, the date range, the requested object IDs and an optional organization, and runs
 * one DataSet query grouped by the assessment-object field. Results are keyed by assessment object
 * ID, and objects with no rows read 0 under COUNT and SUM. A single shared instance is created
 * lazily through a nested holder class.
 */
package kd.ssc.task.business.achieve.factor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.AssessTypeEnum;
import kd.ssc.enums.achieve.CalFactorFieldConfigEnum;
import kd.ssc.enums.achieve.FactorAggTypeEnum;

/**
 * 实体型绩效因子计算
 */
public class EntityFactorCompute implements IFactorComputeEngine{

	/**
	 * 日志
	 */
	private static final Log LOGGER = LogFactory.getLog(EntityFactorCompute.class);
	/**
	 * 日志前缀
	 */
	private static final String LOG_PREFIX = "-- ssc achieve EntityFactorCompute --" ;

	/**
	 * Passed as the algorithm key to QueryServiceHelper.queryDataSet for every factor query.
	 */
	private static final String ALGO_KEY = "fi.ssc.achieve.computeFactorValue" ;
	/**
	 * 因子数据错误
	 */
	private static final String DATA_ERROR = "fi.ssc.factorDataError" ;
	/**
	 * 因子计算错误
	 */
	private static final String COMPUTE_ERROR = "fi.ssc.factorComputeError" ;

	/**
	 * Private so the only instance is the one held by EntityFactorComputeInstance.
	 */
	private EntityFactorCompute() {

	}

	/**
	 * 获取实体型因子计算对象
	 * @return
	 */
	public static IFactorComputeEngine getInstance(){
		// The holder class is initialized by the JVM on the first call, so the instance is created
		// lazily and exactly once.
		return EntityFactorComputeInstance.INSTANCE;
	}

	@Override
	public Object computeFactorValue(Long mainOrgId, Long factorId, String assessType, Long assessObjectId, Date startDate, Date endDate) {
		// The single ID is wrapped in a one-element set so both entry points share the same query
		// path; null comes back when the assess type is not recognized.
		Map<Long, Object> values = computeFactorValues(mainOrgId, factorId, assessType, Collections.singleton(assessObjectId),
				startDate, endDate);
		if (values == null) {
			return null;
		}
		return values.get(assessObjectId);
	}

	@Override
	public Map<Long, Object> batchComputeFactor(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
		return computeFactorValues(mainOrgId, factorId, assessType, assessObjectIds, startDate, endDate);
	}

	/**
	 * 计算因子值
	 * @param mainOrgId
	 * @param factorId
	 * @param assessType
	 * @param assessObjectIds
	 * @param startDate
	 * @param endDate
	 * @return 
	 */
	private Map<Long, Object> computeFactorValues(Long mainOrgId, Long factorId, String assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
		// An unrecognized assess type yields null rather than an exception, so callers must handle
		// a null map.
		AssessTypeEnum assessTypeEnum = AssessTypeEnum.getAssessTypeByValue(assessType);
		if (assessTypeEnum == null) {
			return null;
		}

		//获取计算因子详细配置信息
		String factorSelectFields = "id,number,entityobject,conditionjson,aggmode,aggfieldnumber,fieldmapping";
	
		// Only the listed fields are loaded; a missing factor record makes checkData throw before
		// any field is read.
		DynamicObject factorDetailInfo = BusinessDataServiceHelper.loadSingle(factorId, "ssc_calculationfactor",factorSelectFields);
		checkData(factorDetailInfo);
		String entityNumber = factorDetailInfo.getString("entityobject.number");
		//构造查询的过滤条件
		QFilter[] dataFiler = buildQFilter(mainOrgId, factorDetailInfo, assessTypeEnum, assessObjectIds, startDate, endDate);
		//聚合对象
		String aggField = factorDetailInfo.getString("aggfieldnumber");
		//聚合方式
		FactorAggTypeEnum aggModel = getAggType(factorDetailInfo.getString("aggmode"));
		//获取评价对象 字段映射
		String assessObjField = getAssessObjMappingField(assessTypeEnum, factorDetailInfo.getString("fieldmapping"));
		//评估对象和聚合对象是同一个字段
		boolean aggSameAssess = aggField.equals(assessObjField);
		String selectFields;
		//聚合对象和评估对象相同且聚合方式为计数
		boolean aggSameAssessAndCount = false;
		// When the aggregated field is the assessment-object field, only COUNT is allowed. The
		// column is selected once and the rows are counted by hand instead of through groupBy.
		if (aggSameAssess) {
			if (FactorAggTypeEnum.COUNT != aggModel) {
				ErrorCode code = new ErrorCode(COMPUTE_ERROR, ResManager.loadKDString("计算因子配置错误：聚合字段和评价对象字段相同但聚合方式不为计数。","EntityFactorCompute_8","ssc-task-business"));
				throw new KDException(code);
			}
			selectFields =aggField;
			aggSameAssessAndCount=true;
		} else {
			selectFields = aggField + "," + assessObjField;
		}

		String[] groupField = new String[] {assessObjField};
		//返回数据，KEY为评估对象ID，value为聚合字段对应的值
		Map<Long, Object> result = new HashMap<>();

		// Prefilling happens before the query so objects without matching rows still appear in the
		// result. For example, with IDs {1,2} under COUNT and rows only for 1, the result is {1:n,
		// 2:0}.
		handleNoDataCase(aggModel, assessObjectIds, result);

		try {
			//执行计算
			DataSet dSet =  QueryServiceHelper.queryDataSet(ALGO_KEY,entityNumber, selectFields, dataFiler, null);
			try{
			  // With no rows the prefilled map is returned: zeros for COUNT and SUM, and an empty
			  // map for AVG, MAX and MIN.
			  if (!dSet.hasNext()) {
				return result;
			  }
			  
			  // The mode is always COUNT here, so every requested ID already holds an Integer 0.
			  // Three rows for ID 5 therefore step its value 0→1→2→3.
			  if  ( aggSameAssessAndCount) {
				  for (Row row : dSet) {
					  Long assessObjId = row.getLong(assessObjField);
					  Integer count = (Integer)result.get(assessObjId);
					  if (count == null) {
						  result.put(assessObjId, 1);
					  } else {
						  result.put(assessObjId, count+1);
					  }
				  }
				  return result;
			   } 

			   DataSet groupDataSet = null;
			   // Each branch groups by the assessment-object field and aggregates the configured
			   // field, and the DataSet aggregation decides the value's type. A mode with no
			   // branch returns null instead of the map.
			   switch (aggModel) {
			   case SUM:
				   groupDataSet =  dSet.groupBy(groupField).sum(aggField).finish();
				   break;
			   case COUNT:
				   groupDataSet =  dSet.groupBy(groupField).count(aggField).finish();
				   break;
			   case AVG:
				   groupDataSet =  dSet.groupBy(groupField).avg(aggField).finish();
				   break;
			   case MAX:
				   groupDataSet =  dSet.groupBy(groupField).max(aggField).finish();
				   break;
			   case MIN:
				   groupDataSet =  dSet.groupBy(groupField).min(aggField).finish();
				   break;
			   default:
					 return null;
			   }
			   while (groupDataSet.hasNext()) {
				  Row row = groupDataSet.next();
				  // This overwrites the prefilled 0 for every object that had rows.
				  result.put(row.getLong(assessObjField), row.get(aggField));
			    }
			}finally{
				// The finally block closes the query DataSet on every exit, including the early
				// returns above.
				if (dSet != null) {
					dSet.close();
				}
				
			}
		}catch (Exception e) {
			// Any failure while querying or aggregating is logged and rethrown as a COMPUTE_ERROR
			// KDException carrying the original message.
			LOGGER.error(LOG_PREFIX+"compute achieve factor value error.",e);
			ErrorCode code = new ErrorCode(COMPUTE_ERROR, String.format(ResManager.loadKDString("计算因子计算出错：%s","EntityFactorCompute_7","ssc-task-business"), e.getMessage()));
			throw new KDException(code);
		}

		return result;
	}
	
	/**
	 * 校验因子信息是否完整
	 * @param factorData
	 */
	private void checkData(DynamicObject factorData){
		// The checks run in order, and the first missing item raises a DATA_ERROR naming it.
		if (factorData == null) {
			ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("计算因子不存在。","EntityFactorCompute_0","ssc-task-business"));
			throw new KDException(code);
		}
		
		// Only null is rejected here, not an empty entity number.
		String entityNumber = factorData.getString("entityobject.number");
		if (entityNumber == null) {
			ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("计算因子未配置实体对象。","EntityFactorCompute_1","ssc-task-business"));
			throw new KDException(code);
		}
		
		String fieldMapping = factorData.getString("fieldmapping");
		if (StringUtils.isEmpty(fieldMapping)) {
			ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("计算因子不存在字段映射。","EntityFactorCompute_2","ssc-task-business"));
			throw new KDException(code);
		}
		
		String aggFieldNumber = factorData.getString("aggfieldnumber");
		if (StringUtils.isEmpty(aggFieldNumber)) {
			ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("未配置“聚合对象”。","EntityFactorCompute_4","ssc-task-business"));
			throw new KDException(code);
		}
		
		String aggModel = factorData.getString("aggmode");
		if (StringUtils.isEmpty(aggModel)) {
			ErrorCode code = new ErrorCode(DATA_ERROR, ResManager.loadKDString("未配置“聚合方式”。","EntityFactorCompute_5","ssc-task-business"));
			throw new KDException(code);
		}
	}
	/**
	 * 构建查询计算因子的过滤条件
	 * @param mainOrgId 主体组织ID
	 * @param factorData 因子信息
	 * @param assessType 评估类型
	 * @param assessObjectIds 评估对象ID
	 * @param startDate 起始时间
	 * @param endDate 截至时间
	 * @return QFilter[]
	 */
	private QFilter[] buildQFilter(Long mainOrgId, DynamicObject factorData, AssessTypeEnum assessType, Set<Long> assessObjectIds, Date startDate, Date endDate) {
		// Conditions are collected in a list and passed to the query as a QFilter array.
		List<QFilter> filter = new ArrayList<>();
		//因子配置的过滤条件
		String conditionJson = factorData.getString("conditionjson");
		// The stored condition JSON is deserialized into a FilterCondition and translated to
		// QFilters against the entity's metadata. An empty value adds no user-configured
		// conditions.
		if (StringUtils.isNotEmpty(conditionJson)) {
			String entityNumber = factorData.getString("entityobject.number");
			FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
			FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
			filterBuilder.buildFilter(false);
			filter.addAll(filterBuilder.getQFilters());
		}

		String fieldMapping = factorData.getString("fieldmapping");
		JSONObject jsonObject = JSONObject.parseObject(fieldMapping);
		// 取得时间字段
		String dateField = getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_ACCESS_TIME, true);
		// The date range includes both startDate and endDate.
		QFilter dateFilter = new QFilter(dateField, ">=", startDate);
		dateFilter.and(new QFilter(dateField, "<=", endDate));
		filter.add(dateFilter);
		// 取得评估对象字段
		CalFactorFieldConfigEnum fieldConfigEnum = assessType.getFactorFieldConfigEnum();
		String assessObjField = getMappingField(jsonObject, fieldConfigEnum, true);
		// This restricts rows to the requested assessment objects, so other objects never reach
		// the aggregation.
		QFilter assessObjFilter = new QFilter(assessObjField, "in", assessObjectIds);
		filter.add(assessObjFilter);
		// 取得主体组织字段
		if ( AssessTypeEnum.SSC_ORG != assessType && mainOrgId != null) {
			String sscOrgField = getMappingField(jsonObject, CalFactorFieldConfigEnum.ACHIEVE_SSC, false);
			if (StringUtils.isNotEmpty(sscOrgField)) {
				QFilter sscFilter = new QFilter(sscOrgField, "=", mainOrgId);
				filter.add(sscFilter);
			}
		}
		return filter.toArray(new QFilter[]{});
	}

	/**
	 * 取得因子配置的映射字段
	 * @param mappingJson
	 * @param fieldType
	 * @param mustNeed
	 * @return
	 */
	private String getMappingField(JSONObject mappingJson, CalFactorFieldConfigEnum fieldType, boolean mustNeed) {
		// The mapping JSON has the shape {fieldKey: {"fieldNumber": entityField}}, and a missing
		// key or missing fieldNumber yields null.
		JSONObject fieldMap = mappingJson.getJSONObject(fieldType.getFieldKey());
		String fieldNumber = fieldMap == null ? null : fieldMap.getString("fieldNumber");
		// When mustNeed is true, a null or empty field number raises a DATA_ERROR naming the
		// field. When it is false, null is returned for the caller to check.
		if (mustNeed && (fieldNumber == null || StringUtils.isEmpty(fieldNumber))) {
			ErrorCode code = new ErrorCode(DATA_ERROR, String.format(ResManager.loadKDString("%s字段的映射未配置。","EntityFactorCompute_3","ssc-task-business"), fieldType.getFieldName()));
			throw new KDException(code);
		}
		return fieldNumber;
	}

	/**
	 * 取得评估对象的字段映射
	 * @param assessType
	 * @param allFieldMapping
	 * @return
	 */
	private String getAssessObjMappingField(AssessTypeEnum assessType, String allFieldMapping) {
		// This resolves the same assessment-object field that buildQFilter filters on, so grouping
		// and filtering use one column.
		JSONObject jsonObject = JSONObject.parseObject(allFieldMapping);

		CalFactorFieldConfigEnum fieldConfigEnum = assessType.getFactorFieldConfigEnum();
		return getMappingField(jsonObject, fieldConfigEnum, true);
	}
	
	/**
	 * 取得因子聚合方式
	 * @param aggTypeValue
	 * @return
	 */
	private FactorAggTypeEnum getAggType(String aggTypeValue) {
		// An unknown aggregation value raises a DATA_ERROR that quotes the raw configured value.
		FactorAggTypeEnum aggType = FactorAggTypeEnum.getFactorAggTypeByValue(aggTypeValue);
		if (aggType == null) {
			ErrorCode code = new ErrorCode(DATA_ERROR, String.format(ResManager.loadKDString("%s的聚合方式不存在。","EntityFactorCompute_6","ssc-task-business"), aggTypeValue));
			throw new KDException(code);
		}
		return aggType;
	}
	
	/**
	 * 如果查询不到数据，计数填充0，求和填充0，其他的不填充
	 * @param aggModel
	 * @param assessObjectIds
	 * @param returnValues
	 */
	private void handleNoDataCase(FactorAggTypeEnum aggModel,Set<Long> assessObjectIds,Map<Long, Object> returnValues) {
		// Only COUNT and SUM have a natural empty value of 0, so AVG, MAX and MIN leave objects
		// without rows absent. computeIfAbsent leaves entries that are already present unchanged.
		if (FactorAggTypeEnum.COUNT == aggModel|| FactorAggTypeEnum.SUM == aggModel) {
			for (Long assessObj : assessObjectIds) {
				returnValues.computeIfAbsent(assessObj, key -> 0);
			}
		}
	}
	
	/**
	 * 实例化对象
	 */
	private static class EntityFactorComputeInstance{
		/**
		 * Built once when the holder class is first loaded, which makes creation thread-safe
		 * without locking.
		 */
		private static final IFactorComputeEngine INSTANCE = new EntityFactorCompute();
	}
}
