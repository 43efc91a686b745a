/*
 * Keeps the state of one BLE command as flags a driver reads and sets: launched, notified,
 * successful and terminated, plus a retry counter. validateResponse marks success without checking
 * anything. retryCommand clears the four flags and counts one more attempt.
 */
package it.infofactory.core.rxBLE.commands;

import android.util.Log;

import it.infofactory.core.ble.protocol.InvalidChecksumMessage;
import it.infofactory.core.ble.protocol.InvalidMessageFormat;
import it.infofactory.core.ble.protocol.NACKException;

public abstract class IBLECommand extends it.infofactory.core.BaseCommand {

	/**
	 * canRetryCommand stays true for counts 0 to 3, so after four retryCommand calls it turns
	 * false.
	 */
	private static final int MAX_RETRY_COUNT = 4;

	private String TAG;
	private boolean launched;
	private boolean notified;
	private boolean successiful;
	private boolean terminated;
	private boolean waitForNotification;
	private int retryCount;
	private long startingTime;
	
	public IBLECommand(boolean waitForNotification, int commandId, String TAG) {
		this.waitForNotification = waitForNotification;
		this.TAG = TAG;
		launched = false;
		notified = false;
		successiful = false;
		terminated = false;
		retryCount = 0;

	}
	
	protected void WaitForNotification(boolean waitForNotification) {
		this.waitForNotification = waitForNotification;
	}
	
	@Override
	public boolean isFrameCompleted() {
		return true;
	}

	@Override
	public void addNotification(byte[] notification) {
		// do nothing
	}

	/**
	 * The default always sets success and returns true; the declared exceptions are for overriding
	 * subclasses.
	 */
	public boolean validateResponse() throws InvalidChecksumMessage, NACKException, InvalidMessageFormat {
		setSuccessiful();
		return isSuccessiful();
	}

	/**
	 * One zero-length array shared by every instance.
	 */
	private static final byte[] EMPTY_RESPONSE = new byte[0];
	@Override
	public byte[] getResponse() {
		return EMPTY_RESPONSE;
	}

	/**
	 * Leaves waitForNotification unchanged; only the four state flags are cleared.
	 */
	public void retryCommand() {
		++retryCount;
		notified = false;
		terminated = false;
		launched = false;
		successiful = false;
		Log.w(TAG, "Retry count = " + retryCount);
	}
	protected void setExecuteComplete() {
		terminated = true;
	}
	
	public boolean hasToWaitForNotification() {
		return waitForNotification;
	}

	/**
	 * Also ends the command, unlike setNotified, which only sets the notified flag.
	 */
	public void notificationReceived() {
		notified = true;
		terminated = true;
	}

	protected void setNotified(){
		notified = true;
	}
	
	public boolean isLaunched() {
		return launched;
	}

	public boolean isNotified() {
		return notified;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public boolean isSuccessiful() {
		return successiful;
	}
	
	protected void setSuccessiful() {
		successiful = true;
	}

	protected void setLaunched() {
		launched = true;
	}
	
	public boolean canRetryCommand() {
		return (retryCount < MAX_RETRY_COUNT);
	}
	
	public long getStartingTime(){
		return startingTime;
	}
}
