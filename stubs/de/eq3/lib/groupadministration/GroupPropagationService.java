/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.lib.groupadministration;

/**
 * Propagates group changes to the HmIP devices. The stand-in holds no groups, so there is nothing to propagate.
 */
public class GroupPropagationService {
}
