package gnu.io;

/**
 * Stands in for RXTX's gnu.io.NoSuchPortException here; on a till RXTXcomm.jar takes its place.
 */
public class NoSuchPortException extends Exception {

	public NoSuchPortException(String message) {
		super(message);
	}
}
