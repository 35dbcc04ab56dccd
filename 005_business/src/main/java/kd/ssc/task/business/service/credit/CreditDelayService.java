package kd.ssc.task.business.service.credit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Decides, in auto distribution, which waiting tasks may be distributed now and which wait for a
 * later run. Set the base filter and the tasks, then prepareData, then match each task.
 */
public interface CreditDelayService {

    void setTaskBaseFilter(QFilter taskBaseFilter);

    void setUnDisTaskCol(DynamicObject[] unDisTaskCol);

    /**
     * Call after both setters and before any match.
     */
    void prepareData();

    /**
     * @return true when the task may be distributed in this run
     */
    boolean match(DynamicObject task);
}
