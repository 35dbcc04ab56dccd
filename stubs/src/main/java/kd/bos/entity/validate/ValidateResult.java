// Stand-in for the host platform's class: the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();
    private String validatorKey;

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    /** Every message, as the operation's error messages (each a ValidationErrorInfo). */
    public List<kd.bos.entity.operate.result.OperateErrorInfo> getAllErrorInfo() {
        return new ArrayList<>(errors);
    }

    /** Every message as given. */
    public List<ValidationErrorInfo> getValidationErrorInfos() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.stream().noneMatch(e -> e.getLevel() != ErrorLevel.Warning);
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }
}
