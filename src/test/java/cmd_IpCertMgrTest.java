/*
 * Runs cmd_IpCertMgr end to end, each time in a new JVM, against one SerialModule process on a
 * pseudo-terminal, and checks exit codes and printed output. The module process starts once before
 * all tests and keeps written certificates in memory, so a read only succeeds after a write to
 * that index during the same class run. writesCertificatesAndReadsThemBack therefore writes both
 * indexes before reading them, while readOfEmptyIndexFails uses index 9, which no test writes, so
 * it holds in any test order. Certificates come from keytool and are kept in the JUnit temporary
 * directory.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class cmd_IpCertMgrTest {

    static final String PORT = new File("target/ttyCertMgr").getAbsolutePath();
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static Process module;
    @TempDir
    static Path dir;

    /** Starts the module's stand-in from stubs/ and waits for its port. */
    static Process startModule(String port) throws Exception {
        // Launches stubs/SerialModule.java as a source-file program, which makes the socat link at
        // port; waits at most 200 times 50 ms, about 10 seconds, for that link and returns the
        // process either way.
        Process stub = new ProcessBuilder(JAVA, "stubs/SerialModule.java", port)
                .inheritIO().start();
        for (int i = 0; i < 200 && !new File(port).exists(); i++) {
            Thread.sleep(50);
        }
        return stub;
    }

    @BeforeAll
    static void start() throws Exception {
        module = startModule(PORT);
    }

    @AfterAll
    static void stop() throws Exception {
        module.destroy();
        module.waitFor();
    }

    /** Runs the tool on PORT in its own JVM: exit code, then its output. */
    static String[] run(String... args) throws Exception {
        // The tool gets the test class path, and the pty path in gnu.io.rxtx.SerialPorts, the
        // property the RXTX library reads for extra port names, so the library lists the pty path
        // as a port.
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp",
                System.getProperty("java.class.path"),
                "-Dgnu.io.rxtx.SerialPorts=" + PORT, "cmd_IpCertMgr",
                "-comPort", PORT, "-comSpeed", "115200"));
        command.addAll(List.of(args));
        // Every run overwrites the same out file, and stderr is merged into it, so error text and
        // certificate output are checked in one string.
        Path out = dir.resolve("out");
        Process tool = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        assertTrue(tool.waitFor(30, TimeUnit.SECONDS));
        // The exit code comes first as text, so System.exit(0) gives "0"; failing runs are only
        // checked to differ from "0".
        return new String[] {String.valueOf(tool.exitValue()),
                Files.readString(out)};
    }

    /** Makes a PEM certificate for the subject CN=name with keytool. */
    static String makeCert(String name) throws Exception {
        String keystore = dir.resolve(name + ".p12").toString();
        String file = dir.resolve(name + ".pem").toString();
        for (String args : List.of("-genkeypair -keyalg EC -dname CN=" + name,
                "-exportcert -rfc -file " + file)) {
            List<String> command = new ArrayList<>(List.of(
                    System.getProperty("java.home") + "/bin/keytool",
                    "-storepass", "changeit", "-keystore", keystore,
                    "-alias", name));
            // Arguments are split on spaces, so name must contain none; the first pass generates
            // an EC key pair, the second exports its certificate as PEM because of -rfc.
            command.addAll(List.of(args.split(" ")));
            assertEquals(0, new ProcessBuilder(command).inheritIO().start()
                    .waitFor());
        }
        return file;
    }

    @Test
    void writesCertificatesAndReadsThemBack() throws Exception {
        String[] written = run("-cmd", "writecert", "-certIndex", "1",
                "-certFile", makeCert("First"));
        assertEquals("0", written[0], written[1]);
        assertTrue(written[1].contains("Subject: CN=First"), written[1]);
        assertTrue(written[1].contains("SECURE CMD READY"), written[1]);
        assertFalse(written[1].contains("null\r\nSECURE CMD"), written[1]);
        assertEquals("0", run("-cmd", "writecert", "-certIndex", "2",
                "-certFile", makeCert("Second"))[0]);

        String[] first = run("-cmd", "readcert", "-certIndex", "1");
        assertEquals("0", first[0], first[1]);
        assertTrue(first[1].contains("Subject: CN=First"), first[1]);
        String[] second = run("-cmd", "readcert", "-certIndex", "2");
        assertEquals("0", second[0], second[1]);
        assertTrue(second[1].contains("Subject: CN=Second"), second[1]);
    }

    @Test
    void readOfEmptyIndexFails() throws Exception {
        String[] read = run("-cmd", "readcert", "-certIndex", "9");
        assertNotEquals("0", read[0]);
        assertTrue(read[1].contains("SECURE CMD ERROR"), read[1]);
        assertFalse(read[1].contains("Subject:"), read[1]);
    }

    @Test
    void badCommandLineOrCertificateOpensNoPort() throws Exception {
        // With no -certIndex, the tool prints usage and exits before any serial call.
        String[] missing = run("-cmd", "readcert");
        assertNotEquals("0", missing[0]);
        assertTrue(missing[1].contains("Usage:"), missing[1]);

        Path notCert = Files.writeString(dir.resolve("not.pem"), "not a cert");
        String[] bad = run("-cmd", "writecert", "-certIndex", "1",
                "-certFile", notCert.toString());
        assertNotEquals("0", bad[0]);
        assertTrue(bad[1].contains("could not be read"), bad[1]);
        for (String[] result : List.of(missing, bad)) {
            assertFalse(result[1].contains("Serial port"), result[1]);
            assertFalse(result[1].contains("SECURE CMD"), result[1]);
        }
    }
}
