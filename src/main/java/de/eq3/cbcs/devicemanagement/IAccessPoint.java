package de.eq3.cbcs.devicemanagement;

/**
 * An access point (radio adapter) as the devices see it.
 */
public interface IAccessPoint {

    /** @return the access point id (its SGTIN as hex) */
    String getID();
}
