// Stand-in for the host platform's interface: base-data control: which rows of a base data an organisation may use.
package kd.bos.service;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {
    QFilter getBaseDataFilter(String entityName, Long orgId);
}
