package de.eq3.cbcs.vertx.eventbus.shell;

/**
 * How the backend deletes a device (JSON key "deleteMode" of DEVICE_DELETE, the constant name).
 */
public enum DeviceDeleteMode {
    /** The device is excluded over the air, and removed once it confirmed. */
    Normal,
    /** The device is removed from the server even if it cannot be reached. */
    Force
}
