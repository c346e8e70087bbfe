/*
 * Each logger prints "LEVEL name - message" to stderr, plus the stack trace of any throwable
 * given; info fills "{}" markers in order and leaves surplus markers or arguments unused.
 */
package kd.bos.logging;

/**
 * Stand-in for the platform: loggers that write to stderr.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {

            private void write(String level, String message, Throwable error) {
                System.err.println(level + " " + name + " - " + message);
                if (error != null) {
                    error.printStackTrace();
                }
            }

            @Override
            public void info(String message) {
                write("INFO", message, null);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder text = new StringBuilder(message);
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    text.replace(at, at + 2, String.valueOf(arg));
                }
                write("INFO", text.toString(), null);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message, error);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error), error);
            }
        };
    }
}
