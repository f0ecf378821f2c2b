/*
 * Stand-in for the local radio adapter (a HmIP radio module on a serial port): serves the
 * adapter's serial protocol on one end of a pseudo terminal, the server's SerialCommDevice opens
 * the other end.
 *
 *   socat -d -d pty,raw,echo=0,link=/tmp/hmip-a pty,raw,echo=0,link=/tmp/hmip-b &
 *   java -cp "target/classes:target/lib/*" de.eq3.stubs.radio.RadioModuleStub /tmp/hmip-b 3014F711A0001F5A49000001
 *
 * Arguments: the pty path, the module's SGTIN (24 hex digits) and optionally the state file
 * (default data/radio-module-<SGTIN>.properties).
 *
 * Serial framing (SerialFrameEncoder, where the layout is written, and SerialFrameDecoder, both
 * used here as they are): 0xFD | length (2, big-endian) | message | CRC-16/CCITT-FALSE (2) over
 * length and message, every byte after 0xFD that is 0xFC or 0xFD escaped as 0xFC, byte & 0x7F.
 * The messages and the module behind them: see RadioModule.
 */
package de.eq3.stubs.radio;

import de.eq3.cbcs.lib.nrjavaserialdevice.internal.SerialFrameDecoder;
import de.eq3.cbcs.lib.nrjavaserialdevice.internal.SerialFrameEncoder;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Runs a {@link RadioModule} on a pseudo terminal (see the top of this file).
 */
public final class RadioModuleStub {

    private RadioModuleStub() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2 || args.length > 3 || !args[1].matches("[0-9A-Fa-f]{24}")) {
            System.err.println("Usage: RadioModuleStub <pty path> <SGTIN, 24 hex digits> [state file]");
            System.exit(1);
        }
        String sgtin = args[1].toUpperCase();
        File stateFile = new File(args.length == 3 ? args[2] : "data/radio-module-" + sgtin + ".properties");
        SerialFrameEncoder encoder = new SerialFrameEncoder();
        try (InputStream in = new FileInputStream(args[0]); OutputStream out = new FileOutputStream(args[0])) {
            RadioModule module = new RadioModule(ByteArrayUtils.getBytes(sgtin), stateFile, message -> {
                try {
                    out.write(encoder.Encode(ByteBuffer.wrap(message)));
                    out.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            SerialFrameDecoder decoder = new SerialFrameDecoder();
            decoder.addFrameReceivedListner((accessPointId, message) -> {
                System.out.println("<- " + ByteArrayUtils.getHexString(message));
                module.handle(message);
            });
            System.out.println("Radio module " + sgtin + " on " + args[0] + ", state in " + stateFile);
            byte[] buffer = new byte[256];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                decoder.OnDataReceived(Arrays.copyOf(buffer, count));
            }
        }
    }
}
