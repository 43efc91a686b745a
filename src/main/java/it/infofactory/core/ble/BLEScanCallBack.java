package it.infofactory.core.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

/**
 * BLE Scan callback class. Logs the devices found during a scan
 * 
 */
public class BLEScanCallBack implements BluetoothAdapter.LeScanCallback {

	private final static String TAG = "if.MAGNETO.BLE_SCAN_CALLBACK";
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Calling context
	 */
	public BLEScanCallBack(Context context) {
		this.context = context;
	}

	/**
	 * Runs for each advertisement seen while scanning. It only logs the name and keeps neither the
	 * device, the rssi nor the scan record.
	 */
	@Override
	public void onLeScan(final BluetoothDevice device, int rssi,
			byte[] scanRecord) {
		Log.v(TAG, "End of scanning device " + device.getName());
	}
}
