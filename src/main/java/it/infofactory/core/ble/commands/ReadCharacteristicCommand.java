/*
 * Reads one characteristic: execute resolves it through the base class lookup and returns the
 * result of readCharacteristic as the command result. The constructor sets the command to wait for
 * a notification.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;

import it.infofactory.core.ble.IBLENotificationReceiver;

import java.util.UUID;

public class ReadCharacteristicCommand extends IBLECommand {
	private static final String TAG = "if."+ReadCharacteristicCommand.class.getSimpleName();
	
	public ReadCharacteristicCommand(UUID service, UUID characteristic, BluetoothGatt bluetoothGatt, int responseBufferLenght, IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, true, responseBufferLenght, TAG, uiNotificationReceiver);
	}

	@Override
	public boolean execute(BluetoothGatt bluetoothGatt) {
		return bluetoothGatt.readCharacteristic(getCharacteristic(bluetoothGatt));
	}

}
