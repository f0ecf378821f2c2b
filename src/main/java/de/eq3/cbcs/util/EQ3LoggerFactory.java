package de.eq3.cbcs.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the {@link IEQ3Logger} instances of the server on top of SLF4J (bound to reload4j).
 */
public final class EQ3LoggerFactory {

    private EQ3LoggerFactory() {
    }

    /**
     * @param clazz
     *            the class that logs
     * @return a logger named after the class
     */
    public static IEQ3Logger getLogger(Class<?> clazz) {
        // A new wrapper on each call; it holds nothing but the SLF4J logger.
        return new Slf4jLogger(LoggerFactory.getLogger(clazz));
    }

    /**
     * Configures log4j from the given file and keeps watching it, so that a changed file is applied
     * while the server runs.
     *
     * @param log4jConfigFile
     *            the log4j properties file
     * @throws IOException
     *             if the file does not exist
     */
    public static void checkConfigurationFileForChanges(String log4jConfigFile) throws IOException {
        // Checked first so that a missing file or a null name reaches the caller as an exception,
        // instead of only starting a watch on a file that is not there.
        if (log4jConfigFile == null || !new File(log4jConfigFile).isFile()) {
            throw new FileNotFoundException("Log4j configuration file not found: " + log4jConfigFile);
        }
        // Each call starts another log4j watchdog thread that polls the file, every 60 seconds by
        // default, so call this once per process.
        PropertyConfigurator.configureAndWatch(log4jConfigFile);
    }

    /**
     * {@link IEQ3Logger} that hands every call on to an SLF4J logger.
     */
    private static final class Slf4jLogger implements IEQ3Logger {

        private final Logger logger;

        private Slf4jLogger(Logger logger) {
            this.logger = logger;
        }

        /**
         * Callers use these checks to skip building costly arguments; the {} forms already defer
         * formatting of the message itself.
         */
        @Override
        public boolean isTraceEnabled() {
            return logger.isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void trace(String message) {
            logger.trace(message);
        }

        @Override
        public void trace(String message, Throwable throwable) {
            logger.trace(message, throwable);
        }

        /**
         * SLF4J logs a trailing Throwable that has no placeholder left for it as the exception,
         * with its stack trace.
         */
        @Override
        public void trace(String format, Object... arguments) {
            logger.trace(format, arguments);
        }

        @Override
        public void debug(String message) {
            logger.debug(message);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            logger.debug(message, throwable);
        }

        @Override
        public void debug(String format, Object... arguments) {
            logger.debug(format, arguments);
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void info(String message, Throwable throwable) {
            logger.info(message, throwable);
        }

        @Override
        public void info(String format, Object... arguments) {
            logger.info(format, arguments);
        }

        @Override
        public void warn(String message) {
            logger.warn(message);
        }

        @Override
        public void warn(String message, Throwable throwable) {
            logger.warn(message, throwable);
        }

        @Override
        public void warn(String format, Object... arguments) {
            logger.warn(format, arguments);
        }

        @Override
        public void error(String message) {
            logger.error(message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            logger.error(message, throwable);
        }

        @Override
        public void error(String format, Object... arguments) {
            logger.error(format, arguments);
        }
    }
}
