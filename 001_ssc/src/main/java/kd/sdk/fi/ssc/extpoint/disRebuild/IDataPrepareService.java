package kd.sdk.fi.ssc.extpoint.disRebuild;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;

/**
 * Extension point of distribution: loads the waiting tasks that a distribution run works on.
 */
public interface IDataPrepareService {

    /**
     * @param unDisFilter   the caller's filter on the waiting tasks
     * @param disTaskSource where the distribution run was started from
     * @return the tasks to distribute
     */
    List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource);
}
