package it.infofactory.core;

/**
 * Class to represent the command in the BLE Command queue
 */
public class QueuedCommand implements ICommand{

	/**
	 * Three FAILED results in a row become final. The first two are reported as CONTINUE.
	 */
	private static final int MAX_RETRIES = 3;

	private ICommand command;

	private String address;

	private int port;

	/** Retry counter */
	private int retries = 0;

	/** This guard prevents the notification to be called multiple times */
	private boolean notified;

	/**
	 * Set the BLE device and the command
	 * 
	 * @param command
	 */
	public QueuedCommand(ICommand command, String address, int port) {
		// Stored for callers through the getters. notifyResponse forwards its own address and port
		// arguments, not these.
		this.command = command;
		this.address = address;
		this.port = port;
	}

	/**
	 * Returns the BLE related to the queued command
	 * 
	 * @return device BLE device
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the command
	 * 
	 */
	@Override
	public byte[] getCommand() {
		return command.getCommand();
	}

	@Override
	public void addNotification(byte[] value) {
		command.addNotification(value);
	}

	/**
	 * Returns the command action
	 * 
	 */
	@Override
	public String getCommandAction() {
		return command.getCommandAction();
	}

	/**
	 * Returns the command failure text
	 * 
	 */
	@Override
	public String getCommandFailed() {
		return command.getCommandFailed();
	}

	/**
	 * Returns the command success text
	 * 
	 */
	@Override
	public String getCommandSuccess() {
		return command.getCommandSuccess();
	}

	/**
	 * Command timeout
	 */
	@Override
	public long getCommandTimeout() {
		return command.getCommandTimeout();
	}

	@Override
	public int getCurrCommandIndex() {
		return command.getCurrCommandIndex();
	}

	@Override
	public int getNumOfCommandsToExecute() {
		return command.getNumOfCommandsToExecute();
	}

	public int getPort() {
		return port;
	}

	/**
	 * Get the BLE response commands
	 * 
	 * @return byte[] response
	 */
	@Override
	public byte[] getResponse() {
		return command.getResponse();
	}

	@Override
	public boolean isFrameCompleted() {
		return command.isFrameCompleted();
	}

	/**
	 * Returns true if this command notified a final result
	 * 
	 * @return
	 */
	public boolean isNotified() {
		return notified;
	}

	@Override
	public boolean notifyProgress() {
		return command.notifyProgress();

	}

	/**
	 * Notify the response to the command
	 * 
	 */
	@Override
	public CommandExecutionStatus notifyResponse(byte[] response, String address, int port) {
		CommandExecutionStatus result = CommandExecutionStatus.FAILED;

		/**
		 * An empty response counts as a failure
		 */
		if (response.length > 0) {
			result = command.notifyResponse(response, address, port);
		} else {
			result = CommandExecutionStatus.FAILED;
		}
		switch (result) {
		case CONTINUE:
			// A CONTINUE from the wrapped command resets the counter, so only consecutive failures
			// count toward the limit.
			retries = 0;
			notified = false;
			this.resetResponse();
			break;
		case FAILED:
			retries++;
			// Below the limit, the response is cleared and CONTINUE is returned, so the caller
			// resends instead of seeing FAILED.
			if (retries < MAX_RETRIES) {
				notified = false;
				this.resetResponse();
				return CommandExecutionStatus.CONTINUE;
			} else {
				// notified stays set once a final result exists, either SUCCESS or exhausted
				// retries.
				notified = true;
			}
			break;
		case SUCCESS:
			notified = true;
			break;
		default:
			break;
		} // switch (result)
		return result;
	}

	@Override
	public void resetResponse() {
		command.resetResponse();
	}
}
