// Stand-in for the host platform's class: a form operation a project may program; checks the operation's permission first.
package kd.bos.form.operate;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.IListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class DefaultDynamicFormOperate extends FormOperate {
    /** The main org of the bill the operation runs on (bill views). */
    protected Long mainOrgId;

    public boolean needSelectData() {
        return true;
    }

    /** On a list the permission is checked through checkRightInListForm; a failed check stops the operation. */
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (getView() instanceof IListView) {
            checkRightInListForm(EntityMetadataCache.getDataEntityType(getEntityId()), result);
        }
        return result.isSuccess();
    }

    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        return 1;
    }

    protected void doPermission(OperationResult result, String permissionItemId, Long orgId) {
        doPermission(result, permissionItemId, Collections.singletonList(orgId));
    }

    /** Checks the user's permission item in each org; a refused one fails the result with a message. */
    protected void doPermission(OperationResult result, String permissionItemId, List<Long> orgIds) {
        String appId = getView().getFormShowParameter().getAppId();
        for (Long orgId : orgIds) {
            if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId,
                getRealPermissionEntityId(), permissionItemId) != 1) {
                result.setSuccess(false);
                result.setMessage(ResManager.loadKDString("无“%s”的操作权限。", "DefaultDynamicFormOperate_0", "bos-form",
                    getOperateName().toString()));
                return;
            }
        }
    }
}
