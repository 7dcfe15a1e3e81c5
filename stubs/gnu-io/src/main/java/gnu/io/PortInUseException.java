package gnu.io;

/**
 * Stands in for RXTX's gnu.io.PortInUseException here; on a till RXTXcomm.jar takes its place.
 */
public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
