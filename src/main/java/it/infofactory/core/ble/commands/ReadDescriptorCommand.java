/*
 * Reads one descriptor, given by UUID, of a characteristic. execute resolves the characteristic
 * through the base class and returns the result of readDescriptor, and the command is built to
 * wait for a notification.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import it.infofactory.core.ble.IBLENotificationReceiver;

import java.util.UUID;

public class ReadDescriptorCommand extends IBLECommand {
	private static final String TAG = "if."+ReadDescriptorCommand.class.getSimpleName();
	private UUID descriptor;

	public ReadDescriptorCommand(UUID service, UUID characteristic, UUID descriptor, BluetoothGatt bluetoothGatt, int responseBufferLenght,
								IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, true, responseBufferLenght, TAG, uiNotificationReceiver);
		this.descriptor = descriptor;
	}

	@Override
	public boolean execute(BluetoothGatt bluetoothGatt) {
		BluetoothGattCharacteristic ch = getCharacteristic(bluetoothGatt);
		// If getCharacteristic returned null, this call throws; executeSafe logs the exception and
		// treats the attempt as failed.
		return bluetoothGatt.readDescriptor(ch.getDescriptor(descriptor));
	}

}
