// Stand-in for the host platform's interface: the data of an open bill, whose type is a main entity.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IBillModel extends IDataModel {
    @Override
    MainEntityType getDataEntityType();
}
