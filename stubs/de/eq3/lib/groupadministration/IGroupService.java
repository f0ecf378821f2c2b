/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.lib.groupadministration;

/**
 * A group service registered with the {@link GroupAdministrationService} under its id.
 */
public interface IGroupService {

    String getServiceId();
}
