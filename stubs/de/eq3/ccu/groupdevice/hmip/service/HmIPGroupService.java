/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.groupdevice.hmip.service;

import de.eq3.lib.groupadministration.GroupMemberProvider;
import de.eq3.lib.groupadministration.GroupPropagationService;
import de.eq3.lib.groupadministration.GroupTypeProvider;
import de.eq3.lib.groupadministration.IGroupService;

/**
 * The group service for HmIP groups.
 */
public class HmIPGroupService implements IGroupService {

    private final GroupTypeProvider typeProvider;
    private final GroupMemberProvider memberProvider;
    private final GroupPropagationService propagationService;

    public HmIPGroupService(GroupTypeProvider typeProvider, GroupMemberProvider memberProvider,
            GroupPropagationService propagationService) {
        this.typeProvider = typeProvider;
        this.memberProvider = memberProvider;
        this.propagationService = propagationService;
    }

    @Override
    public String getServiceId() {
        return "HmIP";
    }
}
