package de.eq3.cbcs.util.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a setting that is given either directly or in a file that another setting names.
 */
public final class ServicePropertyHelper {

    private ServicePropertyHelper() {
    }

    /**
     * @param valueKey
     *            the key whose value is used when it is set and not empty
     * @param fileKey
     *            the key naming a file whose trimmed content is used otherwise
     * @param defaultValue
     *            the value when neither gives one
     * @return the value
     * @throws IOException
     *             if the named file cannot be read
     */
    public static String get(String valueKey, String fileKey, String defaultValue) throws IOException {
        String value = ServiceProperties.get(valueKey);
        // An empty value counts as unset. Values are already trimmed, so a value of only blanks
        // does too.
        if (value != null && !value.isEmpty()) {
            return value;
        }
        String fileName = ServiceProperties.get(fileKey);
        // A missing file, or a path that names a folder, falls through to the default without an
        // exception.
        if (fileName != null && new File(fileName).isFile()) {
            // Trimmed so that a trailing line break is dropped; an empty or blank file also gives
            // the default.
            String content = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.US_ASCII).trim();
            if (!content.isEmpty()) {
                return content;
            }
        }
        return defaultValue;
    }
}
