/*
 * Receives the asynchronous GATT events for a connection opened by DeviceUtils.printDeviceInfo.
 * Once the link reports connected it asks for service discovery, and the discovered services come
 * back through onServicesDiscovered, which hands them to DeviceUtils for logging. Characteristic
 * reads are dumped through DeviceUtils.printCharacteristic, and every other callback calls the
 * superclass and logs its status.
 */
package it.infofactory.core.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Logs every GATT event. Its only action is to start service discovery once a connection is made;
 * the services are printed once discovered.
 */
public class GattCallBack extends BluetoothGattCallback {

	/**
	 * Also passed to the DeviceUtils print helpers, so all output from one connection appears
	 * under this single tag.
	 */
	private static final String TAG = "if.MAGNETO.GATT_CALLBACK";
	private Context context;

	public GattCallBack(Context context) {
		super();
		this.context =context;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		Log.d(TAG, "onCharacteristicChanged");
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		Log.d(TAG, "onCharacteristicRead -> STATUS=" + status);
		// Prints the characteristic's value as space-separated hex bytes, or a marker text when
		// the value is null or empty.
		DeviceUtils.printCharacteristic(TAG, characteristic);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		Log.d(TAG, "onCharacteristicWrite -> STATUS="+status);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		Log.d(TAG, "onConnectionStateChange -> STATUS=" +status + " NEW STATE="+newState);

        // Connecting and disconnecting states match neither branch and are only logged by the line
        // above.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");
            // The logged boolean only says whether discovery was started; the service list arrives
            // later in onServicesDiscovered.
            Log.i(TAG, "Attempting to start service discovery:" +gatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected from GATT server.");
        }

	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorRead(gatt, descriptor, status);
		Log.d(TAG, "onDescriptorRead -> STATUS="+status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		Log.d(TAG, "onDescriptorWrite -> STATUS="+status);
	}


	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		super.onReadRemoteRssi(gatt, rssi, status);
		Log.d(TAG, "onReadRemoteRssi -> STATUS="+status + " RSSI="+rssi);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		super.onReliableWriteCompleted(gatt, status);
		Log.d(TAG, "onReliableWriteCompleted -> STATUS="+status);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		Log.d(TAG, "onServicesDiscovered -> STATUS="+status);
		// Only a successful discovery prints the service tree; any other status is logged as a
		// warning.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.d(TAG, "GATT_SUCCESS");
			Log.v(TAG,"\tlancio il connect....");
			Log.v(TAG,"\tIndirizzo del device: "+gatt.getDevice().getAddress());
			// Walks each service, recursing into its included services before listing its
			// characteristics.
			DeviceUtils.printDeviceServices(TAG, gatt.getServices());
		} else {
			Log.w(TAG, "onServicesDiscovered received: " + status);
		}
	}



}
