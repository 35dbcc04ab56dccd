// Stand-in for the host platform's class: whether an operation is deployed on the entity; the stand-in has no such metadata, so every one is.
package kd.bos.svc.util;

import kd.bos.form.IFormView;

public class OpExistChecker {
    public static Boolean check(String entityId, String operationType, IFormView view) {
        return Boolean.TRUE;
    }
}
