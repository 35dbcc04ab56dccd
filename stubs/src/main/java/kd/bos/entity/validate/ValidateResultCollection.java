// Stand-in for the host platform's class: the results of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addValidateError(String key, ValidateResult result) {
        result.setValidatorKey(key);
        errors.add(result);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : errors) {
            all.addAll(result.getValidationErrorInfos());
        }
        return all;
    }

    public boolean isSuccess() {
        return errors.stream().allMatch(ValidateResult::isSuccess);
    }
}
