package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered set of described parameters (the configuration of a channel type, or its values).
 */
public class ConfigurationDescription {

    private final List<ConfigurationParameter> parameters;

    public ConfigurationDescription(List<ConfigurationParameter> parameters) {
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    /**
     * @return the parameter with that name, or null when it is not described
     */
    public ConfigurationParameter getParameter(String name) {
        // Linear scan in list order: with duplicate names the first match wins, and a null name
        // never matches.
        for (ConfigurationParameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    public List<ConfigurationParameter> getParameters() {
        return parameters;
    }
}
