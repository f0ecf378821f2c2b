package de.eq3.cbcs.devicedescription;

/**
 * A kind of direct link a channel supports (named in the device description data). Two channels
 * can be linked when they share a link type; equality is by name.
 */
public final class LinkType {

    private final String name;

    public LinkType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Compares by name only, so types read separately from the description data still match;
        // hashCode agrees.
        return other instanceof LinkType && name.equals(((LinkType) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
