package it.infofactory.core;

/**
 * Contract for a single or composite command. notifyResponse returns CONTINUE to keep a command
 * going. QueuedCommand wraps any implementation and forwards every call. getCurrCommandIndex moves
 * through 0..N-1, where N is getNumOfCommandsToExecute. addNotification and isFrameCompleted are
 * passed through unchanged.
 */
public interface ICommand {

    /**
     * @return It returns the number of commands in a composite BLE command from 1 to N. For single command,
     * for example, it returns 1. It is used to execute two or more commands together. For example,
     * if you need to use the acknowledgment of the previous command or to read the battery level,
     * you might need to access two characteristics.
     */
    int getNumOfCommandsToExecute();

    /**
     * In a composite BLE command it returns the current number of command, from 0 to N-1
     */
    int getCurrCommandIndex();

    /**
     * Method to return the command to send to the BLE Peripheral Device
     *
     * @return byte[] command to send
     */
    byte[] getCommand();

    /**
     * Get the BLE response commands
     *
     * @return byte[] response
     */
    byte[] getResponse();

    /**
     * Notify the response received for the command
     *
     * @param response
     * @return execution status
     */
    CommandExecutionStatus notifyResponse(byte[] response, String address, int port);

    /**
     * Method to allow the processing of a progress
     */
    boolean notifyProgress();

    /**
     * Return the command action -> Example: Send the client generated LUK ...
     *
     * @return command action
     */
    String getCommandAction();

    /**
     * Return the command Success -> Example: A Success was detected when sending the client generated LUK ...
     *
     * @return Command Success
     */
    String getCommandSuccess();

    /**
     * Return the command Failed -> Example: A failure was detected when sending the client generated LUK ...
     *
     * @return Command failed
     */
    String getCommandFailed();

    /**
     * Reset the response of the command
     */
    void resetResponse();

    /**
     * Returns the timeout for the command.
     *
     * @return
     */
    long getCommandTimeout();

    /**
     * Add a notification to command.
     *
     * @param value
     */
    void addNotification(byte[] value);

    boolean isFrameCompleted();
}
