package it.infofactory.core.rxBLE.activities;

import com.polidea.rxandroidble.RxBleDevice;

import it.infofactory.core.ICommand;

import java.util.UUID;

/**
 * Any activity that will handle connection to BLE device have to implements this interface
 */
public interface IBLEActivityActions {

    /**
     * Connect to a specific peripheral device
     * @param macAddress the address of the peripheral
     * @param characteristicUUIDToBeNotified the characteristic uuid to be notified
     */
    void connect (String macAddress, UUID characteristicUUIDToBeNotified);

    /**
     * Connect to a peripheral device
     * @param characteristicUUIDToBeNotified the characteristic uuid to be notified
     */
    void connect (UUID characteristicUUIDToBeNotified);

    /**
     * Disconnect from the peripheral
     */
    void disconnect ();

    /**
     * Get if the peripheral device is connected
     * @return true if connected
     */
    boolean isConnected ();

    /**
     * Start notification for the peripheral characteristic uuid passed
     * @param characteristicUuid the characteristic uuid to be notified
     */
    void setupIndication (UUID characteristicUuid);

    /**
     * Notify the work flow that the notification has been set up
     */
    void notificationHasBeenSetUp ();

    /**
     * Callback to be invoked on notification
     * @param data the notification data
     */
    void onNotificationReceived (byte[] data);

    /**
     * Callback to be invoked when the device connection starts
     */
    void onConnectionStart ();

    /**
     * Callback to be invoked when the device connection fails
     * @param throwable the exception
     */
    void onConnectionFailure (Throwable throwable);

    /**
     * Callback to be invoked when device disconnected
     */
    void onConnectionFinished ();

    /**
     * Read the characteristic UUID passed
     * @param characteristicUuid the characteristic UUID
     */
    void readCharacteristic (UUID characteristicUuid);

    /**
     * Write data on the characteristic UUID passed
     * @param characteristicUuid the characteristic UUID
     * @param data the data to write
     */
    void writeCharacteristic (UUID characteristicUuid, byte [] data);

    /**
     * Callback to be invoked on characteristic read correctly completed
     * @param characteristicUuid the characteristic UUID red
     * @param data the data red
     */
    void onReadSuccess (UUID characteristicUuid, byte [] data);

    /**
     * Callback to be invoked on characteristic read failed
     * @param throwable exception occurred
     */
    void onReadFailure (Throwable throwable);

    /**
     * Callback to be invoked on characteristic write correctly completed
     * @param data the data written
     */
    void onWriteSuccess (byte [] data);

    /**
     * Callback to be invoked on characteristic write failed
     * @param throwable exception occurred
     */
    void onWriteFailure (Throwable throwable);

    /**
     * Callback to be invoked when notification setup failed
     * @param throwable exception occurred
     */
    void onNotificationSetupFailure (Throwable throwable);

    /**
     * Enqueue the command passed in the list of pending command to execute
     * @param command the command to be executed
     */
    void enqueue(ICommand command);

    /**
     * Get the peripheral device
     * @return the RxBleDevice instance
     */
    RxBleDevice getDevice();
}
