package de.eq3.cbcs.devicemanagement;

/**
 * Firmware versions of an access point: installed ones (set on connect) and available ones (from
 * the firmware info frame). Coprocessor versions are packed "a.b.c" as (a &lt;&lt; 16) | (b &lt;&lt; 8) | c.
 */
public interface IVersionInformation {

    void setHardwareVersion(String version);

    void setLocalBootloaderVersion(String version);

    void setWebBootloaderVersion(String version);

    void setApplicationVersionAsMajorMinorPatch(String version);

    String getApplicationVersionAsMajorMinorPatch();

    /**
     * Packed form: for example "1.4.12" is (1 << 16) | (4 << 8) | 12 = 65536 + 1024 + 12 = 66572.
     * b and c must each be below 256, or they overlap the next field.
     */
    void setCoprocessorApplicationVersion(long version);

    void setCoprocessorBootloaderVersion(long version);

    /** Sets the coprocessor application version from "a.b.c". */
    void setCoprocessorApplicationVersionAsMajorMinorPatch(String version);

    /** Sets the coprocessor bootloader version from "a.b.c". */
    void setCoprocessorBootloaderVersionAsMajorMinorPatch(String version);

    void setNewVersionAvailable(boolean newVersionAvailable);

    boolean isNewVersionAvailable();

    void setAvailableApplicationVersion(String version);

    void setAvailableLocalBootloaderVersion(String version);

    void setAvailableWebBootloaderVersion(String version);

    void setPackVersion(String version);

    String getPackVersion();
}
