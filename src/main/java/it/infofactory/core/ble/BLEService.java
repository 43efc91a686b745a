package it.infofactory.core.ble;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton class for Service. Every request for devices and its status are handled by this class.
 * This class is used as data wrapper to store devices status, and manage them at Service level
 *  
 *
 */
public class BLEService {
    private static final String TAG = "if." + BLEService.class.getSimpleName().toUpperCase();
    private static BLEService s_instance = null;
    /**
     * One BLEDevice per address. Entries are added by getDevice and never removed here.
     */
    private Map<String, BLEDevice> devices = new HashMap<String, BLEDevice>();

    /**
     * Constructor.
     */
    private BLEService () {}
    
    /**
     * Return the instance of the singleton class
     * 
     * @return Instance of BLEService
     */
	public static BLEService getInstance () {
		// Created on first call without any locking, so callers should reach it from a single
		// thread.
		if (s_instance == null)
			s_instance = new BLEService ();

		return s_instance;
	}

	/**
	 * Get the requested device by address.
	 * This method never returns null, so if the device isn't already present, a new
	 * empty BLEDevice is created
	 * 
	 * @param address The address of the wanted device
	 * @return The Bluetooth device with the requested address
	 */
	public BLEDevice getDevice (String address) {
		BLEDevice device = devices.get(address);
		// A miss stores a new empty device, so every later call with the same address returns that
		// same object.
		if ( device == null ) {
			Log.d(TAG, "Device with address " + address + " not found: create a new Device");
			
			device = new BLEDevice(address);
			devices.put(address, device);
		}
		
		return device;
	}
	
	/**
	 * Hook for updating a BLEDevice; currently it only reads the device address.
	 * 
	 * @param device The BLEDevice to be updated
	 */
	public void updateDevice (BLEDevice device) {
		device.getAddress();
	}
}
