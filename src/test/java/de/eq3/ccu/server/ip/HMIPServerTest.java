/*
 * Runs HMIPServer's main in a child JVM with the test's class path and the temporary folder as its
 * working directory. The first test writes both configuration files with a free local port, waits
 * up to 40 seconds for the started file named in HMServer.conf, and expects HTTP 200 from the
 * server root. The second test starts the server without arguments and expects exit code 1 and a
 * usage text. tearDown destroys whichever child is still running.
 */
package de.eq3.ccu.server.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as a user does, in a process of its own.
 */
public class HMIPServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void bothPartsStartAndTheHmServerAnswers() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed again so the
        // child can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The relative paths resolve against the temporary folder, because it is the child's
        // working directory.
        write("crRFD.conf", "Crrfd.SGTIN=3014F711A0001F5A499B2C01\nPersistence.Directory=data/persistence\n");
        write("HMServer.conf", "HMServer.Url=127.0.0.1:" + port + "\nHMServer.Started.File=data/hmserver.started\n");
        server = start("crRFD.conf", "HMServer.conf");

        File started = new File(folder.getRoot(), "data/hmserver.started");
        long deadline = System.currentTimeMillis() + 40000;
        // The loop also ends as soon as the child exits, so a failed start does not wait out the
        // 40 seconds.
        while (!started.exists() && server.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue("started file", started.exists());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void wrongArgumentCountPrintsTheUsageAndExits1() throws Exception {
        server = start();
        // waitFor returns false if the child is still running after 20 seconds.
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, server.exitValue());
        try (InputStream out = server.getInputStream()) {
            assertTrue(new String(readAll(out), StandardCharsets.UTF_8).contains("HM/IP Configuration File"));
        }
    }

    private void write(String name, String content) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private Process start(String... args) throws Exception {
        String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = HMIPServer.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Output is piped only for a run without arguments, so the usage test can read it;
        // otherwise it goes to the test's console, so a long-running server never stalls on a full
        // pipe.
        return new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true)
                .redirectOutput(args.length == 0 ? ProcessBuilder.Redirect.PIPE : ProcessBuilder.Redirect.INHERIT)
                .start();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 at end of stream, and it never returns 0 for a non-empty buffer, so the
        // loop stops only at the end of the output.
        for (int n; (n = in.read(chunk)) > 0;) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
