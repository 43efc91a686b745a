package it.infofactory.core.rxBLE.activities;

/**
 * Callbacks raised by BleConnectionManager. Progress, success, failure and didConnected are posted
 * through runOnUiThread, while didDisconnected and onConnectionFailure run on the caller's thread.
 * onConnectionFailure receives a null throwable when a read or write is attempted while
 * disconnected. BleConnectionManager never calls didUpdated or onError.
 */
public interface UIMessageInterface {

    /**
     * Notifies intermediate progresses of the command execution
     *
     * @param deviceAddress the name of the peripheral device implementing the gatt server
     * @param commandName the name of the currently executing command
     * @param data the command execution progress data if any
     * @param currentCmdIndex the current execution command index
     * @param totCommandsToSend the total number of commands to send
     */
   void onCommandProgress (String deviceAddress
            , String commandName
            , byte[] data
            , int currentCmdIndex
            , int totCommandsToSend);

    /**
     * Notifies the completion of the command sequence
     *
     * @param deviceAddress device uuid/mac address
     * @param commandName the unique name of the command
     * @param data the response data
     */
    void onCommandSuccessiful (String deviceAddress
            , String commandName
            , byte[] data);

    /**
     * Notifies a failure in the command sequence
     *
     * @param deviceAddress device address
     * @param commandName the unique name of the command
     * @param data the response data
     */
    void onCommandFailed (String deviceAddress
            , String commandName
            , byte[] data);

    /**
     * Notify a connection failure
     * @param address the mac address or the identification of the device failing the connection
     * @param throwable the instance of a throwable
     */
    void onConnectionFailure(String address, Throwable throwable);

    /**
     * Notifies an update of the device
     * @param address the mac address or the identification of the device
     */
    void didUpdated(String address);

    /**
     * Notifies the connection of the device
     * @param address the mac address or the identification of the connected device
     */
    void didConnected(String address);

    /**
     * Notifies the disconnection of the device
     * @param address the mac address or the identification of the disconnected device
     */
    void didDisconnected(String address);

    /**
     * Comunicate an error code has been recognized
     * @param address the mac address or the identification of the connected device
     * @param code the error code identifier
     * @param errorName the error name
     * @param data additional data for the error
     */
        void onError(String address, Integer code, String errorName, Integer data);
}
