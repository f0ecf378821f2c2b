/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.groupdevice.service;

import de.eq3.ccu.groupdevice.GroupDeviceHandler;
import de.eq3.lib.groupadministration.GroupDefinitionProvider;
import de.eq3.lib.groupadministration.GroupMemberProvider;
import de.eq3.lib.groupadministration.IGroupService;

/**
 * The group service for BidCoS groups.
 */
public class BidCoSGroupService implements IGroupService {

    private final GroupDefinitionProvider definitionProvider;
    private final GroupMemberProvider memberProvider;
    private final GroupDeviceHandler deviceHandler;

    public BidCoSGroupService(GroupDefinitionProvider definitionProvider, GroupMemberProvider memberProvider,
            GroupDeviceHandler deviceHandler) {
        this.definitionProvider = definitionProvider;
        this.memberProvider = memberProvider;
        this.deviceHandler = deviceHandler;
    }

    @Override
    public String getServiceId() {
        return "BidCoS";
    }
}
