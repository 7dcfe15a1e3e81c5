package gnu.io;

import java.io.File;

/**
 * Stands in for RXTX's gnu.io.CommPortIdentifier here, handing on to jSerialComm; on a till
 * RXTXcomm.jar takes its place. Only the members the driver calls.
 */
public class CommPortIdentifier {

	private final String m_Path;

	private CommPortIdentifier(String path) {
		m_Path = path;
	}

	/**
	 * A name without a leading / is taken as /dev/NAME, so COM1 is /dev/COM1.
	 */
	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		String path = portName.startsWith("/") ? portName : "/dev/" + portName;
		if (!new File(path).exists()) {
			throw new NoSuchPortException(portName);
		}
		return new CommPortIdentifier(path);
	}

	public SerialPort open(String appName, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(m_Path);
		if (!port.openPort(0)) {
			throw new PortInUseException(m_Path);
		}
		return new SerialPort(port);
	}
}
