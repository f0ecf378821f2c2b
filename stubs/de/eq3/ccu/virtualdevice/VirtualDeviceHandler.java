/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.virtualdevice;

/**
 * Connects the virtual devices to the logic layer (Rega).
 */
public class VirtualDeviceHandler {

    /**
     * Loads the virtual device handlers from the handler file. The stand-in framework has no
     * virtual devices and no handler file, so there is nothing to load.
     */
    public void initFromHandlerFile() {
    }
}
