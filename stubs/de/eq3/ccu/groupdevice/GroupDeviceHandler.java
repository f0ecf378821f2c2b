/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.groupdevice;

/**
 * Handles the virtual devices of BidCoS groups. The stand-in holds no groups, so there are none.
 */
public class GroupDeviceHandler {
}
