package gnu.io;

/**
 * Stands in for RXTX's gnu.io.UnsupportedCommOperationException here; on a till RXTXcomm.jar takes its place.
 */
public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
