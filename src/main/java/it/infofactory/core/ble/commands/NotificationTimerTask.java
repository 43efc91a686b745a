/*
 * Timer task that only logs: cancel sets notified before cancelling, so a run after a cancel logs
 * NOTIFIED, and a run without one logs a notification timeout.
 */
package it.infofactory.core.ble.commands;

import android.util.Log;

import java.util.TimerTask;

public class NotificationTimerTask extends TimerTask {
	private static String TAG = "if."+NotificationTimerTask.class.getName();
	boolean notified;
	
	@Override
	public boolean cancel() {
		notified = true;
		return super.cancel();
	}
	
	@Override
	public void run() {
		if (notified)
			Log.i(TAG, "NOTIFIED");
		else
			Log.w(TAG, "Notification timeout");
	}
	
	@Override
	public long scheduledExecutionTime() {
		return super.scheduledExecutionTime();
	}
}
