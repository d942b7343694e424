// Stand-in for the host platform: hands out loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                if (System.getProperty("host.log") != null) {
                    write("INFO", message, args);
                }
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable throwable) {
                write("ERROR", message, new Object[] {throwable});
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(level).append(' ').append(name).append(": ").append(message);
                for (Object arg : args) {
                    text.append(" | ").append(arg instanceof Throwable ? arg.getClass().getName() + ": " + ((Throwable) arg).getMessage() : arg);
                }
                System.err.println(text);
            }
        };
    }
}
