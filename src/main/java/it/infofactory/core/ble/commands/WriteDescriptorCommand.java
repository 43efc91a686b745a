/*
 * Writes a given value to one descriptor of a characteristic after enabling local notification
 * delivery for that characteristic. A null gatt or a missing service is logged, reported to the
 * receiver with an empty message and returned as false, which executeSafe treats as a failed
 * attempt. Otherwise the result of writeDescriptor becomes the command result.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import it.infofactory.core.ble.IBLENotificationReceiver;

import java.util.UUID;

public class WriteDescriptorCommand extends IBLECommand {
	private static final String TAG = "if."+WriteDescriptorCommand.class.getSimpleName();
	private UUID descriptor;
	private byte[] value;

	public WriteDescriptorCommand(UUID service, UUID characteristic, UUID descriptor, byte[] value, BluetoothGatt bluetoothGatt,
			int responseBufferLenght, IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, true, responseBufferLenght, TAG, uiNotificationReceiver);
		this.descriptor = descriptor;
		this.value = value;
	}

	@Override
	public boolean execute(BluetoothGatt bluetoothGatt) {
		if (bluetoothGatt == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized Thread " + Thread.currentThread().getName());
			uiNotificationReceiver.onCommandError("");
			return false;
		}
		BluetoothGattService s = bluetoothGatt.getService(service);
		if (s == null) {
			Log.w(TAG, "No service " + service.toString() + " found Thread " + Thread.currentThread().getName());
			uiNotificationReceiver.onCommandError("");
			return false;
		}

		BluetoothGattCharacteristic ch = s.getCharacteristic(characteristic);
		bluetoothGatt.setCharacteristicNotification(ch, true);
		// A missing characteristic or descriptor makes these calls throw; executeSafe logs the
		// exception and counts the attempt as failed.
		BluetoothGattDescriptor dsc = ch.getDescriptor(descriptor);
		dsc.setValue(value);
		return bluetoothGatt.writeDescriptor(dsc);
	}

}
