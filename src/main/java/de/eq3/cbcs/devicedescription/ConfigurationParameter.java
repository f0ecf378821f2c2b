package de.eq3.cbcs.devicedescription;

/**
 * One described parameter: its name and default value.
 */
public class ConfigurationParameter {

    private final String name;
    /**
     * Typed as Object because the default may be a Number, Boolean or String, so callers check the
     * type before use.
     */
    private final Object defaultValue;

    /**
     * @param defaultValue
     *            a Number, Boolean or String, or null when the parameter has no default
     */
    public ConfigurationParameter(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
