/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.groupdevice.hmip.service;

import de.eq3.ccu.virtualdevice.VirtualDeviceHandler;
import de.eq3.ccu.virtualdevice.VirtualDeviceHolder;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupMemberProvider;
import de.eq3.lib.groupadministration.GroupPropagationService;
import de.eq3.lib.groupadministration.GroupTypeProvider;

import io.vertx.core.Vertx;

/**
 * Handles the virtual devices of HmIP groups between the crRFD's and the HM server's Vert.x
 * instances, and holds the providers the {@link HmIPGroupService} works with.
 */
public class HmIPGroupDeviceHandler {

    private final VirtualDeviceHandler virtualDeviceHandler;
    private final VirtualDeviceHolder virtualDeviceHolder;
    private final Vertx crRFDVertx;
    private final Vertx hmServerVertx;
    private final GroupAdministrationService groupAdministrationService;

    private final GroupTypeProvider groupTypeProvider = new GroupTypeProvider();
    private final GroupMemberProvider groupMemberProvider = new GroupMemberProvider();
    private final GroupPropagationService groupPropagationService = new GroupPropagationService();

    public HmIPGroupDeviceHandler(VirtualDeviceHandler virtualDeviceHandler, VirtualDeviceHolder virtualDeviceHolder,
            Vertx crRFDVertx, Vertx hmServerVertx, GroupAdministrationService groupAdministrationService) {
        this.virtualDeviceHandler = virtualDeviceHandler;
        this.virtualDeviceHolder = virtualDeviceHolder;
        this.crRFDVertx = crRFDVertx;
        this.hmServerVertx = hmServerVertx;
        this.groupAdministrationService = groupAdministrationService;
    }

    public GroupTypeProvider getGroupTypeProvider() {
        return groupTypeProvider;
    }

    public GroupMemberProvider getGroupMemberProvider() {
        return groupMemberProvider;
    }

    public GroupPropagationService getGroupPropagationService() {
        return groupPropagationService;
    }
}
