package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the platform: the result of an operation. The stand-in runs no validator, so an
 * operation always succeeds and leaves the message null.
 */
public class OperationResult {

    private final boolean success = true;

    private final String message = null;

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
