package de.eq3.cbcs.server.local.base;

/**
 * The configuration of a local radio adapter ("Adapter.{index}.*") cannot be used.
 */
public class AdapterConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param adapterType the configured "Adapter.{index}.Type", may be null
     * @param adapterIndex the adapter's index, counted from 1
     * @param cause what made the configuration unusable
     */
    public AdapterConfigurationException(String adapterType, int adapterIndex, Throwable cause) {
        super(message(adapterType, adapterIndex), cause);
    }

    /**
     * @param adapterType the configured "Adapter.{index}.Type", may be null
     * @param adapterIndex the adapter's index, counted from 1
     */
    public AdapterConfigurationException(String adapterType, int adapterIndex) {
        super(message(adapterType, adapterIndex));
    }

    private static String message(String adapterType, int adapterIndex) {
        // Example: type null and index 2 give "Invalid configuration of adapter 2 (type null)".
        // The index is printed as passed, with no check of its range.
        return "Invalid configuration of adapter " + adapterIndex + " (type " + adapterType + ")";
    }
}
