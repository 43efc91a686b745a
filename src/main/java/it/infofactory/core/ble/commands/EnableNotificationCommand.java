/*
 * Enables indications for one characteristic: it turns on local notification delivery, then writes
 * the value from getDescriptorValue to the characteristic's client configuration descriptor. If
 * the characteristic has no such descriptor, the command marks itself finished on the spot instead
 * of issuing a write.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import it.infofactory.core.ble.GattAttributes;
import it.infofactory.core.ble.IBLENotificationReceiver;

import java.util.Arrays;
import java.util.UUID;

public class EnableNotificationCommand extends IBLECommand {
	private static final String TAG = "if."+EnableNotificationCommand.class.getSimpleName();
	
	public EnableNotificationCommand(UUID service, UUID characteristic, BluetoothGatt bluetoothGatt, int responseBufferLenght,
										IBLENotificationReceiver uiNotificationReceiver) {
		super(service, characteristic, bluetoothGatt, true, responseBufferLenght, TAG, uiNotificationReceiver);
	}

	@Override
	public boolean execute(BluetoothGatt bluetoothGatt) {
		BluetoothGattCharacteristic ch = getCharacteristic(bluetoothGatt);
		if (ch != null) {
			// The stack passes notifications on only for a characteristic enabled locally as well.
			bluetoothGatt.setCharacteristicNotification(ch, !Arrays.equals(getDescriptorValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
			BluetoothGattDescriptor descriptor = ch.getDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTION_UUID);
		    if (descriptor != null) { 
		    	descriptor.setValue(getDescriptorValue());
				bluetoothGatt.writeDescriptor(descriptor);
		    } else {
		    	// Clears waiting and sets notified, successiful and terminated, so the command
		    	// reads as done without any descriptor write.
		    	WaitForNotification(false);
		    	setNotified();
		    	setSuccessiful();
		    	setExecuteComplete();
		    }
		    
		    // True is returned whether or not a write was issued, and the result of
		    // writeDescriptor is not checked.
		    return true;
		}
		// False only when getCharacteristic returned null; executeSafe then marks the command
		// terminated and resets it for a retry.
		return false;
	}

	/**
	 * Subclasses may override this value; if it equals DISABLE_NOTIFICATION_VALUE, execute also
	 * passes false to setCharacteristicNotification.
	 */
	protected byte[] getDescriptorValue() {
		return BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
	}
}
