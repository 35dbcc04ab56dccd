// Stand-in for the host platform's class: what an operation reports: success, message, ids done, validation messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errorInfos = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(IOperateInfo info) {
        errorInfos.add(info);
    }

    /** The operation's own error messages, each as an OperateErrorInfo. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>(errorInfos.size());
        for (IOperateInfo info : errorInfos) {
            if (info instanceof OperateErrorInfo) {
                all.add((OperateErrorInfo) info);
            } else {
                OperateErrorInfo copy = new OperateErrorInfo();
                copy.setMessage(info.getMessage());
                copy.setPkValue(info.getPkValue());
                copy.setLevel(info.getLevel());
                copy.setTitle(info.getTitle());
                all.add(copy);
            }
        }
        return all;
    }

    /** The operation's own error messages, then every validation message. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateResult.getAllErrorInfo());
        return all;
    }
}
