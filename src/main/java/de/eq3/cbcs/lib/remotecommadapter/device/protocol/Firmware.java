package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

/**
 * A firmware version of three parts, each taken from one unsigned frame byte (0..255).
 */
public class Firmware {

    private int major;
    private int minor;
    private int patch;

    public Firmware() {
    }

    public void setMajor(byte major) {
        // The mask reads the byte as unsigned. For example, (byte) 0xFA gives 250, not -6.
        this.major = major & 0xFF;
    }

    public void setMinor(byte minor) {
        this.minor = minor & 0xFF;
    }

    public void setPatch(byte patch) {
        this.patch = patch & 0xFF;
    }

    /**
     * @return the version as "major.minor.patch", for example "2.8.10"
     */
    public String getVersionAsMajorMinorPatch() {
        return major + "." + minor + "." + patch;
    }
}
