// Stand-in for the host platform's interface: the data of an open form, its fields and entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    DynamicObject getEntryRowEntity(String entry, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    void deleteEntryRows(String entry, int[] rows);

    default void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    /** Whether the model holds its data; here it always does. */
    default boolean isDataLoaded() {
        return true;
    }

    /** The model starts a new data object: recorded. */
    default void createNewData() {
        // Only a trace entry is made. The data object and its values stay as they were, whereas
        // the host's model replaces them with a new data object.
        standin.Trace.record("createNewData");
    }

    void moveEntryRowDown(String entry, int row);

    /** What the user changed on the form, as the save confirmation shows it. */
    String getChangeDesc();

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);
}
