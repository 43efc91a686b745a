/*
 * Background thread that wakes every two seconds, reads the pending command time from
 * BluetoothLeService and calls onNotificationTimeout once that time is over two seconds old; a
 * value of -1 means nothing is pending. No check happens until setService is called. setTerminate
 * stops the loop by setting the flag and interrupting the sleep.
 */
package it.infofactory.core.ble.commands;

import android.util.Log;

import it.infofactory.core.ble.BluetoothLeService;

public class TimeoutManager extends Thread {
	private static final long TIMEOUT = 2000;
	private static final String TAG = "if."+TimeoutManager.class.getName();
	private boolean terminate = false;
	private Object obj;
	private BluetoothLeService service;

	public void run() {
		Log.i(TAG, "Starting...");
		try {
			while (!terminate) {
				Thread.sleep(TIMEOUT);
				if (service != null) {
					long commandTime = service.getCommandTime();
					if (commandTime != -1) {
						// Example: a command started at 10000 ms is timed out by a check at 12500
						// ms, since that exceeds 12000; with 2 s between checks, a timeout fires 2
						// to 4 s after the start.
						if (System.currentTimeMillis() > commandTime + TIMEOUT) {
							Log
									.w(TAG, "notification timeout " + commandTime + " is overtime " + (System.currentTimeMillis() - commandTime - TIMEOUT)
											+ " -> killing command");
							service.onNotificationTimeout();
						} else
							Log.v(TAG, "Notification waiting");
					}
				}
			}
		} catch (Exception e) {
			// The interrupt from setTerminate arrives here as an InterruptedException and ends the
			// thread.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void setService(BluetoothLeService service) {
		this.service = service;
	}

	public void setTerminate() {
		this.terminate = true;
		super.interrupt();
	}
}
