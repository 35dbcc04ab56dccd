// Stand-in for the host platform's class: a plug-in the host calls on an organisation-change event; it answers with a check report.
package kd.bos.org.event;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.org.model.OrgChangeCheckReport;

public abstract class AbstractOrgChangeEventServicePlugin {
    /** What the host calls when the event fires. */
    public Object handleEvent(KDBizEvent evt) {
        return handleEventAndReturnCheckReport(evt);
    }

    protected abstract OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt);
}
