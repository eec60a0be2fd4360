/*
 * Checks that SerialAT, on a pseudo-terminal served by stubs/SerialModule.java, receives exactly
 * "\r\nOK\r\n" in answer to a plain AT command.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;

class SerialATTest {

    @Test
    void answersAtWithOk() throws Exception {
        String port = new File("target/ttySerialAT").getAbsolutePath();
        Process module = cmd_IpCertMgrTest.startModule(port);
        try {
            System.setProperty("gnu.io.rxtx.SerialPorts", port);
            SerialAT.connectSerial(port, 115200, false);
            SerialAT.sendStringToSerial("AT\r");
            // Polls up to 200 times at 50 ms, about 10 seconds, and stops early once the reply's
            // final OK line has arrived.
            for (int i = 0; i < 200 && !SerialAT.receiveBuffer.endsWith(
                    "OK\r\n"); i++) {
                Thread.sleep(50);
            }
            SerialAT.closePort();
            assertEquals("\r\nOK\r\n", SerialAT.receiveBuffer);
        } finally {
            module.destroy();
            module.waitFor();
        }
    }
}
