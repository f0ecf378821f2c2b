package de.eq3.cbcs.devicemanagement.persistence;

/**
 * Name and type of one persisted device property. The type is the Java type name the serializer
 * switches on: "String", "int", "long", "byte" or "boolean".
 */
public class PropertyHolder {

    private final String name;
    private final String type;

    /**
     * Both values are final. The name is also the holder's key in Annotated's maps.
     */
    public PropertyHolder(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
