// Stand-in for the host platform's class: a control of a form, with its key, its view and the listeners on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** Every listener added to this control, of any kind; the host hands the control's events to them. */
    public List<Object> getListeners() {
        return listeners;
    }

    public void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }
}
