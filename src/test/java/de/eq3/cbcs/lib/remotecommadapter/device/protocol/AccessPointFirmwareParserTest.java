/*
 * Checks how the firmware parser turns the two payload kinds into dotted version strings. The
 * confirm payload yields the installed versions of each part, and the info payload yields the
 * available versions plus a flag saying whether a new version is on offer. Each assertion calls
 * one getter on the same array and compares the result with the expected string. The parser is
 * stateless between calls, so a single instance serves both tests.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccessPointFirmwareParserTest {

    /**
     * One shared parser instance is enough, because each getter reads only the array it is given.
     */
    private final AccessPointFirmwareParser parser = new AccessPointFirmwareParser();

    @Test
    public void confirmPayloadGivesTheInstalledVersions() {
        byte[] confirm = { 1, 2, 1, 0, 3, 1, 1, 0, 2, 8, 4, 2, 8, 5, 1, 4, 2, 0, 0 };
        assertEquals("12", parser.getHWVersionConfirm(confirm));
        assertEquals("1.0.3", parser.getLBVersionConfirm(confirm));
        assertEquals("1.1.0", parser.getWBVersionConfirm(confirm));
        assertEquals("2.8.4", parser.getAppVersionConfirm(confirm));
        assertEquals("2.8.5", parser.getCoProAppVersionConfirm(confirm));
        assertEquals("1.4.2", parser.getCoProBLVersionConfirm(confirm));
    }

    @Test
    public void infoPayloadGivesTheAvailableVersions() {
        byte[] info = { 1, 1, 0, 4, 1, 1, 1, 2, 9, 0, 2, 9, 1, 3, 0, (byte) 200 };
        assertTrue(parser.isNewVersionInfo(info));
        assertEquals("1.0.4", parser.getLBVersionInfo(info));
        assertEquals("1.1.1", parser.getWBVersionInfo(info));
        assertEquals("2.9.0", parser.getAppVersionInfo(info));
        assertEquals("2.9.1", parser.getCoProAppVersionInfo(info));
        assertEquals("3.0.200", parser.getPackVersioninfo(info));
        // A zero-filled info payload of the same 16-byte length is expected to report no new
        // version. This keeps the flag tied to the payload's content rather than to its length.
        assertFalse(parser.isNewVersionInfo(new byte[16]));
    }
}
