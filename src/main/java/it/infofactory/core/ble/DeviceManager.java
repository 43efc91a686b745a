package it.infofactory.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class DeviceManager {
	/**
	 * Scan length in milliseconds for postDelayed: 10000 ms is 10 s.
	 */
	private static final long SCAN_PERIOD = 10000;
	private final static String TAG = "if.MAGNETO.DEVICE_MANAGER";
	private Context context;
	private BLEScanCallBack mLeScanCallback;

	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;
	private boolean mScanning;

	public DeviceManager(Context context) {
		// These asserts run only when the runtime enables assertions, so they do not stop a null
		// context.
		assert (context != null);

		this.context = context;

		mLeScanCallback = new BLEScanCallBack(this.context);

		// Initialize device manager
		init();

		// Check if BLE is available
		isBLEAvailable();

		assert (mLeScanCallback != null);
		Log.d(TAG, "Initialization DONE");
	}

	/**
	 * Initialize ble adapter.
	 */
	private void init() {
		assert (context != null);

		final BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		// BluetoothManager.getAdapter exists from API 18. Earlier versions use the static default
		// adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Get Handler
		mHandler = new Handler();

		assert (mBluetoothAdapter != null);
	}

	private void isBLEAvailable() {
	}

	/**
	 * Start or stop scanning for BLE devices
	 * 
	 */
	public void scanLeDevice(final boolean enable) {
		assert (mBluetoothAdapter != null);
		assert (mHandler != null);
		assert (mLeScanCallback != null);
		Log.d(TAG, "Calling device scan");
		// A stop still pending from an earlier enable is dropped, so it cannot end a newer scan.
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			Log.d(TAG, "starting device scanning");
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			Log.d(TAG, "stopping device scanning");

			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

}
