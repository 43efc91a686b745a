package it.infofactory.core;

/**
 * Exception to notify the failure of send the command
 */
public class SendCommandException extends Exception {

    /**
     * Raised when a command cannot be sent. The constructors mirror those of Exception.
     */
    public SendCommandException() {
        super();

    }

	public SendCommandException(String message, Throwable cause) {
		super(message, cause);
	}

	public SendCommandException(String message) {
		super(message);
	}

	public SendCommandException(Throwable cause) {
		super(cause);
	}
}
