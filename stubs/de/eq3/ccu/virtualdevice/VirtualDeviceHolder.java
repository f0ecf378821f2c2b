/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.virtualdevice;

/**
 * Holds the virtual devices of the HM server. The stand-in framework creates none.
 */
public class VirtualDeviceHolder {
}
