/*
 * Contract for a task data source: build query filters for a source bill, then fetch an entity's
 * rows with those filters, with both steps sharing one condition context.
 */
package kd.ssc.formula.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.ssc.formula.context.TaskConditionContext;

public interface IDataSource {

    List<QFilter> buildFilter(String sourceBillId, TaskConditionContext taskConditionContext);

    DynamicObjectCollection getData(String dataEntityID, List<QFilter> qFilters, TaskConditionContext taskConditionContext);
}
