// Stand-in for the host platform's interface: an open bill (document) form.
package kd.bos.bill;

import kd.bos.entity.datamodel.IBillModel;
import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    @Override
    IBillModel getModel();
}
