// Stand-in for the host platform's class: what a data-entity serializer writes.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    /**
     * The serializer in this stub never reads these three flags, but the host honors them.
     */
    private boolean includeComplexProperty = true;
    private boolean includeCollectionProperty = true;
    private boolean includeDataEntityState;
    private IDataEntityBinder dataEntityBinder = new IDataEntityBinder() {
    };

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public IDataEntityBinder getDataEntityBinder() {
        return dataEntityBinder;
    }

    public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
        this.dataEntityBinder = dataEntityBinder;
    }
}
