/*
 * Base state for one queued GATT operation: a subclass supplies execute, and executeSafe wraps it.
 * executeSafe marks the command launched, records the start time and, on a false result or an
 * exception, marks it terminated and resets it for a retry. The launched, notified, successiful
 * and terminated flags are read through the is... getters; retryCommand clears them and counts
 * attempts, and canRetryCommand allows up to four. By default the response is empty, any frame
 * counts as complete and validation always succeeds, so subclasses that receive data override
 * addNotification, isFrameCompleted, getResponse and validateResponse.
 */
package it.infofactory.core.ble.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import it.infofactory.core.ble.IBLENotificationReceiver;
import it.infofactory.core.ble.protocol.InvalidChecksumMessage;
import it.infofactory.core.ble.protocol.InvalidMessageFormat;
import it.infofactory.core.ble.protocol.NACKException;

import java.util.UUID;

public abstract class IBLECommand {
	private String TAG;
	/**
	 * Shared zero-length array returned by the default getResponse.
	 */
	private static final byte[] EMPTY_RESPONSE = new byte[] {}; 
	protected UUID service;
	protected UUID characteristic;
	/**
	 * Taken from the constructor; EnableNotificationCommand can clear it when there is no
	 * descriptor to write.
	 */
	private boolean waitForNotification;
	private boolean launched;
	private boolean notified;
	private boolean successiful;
	private boolean terminated;
	/**
	 * Set just before execute runs; stays 0 if executeSafe returned early on a null gatt.
	 */
	private long startingTime;
	private static final int MAX_RETRY_COUNT = 4;
	private int retryCount;
	protected IBLENotificationReceiver uiNotificationReceiver;
	
	public IBLECommand(UUID service, UUID characteristic, BluetoothGatt bluetoothGatt, boolean waitForNotification, int responseBufferLenght, String tag, 
						IBLENotificationReceiver uiNotificationReceiver) {
		this.service = service;
		this.characteristic = characteristic;
		this.waitForNotification = waitForNotification;
		this.TAG = tag;
		this.launched = false;
		this.notified = false;
		this.successiful = false;
		this.terminated = false;
		this.retryCount = 0;
		this.uiNotificationReceiver = uiNotificationReceiver;
	}
	
	protected void WaitForNotification(boolean waitForNotification) {
		this.waitForNotification = waitForNotification;
	}

	public abstract boolean execute(BluetoothGatt bluetoothGatt);

	public void addNotification(byte[] data) {
		
	}

	/**
	 * With MAX_RETRY_COUNT 4 this is true for counts 0 to 3, so after the fourth retryCommand call
	 * it returns false.
	 */
	public boolean canRetryCommand() {
		if (retryCount < MAX_RETRY_COUNT)
			return true;
		return false;
	}

	public boolean executeSafe(BluetoothGatt bluetoothGatt) {
		boolean res = false;
		// Set even when the gatt is null, so isLaunched reads true for a command that never ran.
		setLaunched();
		if (bluetoothGatt == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized Thread " + Thread.currentThread().getName());
			setExecuteComplete();
			return res;
		}

		this.startingTime = System.currentTimeMillis();
		try {
			// Exceptions thrown by execute are logged and handled like a false result.
			res = execute(bluetoothGatt);
		} catch(Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		if (!res) {
			// Terminated is set first, but retryCommand then clears all flags, so a failed attempt
			// leaves the command not launched, not terminated and with retryCount one higher.
			setExecuteComplete();
			retryCommand(bluetoothGatt);
		}
		return res;
	}

	protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt bluetoothGatt) {
		BluetoothGattCharacteristic ch = null;
		if (bluetoothGatt == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized " + " Thread " + Thread.currentThread().getName());
			// Reports an error with an empty message to the receiver; the caller still gets null.
			uiNotificationReceiver.onCommandError("");
			return null;
		}
		BluetoothGattService s = bluetoothGatt.getService(service);
		if (s == null) {
			Log.w(TAG, "No service " + service.toString() + " found Thread " + Thread.currentThread().getName());
			uiNotificationReceiver.onCommandError("");
			return null;
		}
		// May be null if the service lacks this characteristic; no error is reported in that case.
		ch = s.getCharacteristic(characteristic);
		return ch;
	}
	
	public byte[] getResponse() {
		return EMPTY_RESPONSE;
	}

	public long getStartingTime() {
		return startingTime;
	}

	public boolean hasToWaitForNotification() {
		return waitForNotification;
	}

	/**
	 * Base commands have no multi-part reply, so any notification completes them.
	 */
	public boolean isFrameCompleted() {
		return true;
	}

	public boolean isLaunched() {
		return launched;
	}
	
	public boolean isNotified() {
		return notified;
	}
	
	public boolean isSuccessiful() {
		return successiful;
	}
	
	public boolean isTerminated() {
		return terminated;
	}
	
	/**
	 * Sets notified and terminated together; successiful is left unchanged.
	 */
	public void notificationReceived() {
		notified = true;
		terminated = true;
	}

	/**
	 * Clears all four flags so the command reads as fresh; retryCount only grows here.
	 */
	public void retryCommand(BluetoothGatt bluetoothGatt) {
		retryCount++;
		notified = false;
		terminated = false;
		launched = false;
		successiful = false;
		Log.w(TAG, "Retry count = " + retryCount);
	}
	
	protected void setExecuteComplete() {
		terminated = true;
	}
	
	protected void setLaunched() {
		launched = true;
	}
	
	protected void setNotification(BluetoothGatt bluetoothGatt, boolean enable) {
		if (bluetoothGatt == null || bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized Thread " + Thread.currentThread().getName());
			return;
		}
		BluetoothGattService s = bluetoothGatt.getService(service);
		if (s == null) {
			Log.w(TAG, "No service " + service.toString() + " found Thread " + Thread.currentThread().getName());
			return;
		}
		// Passes on whatever the service returns for the characteristic UUID, which may be null.
		bluetoothGatt.setCharacteristicNotification(s.getCharacteristic(characteristic), enable);
	}

	protected void setNotified() {
		notified = true;
	}
	
	protected void setSuccessiful() {
		successiful = true;
	}
	
	/**
	 * Always reports success; the declared exceptions are for subclasses that override it.
	 */
	public boolean validateResponse(BluetoothGatt bluetoothGatt) throws InvalidChecksumMessage, NACKException, InvalidMessageFormat {
		successiful = true;
		return successiful;
	}
}
