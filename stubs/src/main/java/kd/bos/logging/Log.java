package kd.bos.logging;

/**
 * Stand-in for the platform: a logger.
 */
public interface Log {

    void info(String message);

    /** The "{}" placeholders are filled from the arguments in order. */
    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);
}
