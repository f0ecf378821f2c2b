package de.eq3.cbcs.util;

/**
 * The logging facade of the server. Messages may hold SLF4J-style <code>{}</code> placeholders that are
 * replaced by the arguments in their order.
 */
public interface IEQ3Logger {

    /**
     * Check these before computing expensive log arguments. Formatting of {} messages already
     * happens only when the level is enabled.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void trace(String message);

    void trace(String message, Throwable throwable);

    /**
     * A Throwable given as the last argument, with no {} left for it, is logged as the exception.
     */
    void trace(String format, Object... arguments);

    void debug(String message);

    void debug(String message, Throwable throwable);

    void debug(String format, Object... arguments);

    void info(String message);

    void info(String message, Throwable throwable);

    void info(String format, Object... arguments);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void warn(String format, Object... arguments);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(String format, Object... arguments);
}
