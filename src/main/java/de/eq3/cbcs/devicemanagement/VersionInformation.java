/*
 * Holds an access point's version record as plain fields set through IVersionInformation. Most
 * values are stored as given, while the two coprocessor versions are longs set either directly or
 * from "a.b.c" text through pack. Only the application version, the pack version and the
 * new-version flag can be read back here.
 */
package de.eq3.cbcs.devicemanagement;

/**
 * The live version record an access point holds (see {@link IVersionInformation}).
 */
public class VersionInformation implements IVersionInformation {

    private String hardwareVersion;
    private String localBootloaderVersion;
    private String webBootloaderVersion;
    private String applicationVersion;
    /**
     * Set raw by setCoprocessorApplicationVersion or packed from text by the AsMajorMinorPatch
     * setter; both write this one field, so the last call wins.
     */
    private long coprocessorApplicationVersion;
    private long coprocessorBootloaderVersion;
    private boolean newVersionAvailable;
    private String availableApplicationVersion;
    private String availableLocalBootloaderVersion;
    private String availableWebBootloaderVersion;
    private String packVersion;

    @Override
    public void setHardwareVersion(String version) {
        this.hardwareVersion = version;
    }

    @Override
    public void setLocalBootloaderVersion(String version) {
        this.localBootloaderVersion = version;
    }

    @Override
    public void setWebBootloaderVersion(String version) {
        this.webBootloaderVersion = version;
    }

    @Override
    public void setApplicationVersionAsMajorMinorPatch(String version) {
        this.applicationVersion = version;
    }

    @Override
    public String getApplicationVersionAsMajorMinorPatch() {
        return applicationVersion;
    }

    @Override
    public void setCoprocessorApplicationVersion(long version) {
        this.coprocessorApplicationVersion = version;
    }

    @Override
    public void setCoprocessorBootloaderVersion(long version) {
        this.coprocessorBootloaderVersion = version;
    }

    @Override
    public void setCoprocessorApplicationVersionAsMajorMinorPatch(String version) {
        // If pack throws, the assignment does not happen and the previous value stays.
        this.coprocessorApplicationVersion = pack(version);
    }

    @Override
    public void setCoprocessorBootloaderVersionAsMajorMinorPatch(String version) {
        this.coprocessorBootloaderVersion = pack(version);
    }

    @Override
    public void setNewVersionAvailable(boolean newVersionAvailable) {
        this.newVersionAvailable = newVersionAvailable;
    }

    @Override
    public boolean isNewVersionAvailable() {
        return newVersionAvailable;
    }

    @Override
    public void setAvailableApplicationVersion(String version) {
        this.availableApplicationVersion = version;
    }

    @Override
    public void setAvailableLocalBootloaderVersion(String version) {
        this.availableLocalBootloaderVersion = version;
    }

    @Override
    public void setAvailableWebBootloaderVersion(String version) {
        this.availableWebBootloaderVersion = version;
    }

    @Override
    public void setPackVersion(String version) {
        this.packVersion = version;
    }

    @Override
    public String getPackVersion() {
        return packVersion;
    }

    /**
     * Packs "a.b.c" into (a << 16) | (b << 8) | c, each part taken as one unsigned byte.
     *
     * @throws IllegalArgumentException
     *             if the text is not three dot-separated numbers
     */
    static long pack(String version) {
        // Null becomes an empty array, so it fails the length check with the same exception as
        // malformed text.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        // split drops trailing empty parts, so "1.2." gives two parts and is rejected here; "1..3"
        // passes and then fails in parseInt with NumberFormatException, a subclass of
        // IllegalArgumentException.
        if (parts.length != 3) {
            throw new IllegalArgumentException("Version is not major.minor.patch: " + version);
        }
        long packed = 0;
        for (String part : parts) {
            // Each step shifts the earlier parts up one byte: "1.2.3" gives 1, then 258, then
            // 66051 (0x010203). The mask keeps only the low eight bits, so a part of 256 adds 0
            // and "-1" adds 255.
            packed = (packed << 8) | (Integer.parseInt(part.trim()) & 0xFF);
        }
        return packed;
    }
}
