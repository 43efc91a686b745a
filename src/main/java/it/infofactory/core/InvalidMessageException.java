package it.infofactory.core;

/**
 * Exception to notify that an error occurred when the messages are parsed into the protocol
 *
 */
public class InvalidMessageException extends Exception {

	/**
	 * Thrown by validateChecksumOrThrow when the stored and computed checksums differ.
	 */
	public InvalidMessageException() {
		super();
	}

	public InvalidMessageException(String message) {
		super(message);
	}
}
