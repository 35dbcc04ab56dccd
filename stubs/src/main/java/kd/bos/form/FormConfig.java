// Stand-in for the host platform's class: a deployed form's settings: its entity and caption ("caption" of metadata/<form>.json, else its number).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.form.FormView;

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return formId;
    }

    public LocaleString getCaption() {
        String caption = FormView.metadata(formId).getString("caption");
        return new LocaleString(caption == null ? formId : caption);
    }
}
