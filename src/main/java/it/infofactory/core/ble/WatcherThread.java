/*
 * Runs a loop that, every five seconds or sooner when woken, handles one pending request while
 * holding the thread's own monitor. A new time is handled first, then a stop, pause or start, and
 * otherwise a routine update. Public setters store requests under the same monitor and interrupt
 * the thread. terminateASAP sets a volatile flag that ends the loop at its next check.
 */
package it.infofactory.core.ble;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class WatcherThread extends Thread{
	
	private static final String TAG = "if." +WatcherThread.class.getSimpleName();
	
	private static final int WAIT_TIME = 5000;
	
	private static final int UPDATE = 0;
	private static final int STOP = 1;
	private static final int PAUSE = 2;
	private static final int START = 3;
	private Activity activity;
	private Handler handler;
	/**
	 * Holds only the latest of start, stop or pause. One-shot requests reset it to UPDATE after
	 * being handled.
	 */
	private int requestType = UPDATE;
	
	private volatile boolean terminateASAP = false;
	private int newTimeToSet = -1;


	public WatcherThread(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		while(!terminateASAP){
			try {
				// The request setters take the same lock, so a request made while one is handled
				// waits and is not overwritten with UPDATE.
				synchronized (this) {
					Log.d(TAG, "Sending " + requestType + " request");
					if(newTimeToSet>-1){
						this.sendNewTime();
						this.newTimeToSet=-1;
					} else if(requestType == STOP){
						sendStopRequest();
						this.requestType=UPDATE;
					} else if(requestType == PAUSE){
						sendPauseRequest();
						this.requestType=UPDATE;
					} else if(requestType == START){
						sendStartRequest();
						this.requestType=UPDATE;
					} else if(!terminateASAP) {
						sendUpdateRequest();
					}
				}
				// Sleeps outside the lock so setters never wait long. An interrupt that arrived
				// during the block makes this throw at once.
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException ex) {
				// woken up early to handle a new request
			}
		}
	}

	
	private void sendUpdateRequest() {
		
	}
	
	private void sendStartRequest() {
		Log.d(TAG,"Lancio start");
	}
	
	private void sendPauseRequest() {
		
	}

	private void sendStopRequest() {
		
	}
	
	public synchronized void sendStart(){
		this.requestType = START;
		interrupt();
	}
	
	public synchronized void sendStop(){
		this.requestType = STOP;
		interrupt();
	}
	
	public synchronized void sendPause(){
		this.requestType = PAUSE;
		interrupt();
	}	



	public void terminateASAP() {
		this.terminateASAP = true;
		interrupt();
	}

	public synchronized void setNewTime(int hours, int minutes) {
		// Stored as total minutes. For example, 2 hours 15 minutes gives 135, and -1 means nothing
		// is pending.
		this.newTimeToSet = hours * 60 + minutes;
		interrupt();
	}
	
	private void sendNewTime() {
		Log.d(TAG,"Lancio start");
		
	}
	
}
