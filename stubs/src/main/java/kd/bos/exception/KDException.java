package kd.bos.exception;

/**
 * Stand-in for the platform: the platform's unchecked exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
