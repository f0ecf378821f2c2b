package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

/**
 *
 * Parses the content from the HAP frame and generates the correct Firmware
 * version
 *
 *
 */
public class AccessPointFirmwareParser {

    /**
     * Has no state; every method reads only the array it is given.
     */
    public AccessPointFirmwareParser() {

    }

    /**
     * Generates the HomeMatic IP hardware version from the given byte data
     *
     * @param frameData
     *                  (Firmware-Info/Confirm Frame without Header Data)
     * @return the hardware version of the HomeMatic IP Access Point
     */
    public String getHWVersionConfirm(byte[] frameData) {
        // Appending a byte gives its signed decimal value with no separator. Bytes 1 and 2 give
        // "12", and byte 0x80 gives "-128".
        StringBuffer hwVersion = new StringBuffer();
        hwVersion.append(frameData[0]);
        hwVersion.append(frameData[1]);
        return hwVersion.toString();
    }

    /**
     * Checks, if there is a new firmware version
     *
     * @param frameData
     *                  (Firmware-Info/Confirm Frame without Header Data)
     * @return <code>true</code> if a new firmware is available
     */
    public boolean isNewVersionInfo(byte[] frameData) {
        // Only the first byte is checked; any non-zero value counts as a new version.
        return (frameData[0] != 0x00);
    }

    /**
     * Generates the LB version out of an Firmware version frame. A Firmware version
     * frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getLBVersionConfirm(byte[] frameData) {
        // In a confirm frame, bytes 0 and 1 hold the hardware version, so the LB triple starts at
        // index 2.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[2]);
        fwVersion.setMinor(frameData[3]);
        fwVersion.setPatch(frameData[4]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the LB version out of an Firmware version frame. A Firmware version
     * frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getLBVersionInfo(byte[] frameData) {
        // An info frame has a single flag byte at index 0, so every triple sits one index lower
        // than in the confirm layout. Here LB is at 1 to 3, versus 2 to 4.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[1]);
        fwVersion.setMinor(frameData[2]);
        fwVersion.setPatch(frameData[3]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the WB version out of an Firmware version frame. A Firmware version
     * frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getWBVersionConfirm(byte[] frameData) {
        // Confirm layout: WB at 5 to 7, right after LB at 2 to 4.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[5]);
        fwVersion.setMinor(frameData[6]);
        fwVersion.setPatch(frameData[7]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the WB version out of an Firmware version frame. A Firmware version
     * frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getWBVersionInfo(byte[] frameData) {
        // Info layout: WB at 4 to 6, right after LB at 1 to 3.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[4]);
        fwVersion.setMinor(frameData[5]);
        fwVersion.setPatch(frameData[6]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the Application version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getAppVersionConfirm(byte[] frameData) {
        // Confirm layout: App at 8 to 10.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[8]);
        fwVersion.setMinor(frameData[9]);
        fwVersion.setPatch(frameData[10]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the Application version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getAppVersionInfo(byte[] frameData) {
        // Info layout: App at 7 to 9.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[7]);
        fwVersion.setMinor(frameData[8]);
        fwVersion.setPatch(frameData[9]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the CoPro Application version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getCoProAppVersionConfirm(byte[] frameData) {
        // Confirm layout: CoPro App at 11 to 13.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[11]);
        fwVersion.setMinor(frameData[12]);
        fwVersion.setPatch(frameData[13]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the CoPro Application version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getCoProAppVersionInfo(byte[] frameData) {
        // Info layout: CoPro App at 10 to 12.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[10]);
        fwVersion.setMinor(frameData[11]);
        fwVersion.setPatch(frameData[12]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the CoPro Bootloader version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getCoProBLVersionConfirm(byte[] frameData) {
        // This is the last confirm triple, so a confirm frame must hold at least 17 bytes, or an
        // ArrayIndexOutOfBoundsException is thrown.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[14]);
        fwVersion.setMinor(frameData[15]);
        fwVersion.setPatch(frameData[16]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }

    /**
     * Generates the Pack version out of an Firmware version frame. A
     * Firmware version frame is a Firmware-Info/Confirm Frame without Header Data
     *
     * @param frameData (Firmware-Info/Confirm Frame without Header Data)
     * @return the built version as major.minor.patch
     */
    public String getPackVersioninfo(byte[] frameData) {
        // The Pack version exists only in the info layout, at 13 to 15, so an info frame needs at
        // least 16 bytes. Confirm frames have no Pack field.
        Firmware fwVersion = new Firmware();
        fwVersion.setMajor(frameData[13]);
        fwVersion.setMinor(frameData[14]);
        fwVersion.setPatch(frameData[15]);
        return fwVersion.getVersionAsMajorMinorPatch();
    }
}
