package it.infofactory.core.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the services and characteristics found on one device, keyed by UUID string. The maps are
 * filled after discovery and emptied by resetDevice, while the object itself stays in place.
 */
public class BLEDevice{

    private final static String TAG = "MAGNETO.BLE_DEVICE";
    /**
     * Indexed by a nibble value 0..15 in bytesToHex.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private String address;
    /**
     * Characteristics from all services share this one map, so a characteristic whose UUID repeats
     * in another service replaces the earlier entry.
     */
    private Map<String, BluetoothGattCharacteristic> characteristics;
    private boolean connected;
    private Map<String, BluetoothGattService> services;

    /**
     * Constructor.
     * 
     * @param device
     */
    public BLEDevice(BluetoothDevice device){
    	this.address = device.getAddress();
    	this.connected = false;
        this.services = new HashMap<String, BluetoothGattService>();
        this.characteristics = new HashMap<String, BluetoothGattCharacteristic> ();
    }
    
    /**
     * Constructor.
     * 
     * @param address Device address
     */
    public BLEDevice(String address){
    	this.address = address;
    	this.connected = false;
        this.services = new HashMap<String, BluetoothGattService>();
        this.characteristics = new HashMap<String, BluetoothGattCharacteristic> ();
    }

    /**
     * Log Bluetooth characteristics.
     */
    private void LogCharacteristics() {
		Log.d (TAG, characteristics.size() + " Characteristics available: ");
    	for (String key : characteristics.keySet()) {
			Log.d (TAG, "    " + key + " Permissions: " + characteristics.get(key).getPermissions() + " Value: " + bytesToHex(characteristics.get(key).getValue()));
			Log.d (TAG, "    " + key + " Descriptors: ");
			for (BluetoothGattDescriptor descr : characteristics.get(key).getDescriptors()) {
				Log.d (TAG, "descriptor for " + key + " -> " + descr.getUuid() + " Values " + descr.getValue() + " permission " + descr.getPermissions());
			}
		}
	}

	/**
     * Log Bluetooth services.
     */
    private void LogServices() {
		Log.d (TAG, services.size() + " Services available: ");
    	for (String key : services.keySet()) {
			Log.d (TAG, "    " + key);
		}
	}

    /**
     * Convert from byte to hex string
     * 
     * @param bytes An array of bytes
     * @return bytes converted in hex and put in a string
     */
	public static String bytesToHex(byte[] bytes) {
		// A null array gives null back, and an empty array gives an empty string.
		if (bytes == null)
			return null;
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking turns the signed byte into 0..255, so -1 becomes 255 and prints "FF".
			// Shifting the unmasked negative value would index past the table.
			int v = bytes[j] & 0xFF;
			// Each byte takes two chars, high nibble first, so 0x3C becomes "3C" and the output is
			// twice the input length.
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/***************************************************************************
	 * PUBLIC METHODS
	 **************************************************************************/

	/**
	 * Trace services and characteristics
	 * 
	 * @param context
	 *            Activity context
	 */
	public void Log(Context context) {
		Log.d (TAG, "TRACE for device " + address);
		LogServices();
		LogCharacteristics();
		Log.d (TAG, "-----");
	}

	/**
	 * Add all services. Call this after services discovery
	 */
	public void addDeviceServices(List<BluetoothGattService> gattServices) {
		Log.d (TAG, "Adding Device services...");
		
		Log.d (TAG, gattServices.size() + " Services to add");
		
		for (BluetoothGattService service : gattServices) {
			// A service whose UUID is already present overwrites the stored one.
			this.services.put(service.getUuid().toString(), service);
		}
		Log.d (TAG, "Adding Device services DONE!");
	}
	
	/**
	 * Add all characteristics discovered to a service
	 * 
	 * @param newCharacteristics All characteristics found
	 */
	public void addServiceCharacteristics (List<BluetoothGattCharacteristic> newCharacteristics) {
		for (BluetoothGattCharacteristic ch : newCharacteristics) {
			this.characteristics.put(ch.getUuid().toString(), ch);
		}
		
	}

	/**
	 * Return device address
	 * 
	 * @return Device address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Get all available characteristics, mapped with their UUID as key
	 * 
	 * @return List of all available characteristics for a device
	 */
	public Map<String, BluetoothGattCharacteristic> getAllCharacteristics() {
		// Returns the map itself, so changes made through it are seen by this device.
		return characteristics;
	}
	
	/**
	 * Get a characteristic, given its UUID
	 * 
	 * @param characteristicUUID String UUID of the characteristic
	 * @return A BluetoothGattCharacteristic
	 */
	public BluetoothGattCharacteristic getCharacteristic(String characteristicUUID) {
		// Null when no characteristic with this UUID was added.
		return this.characteristics.get(characteristicUUID);
	}

	/**
	 * Return services map
	 * 
	 * @return All services available
	 */
	public Map<String, BluetoothGattService> getServices() {
		return services;
	}
	
	/**
	 * Reset current device
	 */
	public void resetDevice() {
		// Only the maps are emptied. The address stays, so BLEService keeps handing out this same
		// instance.
		this.characteristics.clear();
		this.services.clear();
	}
}
