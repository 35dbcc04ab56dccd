/*
 * Turns a stored JSON filter condition for a bill entity into a FilterObject built against that
 * entity's metadata. It also exposes the map of fields the filter refers to.
 */
package kd.ssc.formula;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;

/**
 * 公式引擎匹配用到的过滤条件
 */
public class FormulaEngineServiceHelper {

    /**
     * 把单据上保存的过滤条件（json）构建成过滤对象
     */
    public static FilterObject getBillFilterObject(String billEntity, String filterJson) {
        // filterJson must be a serialized FilterCondition. The entity type comes from the metadata
        // cache, so field references resolve against billEntity.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billEntity), filterCondition);
        // buildFilter has to run before getFilterObject is read.
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject();
    }

    /**
     * 过滤条件用到的全部字段
     */
    public static Map<String, FilterField> getAllFilterFields(FilterObject filterObject) {
        // Simply delegates to the filter object, so it needs an object already built by
        // getBillFilterObject.
        return filterObject.getAllFilterFields();
    }
}
