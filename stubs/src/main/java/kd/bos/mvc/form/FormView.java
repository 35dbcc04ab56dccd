// Stand-in for the host platform's class: an open form; keeps its state and records what is asked of it.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import standin.Host;
import standin.Trace;

public class FormView extends kd.bos.mvc.base.BaseView implements IFormView {
    private FormShowParameter formShowParameter = new FormShowParameter();
    private IDataModel model;
    private IPageCache pageCache = new PageCache();
    private IFormView parentView;
    private Object returnData;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final List<Object> plugins = new ArrayList<>();

    /** A form's deployed metadata, from metadata/<form>.json on the classpath (empty when there is none). */
    public static JSONObject metadata(String form) {
        JSONObject json = form == null ? null : standin.Metadata.read(form);
        return json == null ? new JSONObject() : json;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** The plug-ins joined to this view, in order. */
    public List<Object> getPlugins() {
        return plugins;
    }

    /** Another open view, found by its page id through getView / getViewNoPlugin. */
    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    /** The listeners that hear an event of the control with that key (as the plug-ins registered them). */
    public List<Object> listenersOf(String key) {
        Control control = controls.get(key);
        return control == null ? new ArrayList<>() : control.getListeners();
    }

    /** The controls made so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public String getFormId() {
        return formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control with that key, made on first use; its class is the one the form's metadata names under "controls". */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        Object spec = metadata(getEntityId()).getJSONObject("controls") == null ? null
            : metadata(getEntityId()).getJSONObject("controls").get(key);
        if (control == null && spec instanceof com.alibaba.fastjson.JSONObject) {
            // {"type": ..., bean values}: a control with its settings (a list grid's entity, entry and columns)
            control = ControlTypes.fromJsonString(((com.alibaba.fastjson.JSONObject) spec).toJSONString());
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        if (control == null) {
            String typeName = metadata(getEntityId()).getJSONObject("controls") == null ? null
                : metadata(getEntityId()).getJSONObject("controls").getString(key);
            Class<?> type = typeName == null ? Control.class : ControlTypes.find(typeName);
            if (type == null) {
                throw new IllegalStateException("control type not registered: " + typeName);
            }
            try {
                control = (Control) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return type.cast(getClientProxy());
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return type.cast(this instanceof kd.bos.list.IListView ? new kd.bos.list.plugin.ListViewPluginProxy(this)
                : new kd.bos.form.plugin.FormViewPluginProxy(this));
        }
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    /** The actions sent to the client (recorded). */
    public kd.bos.form.IClientViewProxy getClientProxy() {
        return (action, param) -> Trace.record("client action " + getPageId() + " " + action + " " + standin.Host.show(param));
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return views.get(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Only records; no visibility is kept, so nothing can read the change back, unlike the
        // host, which hides or shows the controls on the page.
        Trace.record("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Trace.record("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Trace.record("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        Trace.record("notification: " + message);
    }

    @Override
    public void openUrl(String url) {
        Trace.record("open url: " + url);
    }

    /**
     * The delay is ignored here; the host uses it for how long the tip stays shown.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Trace.record("error notification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Trace.record("success notification: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Trace.record("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only records the confirm: no message box is shown and the listener is never called back,
        // unlike the host, which raises the confirm callback when the user answers.
        Trace.record("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records: no page opens and no close callback ever fires, unlike the host, which
        // opens the form and calls back when it closes.
        if (parameter.getPageId() == null) {
            // the page the host opens gets an id; the scenario's "views" may hold it under "page-<form>"
            parameter.setPageId("page-" + parameter.getFormId());
        }
        Trace.record("showForm " + parameter.getFormId() + " " + Host.show(parameter.getCustomParams())
            + (parameter.getCloseCallBack() == null ? "" : " callback " + parameter.getCloseCallBack().getActionId())
            + (parameter instanceof kd.bos.list.ListShowParameter ? " list " + ((kd.bos.list.ListShowParameter) parameter)
                .getBillFormId() + " filters " + ((kd.bos.list.ListShowParameter) parameter).getListFilterParameter()
                : ""));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Trace.record("returnDataToParent " + Host.show(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnData = data;
        Trace.record("setReturnData " + Host.show(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        // Only records; the page stays open and its plug-ins hear no closing events, unlike the
        // host.
        Trace.record("close");
    }

    @Override
    public void updateView() {
        // the stand-in has no client to refresh
    }

    /** Records the operation asked for; the stand-in runs no operation of its own here and answers success. */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey) {
        Trace.record("invokeOperation " + operateKey);
        return new kd.bos.entity.operate.result.OperationResult();
    }

    /** As invokeOperation, with the option's variables recorded. */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        Trace.record("invokeOperation " + operateKey + " " + Host.show(option.getVariables()));
        return new kd.bos.entity.operate.result.OperationResult();
    }

    @Override
    public void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        Trace.record("operation result: " + (result.isSuccess() ? "success" : "failed")
            + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    @Override
    public void sendFormAction(IFormView view) {
        Trace.record("sendFormAction " + view.getPageId());
    }
}
