// Stand-in for the host platform's Log: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);
}
