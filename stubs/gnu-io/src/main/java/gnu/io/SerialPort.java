package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for RXTX's gnu.io.SerialPort here, handing on to jSerialComm; on a till RXTXcomm.jar
 * takes its place. Only the members the driver calls.
 */
public class SerialPort {

	// RXTX's values, which jSerialComm shares for these settings.
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_EVEN = 2;

	/**
	 * read() gives -1 when no byte comes within this many milliseconds.
	 */
	static final int RECEIVE_TIMEOUT = 3000;

	private final com.fazecast.jSerialComm.SerialPort m_Port;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		m_Port = port;
		m_Port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, RECEIVE_TIMEOUT, 0);
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		if (!m_Port.setComPortParameters(baudRate, dataBits, stopBits, parity)) {
			throw new UnsupportedCommOperationException("Invalid Parameter");
		}
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int available() {
				return m_Port.bytesAvailable();
			}

			@Override
			public int read() {
				byte[] b = new byte[1];
				return m_Port.readBytes(b, 1) == 1 ? b[0] & 0xFF : -1;
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (m_Port.writeBytes(b, len, off) != len) {
					throw new IOException("write failed on " + m_Port.getSystemPortPath());
				}
			}
		};
	}

	public void close() {
		m_Port.closePort();
	}
}
