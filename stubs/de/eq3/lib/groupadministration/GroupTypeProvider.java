/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.lib.groupadministration;

/**
 * Provides the HmIP group types. The stand-in holds no groups, so there is nothing to provide.
 */
public class GroupTypeProvider {
}
