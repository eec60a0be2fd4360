/*
 * SerialModule: a stand-in for the cellular module on the serial line, for
 * runs and tests without one. It is not the module: it serves a
 * pseudo-terminal made by socat and answers only what cmd_IpCertMgr and
 * SerialAT send, keeping the certificates it is sent in memory.
 *
 *     java stubs/SerialModule.java <port path>
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class SerialModule {

    private SerialModule() {
        throw new AssertionError();
    }

    /**
     * {@link #main()}. Makes the pseudo-terminal pair and answers the tool
     * until it is stopped.
     * @param   args the port path that the tool opens
     */
    public static void main(String[] args) throws Exception {
        String modulePort = args[0] + ".module";
        Process socat = new ProcessBuilder("socat",
                "pty,raw,echo=0,link=" + args[0],
                "pty,raw,echo=0,link=" + modulePort).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        while (!Files.exists(Path.of(modulePort))) {
            Thread.sleep(50);
        }
        Map<Integer, byte[]> certs = new HashMap<>();
        try (DataInputStream in = new DataInputStream(
                new FileInputStream(modulePort));
                OutputStream out = new FileOutputStream(modulePort)) {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString().trim();
                line.setLength(0);
                if (command.equals("AT^SBNW=\"is_cert\",-1")) {
                    out.write("\r\nSECURE CMD READY: SEND COMMAND ...\r\n"
                            .getBytes());
                    out.flush();
                    int operation = in.read();
                    int index = in.read();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (operation == 'W') {
                        certs.put(index, data);
                        out.write("SECURE CMD END OK\r\n".getBytes());
                    } else if (operation == 'R' && certs.containsKey(index)) {
                        out.write(certs.get(index));
                        out.write("\r\nSECURE CMD END OK\r\n".getBytes());
                    } else {
                        out.write("SECURE CMD ERROR\r\n".getBytes());
                    }
                } else if (command.startsWith("AT")) {
                    out.write("\r\nOK\r\n".getBytes());
                } else {
                    out.write("\r\nERROR\r\n".getBytes());
                }
                out.flush();
            }
        }
    }
}
