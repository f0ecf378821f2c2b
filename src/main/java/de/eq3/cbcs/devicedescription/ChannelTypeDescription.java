package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a kind of channel is: its link role, the link types it supports, its configuration
 * parameters and its value parameters (each with defaults).
 */
public class ChannelTypeDescription {

    private final String name;
    /**
     * Decides which side of a direct link a channel of this type takes.
     */
    private final LinkRole linkRole;
    private final List<LinkType> linkTypes;
    private final ConfigurationDescription configurationDescription;
    /**
     * Uses the same parameter-list type as the configuration, but holds the channel's value
     * parameters and their defaults.
     */
    private final ConfigurationDescription valueDescription;

    /**
     * @param name
     *            the channel type name from the description data
     * @param linkRole
     *            SENDER or RECEIVER
     * @param linkTypes
     *            the supported link types (may be empty)
     * @param configurationDescription
     *            the configuration parameters with defaults
     * @param valueDescription
     *            the value parameters with defaults
     */
    public ChannelTypeDescription(String name, LinkRole linkRole, List<LinkType> linkTypes,
            ConfigurationDescription configurationDescription, ConfigurationDescription valueDescription) {
        this.name = name;
        this.linkRole = linkRole;
        // Copied and wrapped, so later changes to the caller's list do not reach this description,
        // and callers cannot modify it.
        this.linkTypes = Collections.unmodifiableList(new ArrayList<>(linkTypes));
        this.configurationDescription = configurationDescription;
        this.valueDescription = valueDescription;
    }

    public String getName() {
        return name;
    }

    public LinkRole getLinkRole() {
        return linkRole;
    }

    public List<LinkType> getLinkTypes() {
        return linkTypes;
    }

    public ConfigurationDescription getConfigurationDescription() {
        return configurationDescription;
    }

    public ConfigurationDescription getValueDescription() {
        return valueDescription;
    }
}
