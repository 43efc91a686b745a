/*
 * Turns notifications off by building exactly like EnableNotificationCommand: every constructor
 * argument goes unchanged to the parent, and only getDescriptorValue is overridden, so the
 * descriptor write the parent performs carries the platform's disable value.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import it.infofactory.core.ble.IBLENotificationReceiver;

import java.util.UUID;

/**
 * The counterpart of EnableNotificationCommand: writes the descriptor's disable value.
 */
public class DisableNotificationCommand extends EnableNotificationCommand {

	public DisableNotificationCommand(UUID service, UUID characteristic, BluetoothGatt bluetoothGatt, int responseBufferLenght,
										IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, responseBufferLenght, uiNotificationReceiver);
	}

	@Override
	protected byte[] getDescriptorValue() {
		return BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
	}
}
