// Stand-in for the host platform's class: checks the permission of an import or export in each main org.
package kd.bos.form.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ImportPermissionService {

    /** True when the user has the permission item on the entity in every main org (org 0 when none); else the result fails. */
    public boolean validatePermission(ImportPermissionParam param) {
        List<Long> orgIds = new ArrayList<>(param.getMainOrgIds());
        if (orgIds.isEmpty()) {
            orgIds.add(0L);
        }
        String entity = param.getRealEntityId() == null ? param.getCurrentEntityId() : param.getRealEntityId();
        for (Long orgId : orgIds) {
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, param.getBizAppId(),
                entity, param.getPermissionItemId()) != 1) {
                if (param.getResult() != null) {
                    param.getResult().setSuccess(false);
                    param.getResult().setMessage(ResManager.loadKDString("无“%s”的操作权限。", "ImportPermissionService_0",
                        "bos-form", param.getOperateName()));
                }
                return false;
            }
        }
        return true;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
