package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform: the validators' results of an operation.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
