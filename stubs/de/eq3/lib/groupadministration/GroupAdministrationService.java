/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.lib.groupadministration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Administers the groups of the registered group services and keeps them in the group storage.
 */
public class GroupAdministrationService {

    private final Map<String, IGroupService> services = new HashMap<>();
    private Properties groups = new Properties();

    /**
     * Registers the services, loads the stored groups and writes them back, so the group storage
     * file exists from here on.
     */
    public void init(GroupPersistanceProviderFileSystem provider, Map<String, IGroupService> groupServices) throws IOException {
        services.putAll(groupServices);
        groups = provider.load();
        provider.save(groups);
    }
}
