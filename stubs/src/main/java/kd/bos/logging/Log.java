// Stand-in for the host platform: a logger; warnings and errors go to standard error, info only
// when the system property host.log is set.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(String message, Throwable throwable);
}
