// Stand-in for the host platform's interface: an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    /** A service of the view by its type (the page cache, for IPageCache). */
    <T> T getService(Class<T> type);

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void openUrl(String url);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    /** An error message with its details. */
    default void showErrMessage(String errorCode, String message) {
        standin.Trace.record("error message: " + errorCode + " " + message);
    }

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    /** A message with its detail text. */
    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(detail == null || detail.isEmpty() ? message : message + " " + detail);
    }

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    /** A confirm box with its detail text and button names. */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                             ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames) {
        showConfirm(detail == null || detail.isEmpty() ? message : message + " " + detail, options, listener);
    }

    /** The same with a custom value the answer carries back (MessageBoxClosedEvent.getCustomVaule). */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                             ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames, String customValue) {
        showConfirm(message, detail, options, type, listener, buttonNames);
    }

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    Object getReturnData();

    void setReturnData(Object data);

    void close();

    void updateView();

    void updateView(String key);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey);

    kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void sendFormAction(IFormView view);

    /** The application the page of that id belongs to: its show parameter's app id. */
    default String getServiceAppId(String pageId) {
        IFormView page = pageId == null || pageId.equals(getPageId()) ? this : getView(pageId);
        return page == null ? null : page.getFormShowParameter().getAppId();
    }

    /** A control's metadata changed on the client (recorded). */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        standin.Trace.record("updateControlMetadata " + key + " " + standin.Host.show(metadata));
    }

    /** The client is asked to call back after that many milliseconds (recorded). */
    default void addClientCallBack(String name, int milliseconds) {
        standin.Trace.record("addClientCallBack " + name + " " + milliseconds);
    }

    /** The page scrolls to the control (recorded). */
    default void scrollIntoView(String key) {
        standin.Trace.record("scrollIntoView " + getPageId() + " " + key);
    }
}
