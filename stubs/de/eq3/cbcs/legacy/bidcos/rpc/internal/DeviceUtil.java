/*
 * Stand-in for the HM server framework (legacy BidCoS RPC settings): only what HMIPServer calls.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import java.util.Properties;

/**
 * Holds the legacy settings HMIPServer applies before the crRFD starts.
 */
public final class DeviceUtil {

    private static volatile String addressPrefix = "";
    private static volatile Properties legacyParameters = new Properties();
    private static volatile boolean replaceEnumValueWithOrdinal;

    private DeviceUtil() {
    }

    public static void setAddressPrefix(String prefix) {
        addressPrefix = prefix;
    }

    public static void setLegacyParameters(Properties parameters) {
        legacyParameters = parameters;
    }

    public static void setReplaceEnumValueWithOrdinal(boolean replace) {
        replaceEnumValueWithOrdinal = replace;
    }
}
