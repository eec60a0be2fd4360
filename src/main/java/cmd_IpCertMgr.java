import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

public final class cmd_IpCertMgr {

    /**
     * Throwing here keeps the class from being instantiated even through reflection.
     */
    private cmd_IpCertMgr() {
        throw new AssertionError();
    }

    /**
     * {@link #latchSbnwReady}. Counted down by SerialComm when the module
     * answers "SECURE CMD READY: SEND COMMAND ...".
     */
    public static CountDownLatch latchSbnwReady = new CountDownLatch(1);
    /**
     * {@link #latchSbnwEnd}. Counted down by SerialComm when the secure
     * command has ended, with or without errors.
     */
    public static CountDownLatch latchSbnwEnd = new CountDownLatch(1);
    /**
     * {@link #showModuleResponse}. Print the module's whole answer to the
     * secure command.
     */
    public static Boolean showModuleResponse = false;
    /**
     * {@link #USAGE}. Printed when the command line is not understood.
     */
    static final String USAGE = "\n Usage: java -jar cmd_IpCertMgr.jar"
            + " -comPort <port> -comSpeed <baud> [-flowCtrl]"
            + " [-showModuleResponse]\n"
            + "   -cmd writecert -certIndex <n> -certFile <PEM or DER file>\n"
            + "   -cmd readcert -certIndex <n>\n";

    /**
     * {@link main()}. Writes one certificate to the module, or reads one
     * back, through one secure command.
     * @param   args
     */
    public static void main(String[] args) throws InterruptedException {
        String comPort = null;
        Integer comSpeed = null;
        Boolean flowCtrl = false;
        String cmd = null;
        Integer certIndex = null;
        String certFile = null;
        try {
            // A value option given last makes args[++i] run past the end, and a non-numeric number
            // fails in Integer.valueOf; the catch below turns both into the usage text.
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "-comPort": comPort = args[++i]; break;
                    case "-comSpeed": comSpeed = Integer.valueOf(args[++i]);
                        break;
                    case "-flowCtrl": flowCtrl = true; break;
                    case "-showModuleResponse": showModuleResponse = true;
                        break;
                    case "-cmd": cmd = args[++i]; break;
                    case "-certIndex": certIndex = Integer.valueOf(args[++i]);
                        break;
                    case "-certFile": certFile = args[++i]; break;
                    default: throw new IllegalArgumentException(args[i]);
                }
            }
        } catch (RuntimeException e) {
            // A value missing or not a number, or an unknown option: usage
            cmd = null;
        }
        // cmd is null after a parse failure, and "writecert".equals(null) is false, so that case
        // falls through to the usage check.
        Boolean writeCert = "writecert".equals(cmd);
        // -certFile is required only for writecert and ignored for readcert; any other -cmd value
        // is refused.
        if (comPort == null || comSpeed == null || certIndex == null
                || !(writeCert ? certFile != null : "readcert".equals(cmd))) {
            System.out.println(USAGE);
            System.exit(-1);
        }

        X509Certificate cert = null;
        // A read sends no data, so its frame is 6 bytes with a length of 0.
        byte[] data = new byte[0];
        if (writeCert) {
            try (InputStream certStream = new FileInputStream(certFile)) {
                // The factory accepts PEM or DER, and getEncoded always yields DER, so the module
                // gets DER whatever the file format.
                cert = (X509Certificate) CertificateFactory
                        .getInstance("X.509").generateCertificate(certStream);
                data = cert.getEncoded();
            } catch (Exception e) {
                // This exits before the port is opened; the tests check that no serial traffic
                // happens.
                System.out.println("\n Certificate " + certFile
                        + " could not be read: " + e.getMessage() + "\n");
                System.exit(-1);
            }
        }

        SerialComm.connectSerial(comPort, comSpeed, flowCtrl);
        SerialComm.sendStringToSerial("AT^SBNW=\"is_cert\",-1\r");
        // The wait has no time limit, and the frame must not be sent before the module asks for
        // it.
        latchSbnwReady.await();
        // Operation, certificate index, data length (big-endian), data
        SerialComm.sendByteStreamToSerial(ByteBuffer.allocate(6 + data.length)
                .put((byte) (writeCert ? 'W' : 'R'))
                .put(certIndex.byteValue()).putInt(data.length).put(data)
                .array());
        latchSbnwEnd.await();
        SerialComm.closePort();

        if (!SerialComm.showCert) {
            System.exit(-1);
        }
        // cert is still null only for readcert, because a write prints the file's certificate
        // rather than reading it back.
        if (cert == null) {
            // The certificate read stands in DER before "SECURE CMD END OK"
            try {
                cert = (X509Certificate) CertificateFactory
                        .getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(
                        SerialComm.receiveByteBuffer.toByteArray()));
            } catch (Exception e) {
                System.out.println("\n Certificate could not be read from "
                        + "the module's answer: " + e.getMessage() + "\n");
                System.exit(-1);
            }
        }
        // The tests look for "Subject: CN=" in this text.
        System.out.println(cert);
        System.exit(0);
    }
}
