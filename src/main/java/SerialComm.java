import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

/**
 * Same port handling as SerialAT, plus it watches the replies for secure command markers and
 * releases the matching waits in cmd_IpCertMgr. Failures print a message and exit with status -1.
 */
public final class SerialComm {

    /**
     * Throwing keeps the class from being instantiated, even through reflection.
     */
    private SerialComm() {
        throw new AssertionError();
    }

    private static CommPortIdentifier portId;
    /**
     * {@link #serialPort}. The used serial port instance.
     */
    public static SerialPort serialPort;
    /**
     * {@link #moduleResponse}. The last chunk of text received from the
     * module is stored here.
     */
    public static String moduleResponse;
    /**
     * {@link #receiveBuffer}. A whole string being built upon each incoming
     * chunk from the serial line.
     */
    private static String receiveBuffer = "";
    /**
     * {@link #receiveByteBuffer}. A whole byte array being built upon each
     * incoming chunk from the serial line.
     */
    public static ByteArrayOutputStream receiveByteBuffer =
            new ByteArrayOutputStream();
    /**
     * {@link #chunk}. Byte array holding incoming string.
     */
    private static byte[] chunk;
    /**
     * {@link #PORT_OPEN_TIMEOUT}. Serial port open timeout. See
     * PortInUseException
     */
    static final int PORT_OPEN_TIMEOUT = 5000;
    /**
     * {@link #showCert}. Only show certificate if secure command ended without errors.
     */
    public static Boolean showCert = false;
    /**
     * {@link sendStringToSerial()}. Send string to serial output.
     * @param   outputStream
     */
    public static void sendStringToSerial(String outputStream) {
        try {
            serialPort.getOutputStream().write(outputStream.getBytes());
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            closePort();
            System.exit(-1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            closePort();
            System.exit(-1);
        }
    }

    /**
     * {@link sendByteStreamToSerial()}. Send byte array to serial output.
     * @param   outputStream
     */
    public static void sendByteStreamToSerial(byte[] outputStream) {
        try {
            serialPort.getOutputStream().write(outputStream);
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
            closePort();
            System.exit(-1);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            closePort();
            System.exit(-1);
        }
    }

    /**
     * {@link connectSerial()}. Try to connect to the given serial port with the
     * given speed.
     *
     * @param      comPort
     * @param      comSpeed
     * @param      flowCtrl
     */
    public static void connectSerial(String comPort, int comSpeed,
            Boolean flowCtrl) {

        try {
            portId = CommPortIdentifier.getPortIdentifier(comPort);
        } catch (Exception ex) {
            System.out.println("\n Serial port " + comPort + " not found!\n");
            System.exit(-1);
        }
        try {
            // Waits up to PORT_OPEN_TIMEOUT milliseconds (5000, i.e. 5 s) for another owner to
            // release the port.
            serialPort = (SerialPort) portId.open("", PORT_OPEN_TIMEOUT);
        } catch (PortInUseException e) {
            System.out.println("\n Port open failed. Please check if port is "
                    + "not used.\n");
            System.exit(-1);
        }

        // Set port parameters and flow control
        try {
            // 8N1 framing at comSpeed baud.
            serialPort.setSerialPortParams(comSpeed, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            if (flowCtrl) {
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
                        | SerialPort.FLOWCONTROL_RTSCTS_OUT);
            } else {
                serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            }
        } catch (UnsupportedCommOperationException e) {
            System.out.println("\n Connection error - cmd_IpCertMgr "
                    + "terminated!");
            closePort();
            System.exit(-1);
        }

        // Start a serial port event listener
        try {
            PortListener portReader = new PortListener();
            portReader.initialize();
        } catch (Exception ex) {
            System.out.println("\n Port listener failed to initialize - "
                    + "cmd_IpCertMgr terminated!");
            closePort();
            System.exit(-1);
        }
    }

    /**
     * closePort()
     * Closes serial port on application exit.
     */
    public static void closePort() {
        // The listener is detached first so serialEvent does not run against a closing port.
        serialPort.removeEventListener();
        serialPort.close();
    }

    /**
     * PortListener(). Serial data available listener.
     */
    static class PortListener implements SerialPortEventListener {
        public InputStream input;

        /**
         * {@link #initialize()}. The Port Listener waits for the event "Data
         * available on the serial buffer".
         */
        public void initialize() {
            try {
                // input is assigned before the listener is added, so serialEvent never reads from
                // a null stream.
                input = serialPort.getInputStream();
                serialPort.addEventListener(this);
                // Without this call no DATA_AVAILABLE events are delivered.
                serialPort.notifyOnDataAvailable(true);
            } catch (final TooManyListenersException ex) {
                System.out.println("Too many listeners! " + ex.getMessage());
                closePort();
                System.exit(-1);
            } catch (final Exception e) {
                System.out.println("Error during serial listener init: " + e
                        .getMessage());
                closePort();
                System.exit(-1);
            }
        }

        /**
         * {@link #serialEvent()}. Handles the "Data available" event.
         */
        @Override
        public synchronized void serialEvent(final SerialPortEvent oEvent) {

            if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try {
                        /* Read the available bytes, convert them to a string
                        *  and append them to the receive buffers     */
                        int i = input.available();
                        // The array is sized to what is buffered right now, so one reply may
                        // arrive over several events.
                        chunk = new byte[i];
                        input.read(chunk, 0, i);
                        moduleResponse = new String(chunk);
                        // Markers are searched in the accumulated text, not in the single chunk,
                        // so a marker split across two events is still found.
                        receiveBuffer = receiveBuffer + moduleResponse;
                        // Raw bytes are kept alongside the text so binary content is not changed
                        // by charset decoding. This buffer is cleared only when the ready marker
                        // arrives, so after END OK it holds everything received since then. The
                        // checks below form an else-if chain: ready first, then END OK, then the
                        // errors. Only one branch acts per event, and a buffer holding both END OK
                        // and an error counts as success.
                        receiveByteBuffer.write(chunk, 0, chunk.length);

                    // Search for the secure command ready message.
                    if (receiveBuffer.contains(
                            "SECURE CMD READY: SEND COMMAND ...\r\n")) {
                            // Print the ready message.
                        System.out.println(receiveBuffer);
                        // Reset string
                        receiveBuffer = "";
                        // Reset byte array
                        receiveByteBuffer.reset();
                        /* Only when the "SECURE CMD READY: SEND COMMAND ...\r\n"
                        * (SBNW_READY) is received, continue sending (unblock the SBNW_READY
                        * latch when this string is received) */
                        cmd_IpCertMgr.latchSbnwReady.countDown();
                        // Search for the secure command end message.
                    } else if (receiveBuffer.contains(
                            "SECURE CMD END OK")) {
                        // Secure command completed successfully.
                        showCert = true;
                        // The success reply is printed only on request, while error replies below
                        // are always printed.
                        if (cmd_IpCertMgr.showModuleResponse) {
                            System.out.println(receiveBuffer);
                        }
                        // Reset string
                        receiveBuffer = "";
                        // showCert and the buffer are updated before the latch is released, so the
                        // waiting thread sees the final result and the next command starts from an
                        // empty string.
                        cmd_IpCertMgr.latchSbnwEnd.countDown();
                        // Search for secure command error messages.
                    } else if (receiveBuffer.contains(
                            "SECURE CMD LENGTH ERROR") ||
                            receiveBuffer.contains(
                            "SECURE CMD ERROR")) {
                            // Secure command failed.
                            showCert = false;
                            System.out.println(receiveBuffer);
                            // Failure releases the same end latch as success, so the waiter has to
                            // read showCert to tell the two apart.
                            cmd_IpCertMgr.latchSbnwEnd.countDown();
                    }
                } catch (final Exception e) {
                    // Any read failure ends the process.
                    System.out.println(e.getMessage());
                    closePort();
                    System.exit(-1);
                }
            }
        }
    }
}
