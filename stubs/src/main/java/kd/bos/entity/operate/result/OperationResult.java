package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the platform: the result of an operation; success leaves the message null.
 */
public class OperationResult {

    private boolean success = true;

    private String message;

    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
