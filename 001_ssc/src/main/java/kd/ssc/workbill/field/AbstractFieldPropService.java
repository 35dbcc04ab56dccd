package kd.ssc.workbill.field;

/**
 * Turns what a field-property picker form returns into the stored property JSON, the JSON back into the
 * property's display text, and the returned data into the field property. Each kind of field has its own
 * service; the picker form and its close-callback key are kept for the caller that opens it.
 */
public abstract class AbstractFieldPropService {

    protected String formId;

    protected String closeCallBackKey;

    /**
     * This constructor leaves formId and closeCallBackKey null.
     */
    public AbstractFieldPropService() {
    }

    public AbstractFieldPropService(String formId, String closeCallBackKey) {
        this.formId = formId;
        this.closeCallBackKey = closeCallBackKey;
    }

    /**
     * The type of returnData depends on the picker form each subclass handles.
     */
    public abstract String getFieldPropertyJSON(Object returnData);

    public abstract String convertJSONToFieldProperty(String fieldPropJSON);

    public abstract String getFieldProperty(Object returnData);
}
