/*
 * Keeps one BLE peripheral connected through a bound BluetoothLeService and turns the service's
 * broadcasts into calls on an IBLENotificationReceiver. A caller binds the service and registers
 * the receiver with a Context. Once the service is bound, onServiceConnected initializes it and
 * connects to the stored address. After that, broadcasts drive the state: discovered services and
 * their characteristics are copied into the shared BLEService record for mDeviceAddress, data
 * updates set values on those stored characteristics, and disconnects clear the flags and close
 * the link. Reads, writes and notification changes are forwarded to the service with the UI
 * receiver as the callback target.
 */
package it.infofactory.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDeviceManager {

	private final static String TAG = "if.BleDeviceManager";
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_DISCONNECTED = 0;
	private static BleDeviceManager s_instance = null;
	private IntentFilter intentFilter;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. Most public
	 * methods dereference it directly, so they expect the bind started by bindService to have
	 * connected.
	 */
	private BluetoothLeService mBluetoothLeService;
	private boolean mConnected = false;
	private String mDeviceAddress;

	private String mDeviceName;
	private BroadcastReceiver mGattUpdateReceiver;
	/**
	 * These flags let unregisterReceiver and unbindService skip the platform calls, which throw
	 * IllegalArgumentException for a receiver or connection that was never registered or bound.
	 */
	private boolean receiverRegistered = false;
	private boolean serviceBinded = false;
	/**
	 * Used without a null check on disconnects, data updates, command errors and successful
	 * discovery, so setUiNotificationManager must be called before broadcasts arrive.
	 */
	private IBLENotificationReceiver uiNotificationManager = null;

	/**
	 * Set true only when service discovery reports exactly two services, and cleared on any
	 * disconnect. isConnected returns this flag, not mConnected.
	 */
	private boolean ready = false;

	public BleDeviceManager(String mDeviceAddress, String mDeviceName) {
		this.mDeviceAddress = mDeviceAddress;
		this.mDeviceName = mDeviceName;

		initServiceConnection();

		// Broadcast receiver
		initBroadcastReceiver();

		// Creating intent filter
		initIntentFilter();
	}

	/**
	 * On connection it takes the service from the local binder, initializes it and connects to
	 * mDeviceAddress as it stands at that moment, so an address set by connect(String, String)
	 * before the bind completes is the one used. A failed initialization is only logged, and the
	 * connect call still runs.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}
			if (mDeviceAddress != null) {
				Log.d(TAG,
						"calling mBluetoothLeService.connect() in BleDeviceManager.onServiceConnected()");

				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Reads the new bytes and the characteristic UUID string from the broadcast extras, stores the
	 * bytes in the matching characteristic of this device's BLEService record, then passes the
	 * same UUID and bytes to the UI receiver. The log line reads value.length, so the broadcast
	 * must carry data.
	 */
	private void characteristicUpdated(Intent intent) {
		Map<String, BluetoothGattCharacteristic> characteristics = null;
		final byte[] value = intent
				.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
		String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
		Log.d(TAG, "characteristicUpdated: [uuid" + uuid + "] new value: "
				+ DeviceUtils.printBytesinHexStr(value) + " packet size "
				+ value.length);

		// Update our state mapping
		characteristics = BLEService.getInstance().getDevice(mDeviceAddress)
				.getAllCharacteristics();
		// Only characteristics recorded by servicesDiscovered are found here. Keys are
		// UUID.toString() strings, so EXTRA_UUID must use the same form.
		BluetoothGattCharacteristic ch = characteristics.get(uuid);
		ch.setValue(value);

		// Notify the uiNotificationManager to the new value
		uiNotificationManager.characteristicUpdated(uuid, value);
	}

	/**
	 * Instantiate Broadcast receiver
	 */
	private void initBroadcastReceiver() {
		mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				Log.d(TAG, "Received brodcast " + action);
				// A connect event only logs; the manager is not reported as connected until
				// services are discovered.
				if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

					Log.v(TAG, "Device connected");

				} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
						.equals(action)) {
					// The flags drop before the UI is told. Pending commands are cleared first,
					// then the GATT link is disconnected and closed.
					mConnected = false;
					ready = false;
					Log.v(TAG, "Device disconnected");
					uiNotificationManager.disconnected();
					if (mBluetoothLeService != null) {
						mBluetoothLeService.clearAllCommandsWainting();
						mBluetoothLeService.disconnect();
						mBluetoothLeService.close();
					}
				} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
						.equals(action)) {
					// The service list is fetched from the bound service when the broadcast
					// arrives, not from the intent.
					servicesDiscovered(mBluetoothLeService
							.getSupportedGattServices());
				} else if (BluetoothLeService.ACTION_DATA_AVAILABLE
						.equals(action)) {
					characteristicUpdated(intent);
				}
				else if (BluetoothLeService.COMMAND_ERROR.equalsIgnoreCase (action)) {
					byte[] packet = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);

					uiNotificationManager.onCommandError(packet);
					return;
				}

			}
		};
	}

	/**
	 * Set up all action to listen
	 */
	private void initIntentFilter() {
		// Lists the five actions onReceive handles; an action left out here never reaches the
		// receiver.
		intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.COMMAND_ERROR);
	}

	/**
	 * Nothing to set up here: the service connection is created as a field.
	 */
	private void initServiceConnection() {
	}

	/**
	 * Services have been discovered. Save the retrieved services and
	 * characteristics.
	 * 
	 * @param devicesServices
	 *            Service discovered.
	 */
	private void servicesDiscovered(List<BluetoothGattService> devicesServices) {
		// A null list is logged and ignored, leaving ready and the stored device data unchanged.
		if (devicesServices == null) {
			Log.w(TAG, "Discovered services is NULL!!!");
			return ;
		}
		
		List<BluetoothGattCharacteristic> newCharacteristics = null;

		Log.d(TAG, devicesServices.size()
				+ " discovered services for device " + mDeviceAddress);

		BLEDevice device = BLEService.getInstance().getDevice(mDeviceAddress);
		
		// Services and characteristics are kept in two flat maps keyed by UUID string, so if two
		// services share a characteristic UUID, only the one stored last is kept.
		device.addDeviceServices(devicesServices);
		for (BluetoothGattService service : devicesServices) {
			newCharacteristics = service.getCharacteristics();
			Log.d(TAG, newCharacteristics.size()
					+ " characteristics for discovered service "
					+ service.getUuid());
			device.addServiceCharacteristics(newCharacteristics);
		}

		// Readiness needs exactly two discovered services. With two, ready and mConnected become
		// true and the UI gets the address. With one or three, the data is still stored but no
		// connected call is made.
		if (devicesServices.size() == 2) {
			mConnected = true;
			ready = true;

			uiNotificationManager.connected(mDeviceAddress);
		}
	}
	
	public void bindService(Context context) {
		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		context.bindService(gattServiceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, whether or not the service has connected yet.
		serviceBinded = true;
	}

	/**
	 * Cancel all the commands in the waiting queue
	 */
	public void clearAllCommandsWaiting() {
		Log.d(TAG, "clearing all commands in the queue");
		mBluetoothLeService.clearAllCommandsWainting();
	}

	/**
	 * Clears the results stored by the service
	 */
	public void clearResults() {
		mBluetoothLeService.clearResults();
	}

	public void connect() {
		// this method should be called every time we want to connect to the
		// device
		if (mBluetoothLeService != null) {
			Log.d(TAG,
					"connect: checking conditions: "
							+ !mBluetoothLeService.isConnected() + " or "
							+ !mConnected
							+ " or "
							+ (getGatt().getService(
									GattAttributes.SIXTUS_SERVICE_UUID) == null));
			// Reconnects when any of three checks fails: the service reports no link, this manager
			// has not seen a ready discovery, or the GATT lacks the SIXTUS service. For example, a
			// live link whose discovery returned three services leaves mConnected false and so
			// triggers another connect.
			if (!mBluetoothLeService.isConnected() || !mConnected
					|| getGatt()
							.getService(GattAttributes.SIXTUS_SERVICE_UUID) == null) {
				Log.d(TAG, "connect: Not connected: retry");
				Log.d(TAG,
						"calling mBluetoothLeService.connect() in BleDeviceManager.connect()");
				mBluetoothLeService.connect(mDeviceAddress);
			} else {
				Log.d(TAG, "Already connected!");
			}
		}
	}

	/**
	 * Connects straight to the given device's address with no state check and without changing
	 * mDeviceAddress, so later discovery and data broadcasts are still stored under the old
	 * address.
	 */
	public void connect(BLEDevice device) {
		// this method should be called every time we want to connect to the
		// device
		Log.d(TAG,
				"calling mBluetoothLeService.connect() in BleDeviceManager.connect(BLEDevice)");

		mBluetoothLeService.connect(device.getAddress());

	}

	/**
	 * The new address and name are stored before any check, so both this call and a later
	 * onServiceConnected use them.
	 */
	public void connect(String mDeviceAddress, String mDeviceName) {
		this.mDeviceAddress = mDeviceAddress;
		this.mDeviceName = mDeviceName;
		// this method should be called every time we want to connect to the
		// device. While the service is not bound, onServiceConnected connects to the new address
		// once it binds.
		if (mBluetoothLeService == null) {
			initServiceConnection();
			return;
		}
		if (!mBluetoothLeService.isConnected() || !mConnected
				|| getGatt().getService(GattAttributes.SIXTUS_SERVICE_UUID) == null) {
			Log.d(TAG, "connect: Not connected: retry");
			Log.d(TAG,
					"calling mBluetoothLeService.connect(address,deviceName) in BleDeviceManager.connect");

			mBluetoothLeService.connect(mDeviceAddress);
		} else {
			Log.d(TAG, "Already connected!");
		}

	}

	/**
	 * Notifies the UI, clears queued commands, then disconnects and closes the link. Nothing
	 * happens while no service is bound.
	 */
	public void disconnect() {
		Log.i(TAG, "Disconnecting from " + mDeviceAddress);

		if (mBluetoothLeService != null) {
			mConnected = false;
			ready = false;

			uiNotificationManager.disconnected();
			if (mConnected) {
				setCharacteristicNotification(false);
			}
			mBluetoothLeService.clearAllCommandsWainting();
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
	}

	/**
	 * Returns null while no service is bound.
	 */
	public BluetoothAdapter getAdapter() {
		BluetoothAdapter adapter = null;
		if (mBluetoothLeService != null)
			adapter = mBluetoothLeService.getAdapter();

		return adapter;

	}

	public String getDeviceAddress() {
		return this.mDeviceAddress;
	}

	public String getDeviceName() {
		return this.mDeviceName;
	}

	public BluetoothGatt getGatt() {
		return mBluetoothLeService.getGatt();
	}

	public String getResuts() {
		return mBluetoothLeService.getResults();
	}

	public boolean isConnected() {
		return ready;
	}

	/**
	 * Read characteristic.
	 * 
	 * @param serviceUuid
	 *            Service UUID.
	 * @param characteristicUuid
	 *            Characteristic UUID.
	 */
	public void readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
		Log.d(TAG, "Reading characteristic " + characteristicUuid);

		mBluetoothLeService.readCharacteristic(serviceUuid,
				characteristicUuid, uiNotificationManager);
	}

	/**
	 * Register Broadcast receiver to listen to events generated by Service
	 * 
	 * @param context
	 *            Context of the calling class
	 */
	public void registerReceiver(Context context) {

		// From Tiramisu onward the receiver is registered as not exported, so broadcasts from
		// other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mGattUpdateReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, intentFilter);
		}
		receiverRegistered = true;
	}

	public void restartCommands() {
		mBluetoothLeService.restartCommands();
	}

	/**
	 * Enables or disabled notifications or indications for the characteristic.
	 * 
	 * @param serviceUuid
	 *            Service UUID.
	 * @param characteristicUuid
	 *            Characteristic UUID.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(UUID serviceUuid,
			UUID characteristicUuid, boolean enabled) {
		mBluetoothLeService.setCharacteristicNotification(serviceUuid,
				characteristicUuid, enabled, uiNotificationManager);
	}

	/**
	 * Set On/Off BLE device notifications
	 * 
	 * @param enabled
	 *            ON(True)/OFF(False) notification
	 */
	public void setCharacteristicNotification(boolean enabled) {

		// Targets the SIXTUS commands characteristic inside the SIXTUS service, with the UI
		// receiver as the callback target.
		mBluetoothLeService.setCharacteristicNotification(
				GattAttributes.SIXTUS_SERVICE_UUID,
				GattAttributes.SIXTUS_COMMANDS_CHARACTERISTICS_UUID, enabled,
				uiNotificationManager);
	}

	public void setUiNotificationManager(
			IBLENotificationReceiver UiNotificationManager) {
		this.uiNotificationManager = UiNotificationManager;
	}

	/**
	 * Remove binded Service
	 * 
	 * @param context
	 *            calling context
	 */
	public void unbindService(Context context) {
		if (serviceBinded) {
			context.unbindService(serviceConnection);
		}
	}

	/**
	 * Remove broadcast provider receiver
	 * 
	 * @param context
	 *            calling context
	 */
	public void unregisterReceiver(Context context) {
		if (receiverRegistered)
			context.unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Write characteristic.
	 * 
	 * @param serviceUuid
	 *            Service UUID.
	 * @param characteristicUuid
	 *            Characteristic UUID.
	 * @param data
	 *            Data to write.
	 * @return true if the writing operation was initiated successfully
	 */
	public boolean writeCharacteristic(UUID serviceUuid,
			UUID characteristicUuid, byte[] data) {
		Log.d(TAG, "Writing characteristic " + characteristicUuid);
		return mBluetoothLeService.writeCharacteristic(serviceUuid,
				characteristicUuid, data, uiNotificationManager);
	}

	/**
	 * Writes to the same SIXTUS commands characteristic and returns the service's result for
	 * starting the write.
	 */
	public boolean writeCharacteristic(byte[] data) {
		return mBluetoothLeService.writeCharacteristic(
				GattAttributes.SIXTUS_SERVICE_UUID,
				GattAttributes.SIXTUS_COMMANDS_CHARACTERISTICS_UUID, data,
				uiNotificationManager);
	}

}
