package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The configuration of the server: the properties of one file (the crRFD configuration), read by key.
 * <p>
 * A key may be a pattern such as <code>"Adapter.{0}.Type"</code>; the forms that take an index put it in
 * place of <code>{0}</code>. A key that is not set reads as <code>null</code> or as the given default.
 * Reading before {@link #init(String)} or {@link #init()} throws a {@link NullPointerException}.
 */
public final class ServiceProperties {

    /**
     * The file {@link #init()} reads, relative to the working folder.
     */
    public static final String DEFAULT_CONFIG_FILE = "conf/crRFD.conf";

    /**
     * Shared by the whole JVM. It is null until an init method runs, and each later init replaces
     * it as a whole.
     */
    private static Properties properties;

    private ServiceProperties() {
    }

    /**
     * Loads {@link #DEFAULT_CONFIG_FILE} when it exists, else starts with no properties.
     *
     * @throws UncheckedIOException
     *             if the file cannot be read
     */
    public static void init() {
        // A missing file is not an error; every read then returns null or its default.
        if (!new File(DEFAULT_CONFIG_FILE).isFile()) {
            properties = new Properties();
            return;
        }
        try {
            init(DEFAULT_CONFIG_FILE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the properties of the given file, replacing those loaded before.
     *
     * @param configFile
     *            the properties file
     * @throws IOException
     *             if the file cannot be read
     */
    public static void init(String configFile) throws IOException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            loaded.load(in);
        }
        // Assigned only after the whole file is read, so a failed read keeps the properties loaded
        // before.
        properties = loaded;
    }

    public static String get(String key) {
        String value = properties.getProperty(key);
        // Trimmed, so a value of only blanks reads as an empty string, not as null or the default.
        return value == null ? null : value.trim();
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : value;
    }

    public static String get(String pattern, int index) {
        return get(format(pattern, index));
    }

    public static String get(String pattern, int index, String defaultValue) {
        return get(format(pattern, index), defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        // A set value that is not a number throws NumberFormatException; the default applies only
        // when the key is unset.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static int getInt(String pattern, int index, int defaultValue) {
        return getInt(format(pattern, index), defaultValue);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        String value = get(key);
        // Any set value other than "true", ignoring case, reads as false, not as the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean has(String pattern, int index) {
        return get(format(pattern, index)) != null;
    }

    /**
     * Sets a property for the rest of the run, adding it or replacing its value.
     */
    public static void addOrReplaceConfig(String key, String value) {
        // Not written to the file; the next init replaces it.
        properties.setProperty(key, value);
    }

    private static String format(String pattern, int index) {
        // The index is passed as a string so MessageFormat does not group its digits. With 1000
        // this gives "Adapter.1000.Type", not "Adapter.1,000.Type" as in locales that group
        // digits.
        return MessageFormat.format(pattern, String.valueOf(index));
    }
}
